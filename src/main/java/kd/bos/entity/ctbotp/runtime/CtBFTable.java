/*
 * Identifies a bill's main entity within a tenant and account by three strings that are fixed at
 * construction. Equality requires the exact same runtime class, so a CtBFTable never equals a
 * CtBFEntryTable even when the shared fields match. This keeps equality symmetric with the
 * subclass override.
 */
package kd.bos.entity.ctbotp.runtime;

import java.util.Objects;

/**
 * 租户、账套下的单据
 */
public class CtBFTable {
    private final String tenantId;
    private final String accountId;
    private final String mainEntityKey;

    public CtBFTable(String tenantId, String accountId, String mainEntityKey) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.mainEntityKey = mainEntityKey;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getMainEntityKey() {
        return mainEntityKey;
    }

    @Override
    public boolean equals(Object obj) {
        // Comparing getClass, rather than using instanceof, makes any subclass instance unequal
        // here, and a null argument returns false.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        CtBFTable other = (CtBFTable) obj;
        return Objects.equals(tenantId, other.tenantId) && Objects.equals(accountId, other.accountId)
                && Objects.equals(mainEntityKey, other.mainEntityKey);
    }

    @Override
    public int hashCode() {
        // Nulls are allowed in all three fields; Objects.hash handles them.
        return Objects.hash(tenantId, accountId, mainEntityKey);
    }
}
