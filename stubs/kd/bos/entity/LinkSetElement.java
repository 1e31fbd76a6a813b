// Stand-in for the Kingdee platform: the link set of a form: its tracker table and the entities it tracks.
package kd.bos.entity;

import java.util.List;

public class LinkSetElement {
    private final String trackerTable;
    private final List<String> items;

    public LinkSetElement(String trackerTable, List<String> items) {
        this.trackerTable = trackerTable;
        this.items = items;
    }

    public String getTrackerTable() {
        return trackerTable;
    }

    public List<String> getItems() {
        return items;
    }
}
