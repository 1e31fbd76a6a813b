// Stand-in for the Kingdee platform: the cross-tenant link set of a form: its ct tracker table.
package kd.bos.entity;

public class CtLinkSetElement {
    private final String ctTrackerTable;

    public CtLinkSetElement(String ctTrackerTable) {
        this.ctTrackerTable = ctTrackerTable;
    }

    public String getCtTrackerTable() {
        return ctTrackerTable;
    }
}
