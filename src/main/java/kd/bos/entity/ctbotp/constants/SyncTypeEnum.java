/*
 * One sync type, FORWARD, whose string code getValue returns.
 */
package kd.bos.entity.ctbotp.constants;

/**
 * 同步类型
 */
public enum SyncTypeEnum {
    FORWARD("0");

    private final String value;

    SyncTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
