/*
 * Mutable holder for the fields that identify one cross-tenant link: source tenant, account,
 * entity key and bill id, plus target entity key and bill id, alongside a record id. It defines no
 * equals or hashCode, so two instances with identical fields are still different objects to sets
 * and maps.
 */
package kd.bos.entity.ctbotp.link;

/**
 * 跨租户关联唯一键：源租户、账套、单据 -> 目标单据
 */
public class CtBotpUnique {
    /**
     * The record id is kept separate from the key fields; it stays null until setId is called.
     */
    private Long id;
    private String sTenantCode;
    private String sAccountId;
    private String sEntityKey;
    private Long sBillId;
    private String tEntityKey;
    private Long tBillId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getsTenantCode() {
        return sTenantCode;
    }

    public void setsTenantCode(String sTenantCode) {
        this.sTenantCode = sTenantCode;
    }

    public String getsAccountId() {
        return sAccountId;
    }

    public void setsAccountId(String sAccountId) {
        this.sAccountId = sAccountId;
    }

    public String getsEntityKey() {
        return sEntityKey;
    }

    public void setsEntityKey(String sEntityKey) {
        this.sEntityKey = sEntityKey;
    }

    public Long getsBillId() {
        return sBillId;
    }

    public void setsBillId(Long sBillId) {
        this.sBillId = sBillId;
    }

    public String gettEntityKey() {
        return tEntityKey;
    }

    public void settEntityKey(String tEntityKey) {
        this.tEntityKey = tEntityKey;
    }

    public Long gettBillId() {
        return tBillId;
    }

    public void settBillId(Long tBillId) {
        this.tBillId = tBillId;
    }
}
