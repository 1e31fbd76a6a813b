/*
 * Mutable parameter bean for querying links downward from source bills. It holds the tenant code,
 * account id, entity key and a list of bill ids, and its subclass CtEntryLkDownQueryArgs adds
 * entry-level fields.
 */
package kd.bos.entity.ctbotp.link;

import java.util.List;

/**
 * 按源单据下查单据链的参数
 */
public class CtLkDownQueryArgs {
    private String sTenantCode;
    private String sAccountId;
    private String sEntityKey;
    /**
     * Stored by reference and null until set; no check prevents an empty or duplicate-filled list.
     */
    private List<Long> sBillIds;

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

    public List<Long> getsBillIds() {
        return sBillIds;
    }

    public void setsBillIds(List<Long> sBillIds) {
        this.sBillIds = sBillIds;
    }
}
