/*
 * Two sync modes, each carrying the string code that getValue returns.
 */
package kd.bos.entity.ctbotp.constants;

/**
 * 同步模式
 */
public enum SyncModelEnum {
    NORMAL("0"),
    MIRROR("1");

    private final String value;

    SyncModelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
