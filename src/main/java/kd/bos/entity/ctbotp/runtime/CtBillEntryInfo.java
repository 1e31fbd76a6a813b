/*
 * Holds a main entity key, an entry key and growable lists of bill ids and entry ids. Both
 * constructors copy the incoming lists into new ArrayLists, so later changes to the caller's lists
 * do not show here. The getters hand out the internal lists, and ids are added through them.
 */
package kd.bos.entity.ctbotp.runtime;

import java.util.ArrayList;
import java.util.List;

/**
 * 单据分录及其单据id、分录id
 */
public class CtBillEntryInfo {
    private String mainEntityKey;
    private String entryKey;
    private final List<Long> billIds;
    private final List<Long> entryIds;

    public CtBillEntryInfo() {
        this(null, null, new ArrayList<>(), new ArrayList<>());
    }

    /**
     * A null list argument throws NullPointerException from the ArrayList copy constructor.
     */
    public CtBillEntryInfo(String mainEntityKey, String entryKey, List<Long> billIds, List<Long> entryIds) {
        this.mainEntityKey = mainEntityKey;
        this.entryKey = entryKey;
        this.billIds = new ArrayList<>(billIds);
        this.entryIds = new ArrayList<>(entryIds);
    }

    public void setMainEntityKey(String mainEntityKey) {
        this.mainEntityKey = mainEntityKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public List<Long> getBillIds() {
        return billIds;
    }

    public List<Long> getEntryIds() {
        return entryIds;
    }
}
