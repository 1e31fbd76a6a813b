/*
 * Extends the bill-level up-query arguments with a target main entity key, entry key and entry
 * ids, so specific target entry rows can be named. The inherited tenant, account, entity key and
 * bill ids are carried alongside them.
 */
package kd.bos.entity.ctbotp.link;

import java.util.List;

/**
 * 按目标分录行上查的参数
 */
public class CtEntryLkUpQueryArgs extends CtLkUpQueryArgs {
    private String tMainEntityKey;
    private String tEntryKey;
    /**
     * The list is stored as given rather than copied, so later changes made by the caller show
     * through.
     */
    private List<Long> tEntryIds;

    public String gettMainEntityKey() {
        return tMainEntityKey;
    }

    public void settMainEntityKey(String tMainEntityKey) {
        this.tMainEntityKey = tMainEntityKey;
    }

    public String gettEntryKey() {
        return tEntryKey;
    }

    public void settEntryKey(String tEntryKey) {
        this.tEntryKey = tEntryKey;
    }

    public List<Long> gettEntryIds() {
        return tEntryIds;
    }

    public void settEntryIds(List<Long> tEntryIds) {
        this.tEntryIds = tEntryIds;
    }
}
