/*
 * A mutable bean for one sync route, from a source tenant, account and form to a target tenant,
 * account and form. equals and hashCode use only those six coordinates, leaving out id, createTime
 * and uniqueKey. So two routes with different ids but the same endpoints compare equal and
 * collapse to one entry in a HashSet or HashMap.
 */
package kd.bos.entity.ctbotp.sync;

import java.util.Date;
import java.util.Objects;

/**
 * 同步路线：源租户、账套、单据 -> 目标租户、账套、单据
 */
public class SyncRoute {
    /**
     * id is not part of equality, so a route that has not been saved yet can still match a loaded
     * row with the same endpoints.
     */
    private Long id;
    private String stenantCode;
    private String sAccountId;
    private String sEntityKey;
    private String ttenantCode;
    private String tAccountId;
    private String tEntityKey;
    private Date createTime;
    /**
     * uniqueKey is left out of equals and hashCode, so routes that differ only here count as
     * duplicates.
     */
    private String uniqueKey;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getStenantCode() {
        return stenantCode;
    }

    public void setStenantCode(String stenantCode) {
        this.stenantCode = stenantCode;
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

    public String getTtenantCode() {
        return ttenantCode;
    }

    public void setTtenantCode(String ttenantCode) {
        this.ttenantCode = ttenantCode;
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

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof check also returns false for null. A subclass instance with the same six
        // fields compares equal.
        if (!(obj instanceof SyncRoute)) {
            return false;
        }
        SyncRoute other = (SyncRoute) obj;
        // Objects.equals treats two nulls as equal, so two routes that both have null in the same
        // fields can still match.
        return Objects.equals(stenantCode, other.stenantCode) && Objects.equals(sAccountId, other.sAccountId)
                && Objects.equals(sEntityKey, other.sEntityKey) && Objects.equals(ttenantCode, other.ttenantCode)
                && Objects.equals(tAccountId, other.tAccountId) && Objects.equals(tEntityKey, other.tEntityKey);
    }

    @Override
    public int hashCode() {
        // This must hash the same six fields that equals compares. All setters mutate these
        // fields, so changing one after the route is put in a hash collection leaves the entry
        // unreachable.
        return Objects.hash(stenantCode, sAccountId, sEntityKey, ttenantCode, tAccountId, tEntityKey);
    }
}
