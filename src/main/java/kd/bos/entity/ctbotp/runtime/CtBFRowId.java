/*
 * Identifies one row of a bill by main table id, bill id, table id and entry id, along with
 * tenant, account and mutable descriptive fields. Only the four ids take part in equals and
 * hashCode. Rows from different tenants or accounts with the same ids are therefore equal, and
 * changing the entity keys, name or sync model never moves a row within a hash map.
 */
package kd.bos.entity.ctbotp.runtime;

import java.util.Objects;

/**
 * 单据行标识：整单行的tableId/entryId与mainTableId/billId相同（跨租户时按表和行判断相等）
 */
public class CtBFRowId {
    /**
     * The six constructor fields are final; the four fields after them are filled in later through
     * setters and start as null.
     */
    private final String tenantId;
    private final String accountId;
    private final Long mainTableId;
    private final Long billId;
    private final Long tableId;
    private final Long entryId;
    private String mainEntityKey;
    private String mainEntityName;
    private String entityKey;
    private String syncModel;

    /**
     * No arguments are checked, so any id may be null; Objects.equals treats two nulls as equal.
     */
    public CtBFRowId(String tenantId, String accountId, Long mainTableId, Long billId, Long tableId, Long entryId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.mainTableId = mainTableId;
        this.billId = billId;
        this.tableId = tableId;
        this.entryId = entryId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getTableId() {
        return tableId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public String getMainEntityKey() {
        return mainEntityKey;
    }

    public void setMainEntityKey(String mainEntityKey) {
        this.mainEntityKey = mainEntityKey;
    }

    public String getMainEntityName() {
        return mainEntityName;
    }

    public void setMainEntityName(String mainEntityName) {
        this.mainEntityName = mainEntityName;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getSyncModel() {
        return syncModel;
    }

    public void setSyncModel(String syncModel) {
        this.syncModel = syncModel;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CtBFRowId)) {
            return false;
        }
        CtBFRowId other = (CtBFRowId) obj;
        return Objects.equals(mainTableId, other.mainTableId) && Objects.equals(billId, other.billId)
                && Objects.equals(tableId, other.tableId) && Objects.equals(entryId, other.entryId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mainTableId, billId, tableId, entryId);
    }

    @Override
    public String toString() {
        // With tenant t, account a, key demo_order and ids 1, 1001, 2, 10011, this prints
        // "t/a:demo_order[1,1001,2,10011]".
        return tenantId + "/" + accountId + ":" + mainEntityKey + "[" + mainTableId + "," + billId + "," + tableId + "," + entryId + "]";
    }
}
