/*
 * Holds one bill-level link between a source bill and a target bill. Each side is described by
 * tenant code, account id, entity key, table id, bill id and sync model. Equality and hashing use
 * all twelve fields, with nulls comparing equal. Two links therefore match only when every field
 * on both sides matches, which makes instances usable as keys in hash-based sets and maps.
 */
package kd.bos.entity.ctbotp.link;

import java.util.Objects;

/**
 * 跨租户单据链：源单据 -> 目标单据
 */
public class CtBillLk {
    /**
     * Fields prefixed with s describe the source side and fields prefixed with t describe the
     * target side; all start as null.
     */
    private String sTenantCode;
    private String sAccountId;
    private String sEntityKey;
    private Long sTableId;
    private Long sBillId;
    private String sSyncModel;
    private String tTenantCode;
    private String tAccountId;
    private String tEntityKey;
    private Long tTableId;
    private Long tBillId;
    private String tSyncModel;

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

    public Long getSTableId() {
        return sTableId;
    }

    public void setSTableId(Long sTableId) {
        this.sTableId = sTableId;
    }

    public Long getSBillId() {
        return sBillId;
    }

    public void setSBillId(Long sBillId) {
        this.sBillId = sBillId;
    }

    public String getsSyncModel() {
        return sSyncModel;
    }

    public void setsSyncModel(String sSyncModel) {
        this.sSyncModel = sSyncModel;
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

    public Long getTTableId() {
        return tTableId;
    }

    public void setTTableId(Long tTableId) {
        this.tTableId = tTableId;
    }

    public Long getTBillId() {
        return tBillId;
    }

    public void setTBillId(Long tBillId) {
        this.tBillId = tBillId;
    }

    public String gettSyncModel() {
        return tSyncModel;
    }

    public void settSyncModel(String tSyncModel) {
        this.tSyncModel = tSyncModel;
    }

    /**
     * Because the check uses instanceof, an instance of a subclass can compare equal to a
     * CtBillLk. Null returns false, since null is never an instance of anything.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CtBillLk)) {
            return false;
        }
        CtBillLk other = (CtBillLk) obj;
        return Objects.equals(sTenantCode, other.sTenantCode) && Objects.equals(sAccountId, other.sAccountId)
                && Objects.equals(sEntityKey, other.sEntityKey) && Objects.equals(sTableId, other.sTableId)
                && Objects.equals(sBillId, other.sBillId) && Objects.equals(sSyncModel, other.sSyncModel)
                && Objects.equals(tTenantCode, other.tTenantCode) && Objects.equals(tAccountId, other.tAccountId)
                && Objects.equals(tEntityKey, other.tEntityKey) && Objects.equals(tTableId, other.tTableId)
                && Objects.equals(tBillId, other.tBillId) && Objects.equals(tSyncModel, other.tSyncModel);
    }

    /**
     * Hashes the same twelve fields that equals compares, so equal links land in the same bucket.
     * Changing any field after the object is placed in a HashSet or HashMap changes its hash, so
     * finish setting fields before inserting it.
     */
    @Override
    public int hashCode() {
        return Objects.hash(sTenantCode, sAccountId, sEntityKey, sTableId, sBillId, sSyncModel,
                tTenantCode, tAccountId, tEntityKey, tTableId, tBillId, tSyncModel);
    }
}
