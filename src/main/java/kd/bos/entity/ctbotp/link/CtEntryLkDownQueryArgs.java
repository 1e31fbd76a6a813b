/*
 * Extends the bill-level down-query arguments with a source main entity key, entry key and entry
 * ids, so specific source entry rows can be named. The inherited tenant, account, entity key and
 * bill ids are carried alongside them.
 */
package kd.bos.entity.ctbotp.link;

import java.util.List;

/**
 * 按源分录行下查的参数
 */
public class CtEntryLkDownQueryArgs extends CtLkDownQueryArgs {
    private String sMainEntityKey;
    private String sEntryKey;
    /**
     * The list is stored as given rather than copied, so later changes made by the caller show
     * through.
     */
    private List<Long> sEntryIds;

    public String getsMainEntityKey() {
        return sMainEntityKey;
    }

    public void setsMainEntityKey(String sMainEntityKey) {
        this.sMainEntityKey = sMainEntityKey;
    }

    public String getsEntryKey() {
        return sEntryKey;
    }

    public void setsEntryKey(String sEntryKey) {
        this.sEntryKey = sEntryKey;
    }

    public List<Long> getsEntryIds() {
        return sEntryIds;
    }

    public void setsEntryIds(List<Long> sEntryIds) {
        this.sEntryIds = sEntryIds;
    }
}
