/*
 * Pairs a source row id with a target row id. Equality and hashing compare both ids, with nulls
 * counted as equal, and toString prints "source -> target".
 */
package kd.bos.entity.ctbotp.runtime;

import java.util.Objects;

/**
 * 关联行：源行sId -> 目标行id
 */
public class CtBFRow {
    private CtBFRowId sId;
    private CtBFRowId id;

    public CtBFRowId getSId() {
        return sId;
    }

    public void setSId(CtBFRowId sId) {
        this.sId = sId;
    }

    public CtBFRowId getId() {
        return id;
    }

    public void setId(CtBFRowId id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        // Relies on CtBFRowId equality, which ignores tenant and account.
        return obj instanceof CtBFRow && Objects.equals(sId, ((CtBFRow) obj).sId) && Objects.equals(id, ((CtBFRow) obj).id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sId, id);
    }

    @Override
    public String toString() {
        return sId + " -> " + id;
    }
}
