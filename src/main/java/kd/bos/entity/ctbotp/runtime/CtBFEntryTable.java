/*
 * Identifies one entry table of a bill by tenant, account, main entity key and entry key.
 */
package kd.bos.entity.ctbotp.runtime;

import java.util.Objects;

/**
 * 租户、账套下的单据分录
 */
public class CtBFEntryTable extends CtBFTable {
    private final String entryKey;

    public CtBFEntryTable(String tenantId, String accountId, String mainEntityKey, String entryKey) {
        super(tenantId, accountId, mainEntityKey);
        this.entryKey = entryKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    @Override
    public boolean equals(Object obj) {
        // The parent equals rejects other runtime classes first, so this cast is reached only for
        // CtBFEntryTable instances.
        return super.equals(obj) && Objects.equals(entryKey, ((CtBFEntryTable) obj).entryKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), entryKey);
    }
}
