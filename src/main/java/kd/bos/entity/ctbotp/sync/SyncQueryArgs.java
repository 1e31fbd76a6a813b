/*
 * Mutable filter bean for sync log queries. It covers source tenant, account, entity key and bill
 * ids, target tenant, account and entity key, sync type and root job id. Source bills are given as
 * a list, while each target field holds a single value.
 */
package kd.bos.entity.ctbotp.sync;

import java.util.List;

/**
 * 同步日志查询参数
 */
public class SyncQueryArgs {
    private String sTenantCode;
    private String sAccountId;
    private String sEntityKey;
    /**
     * Stored by reference and null until set; the list is not copied, so caller changes show
     * through.
     */
    private List<Long> sBillIds;
    private String tTenantCode;
    private String tAccountId;
    private String tEntityKey;
    /**
     * A plain string with no validation; the string code from SyncTypeEnum.getValue is of the same
     * kind.
     */
    private String syncType;
    /**
     * A boxed Long that stays null when not set, matching the rootJobId field of SyncLog.
     */
    private Long rootJobId;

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

    public String gettTenantCode() {
        return tTenantCode;
    }

    public void settTenantCode(String tTenantCode) {
        this.tTenantCode = tTenantCode;
    }

    public String gettAccountId() {
        return tAccountId;
    }

    public void settAccountId(String tAccountId) {
        this.tAccountId = tAccountId;
    }

    public String gettEntityKey() {
        return tEntityKey;
    }

    public void settEntityKey(String tEntityKey) {
        this.tEntityKey = tEntityKey;
    }

    public String getSyncType() {
        return syncType;
    }

    public void setSyncType(String syncType) {
        this.syncType = syncType;
    }

    public Long getRootJobId() {
        return rootJobId;
    }

    public void setRootJobId(Long rootJobId) {
        this.rootJobId = rootJobId;
    }
}
