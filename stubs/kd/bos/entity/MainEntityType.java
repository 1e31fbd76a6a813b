// Stand-in for the Kingdee platform: the metadata of a form: its bill, entries, DB route and tracker tables.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class MainEntityType extends EntityType implements Cloneable {
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();
    private final String version;
    private final LocaleString displayName;
    private final String trackerTable;
    private final String ctTrackerTable;
    private String dbRouteKey;

    public MainEntityType(String name, String alias, String dbRouteKey, String version, String displayName,
            String trackerTable, String ctTrackerTable) {
        super(name, alias, null);
        this.dbRouteKey = dbRouteKey;
        this.version = version;
        this.displayName = new LocaleString(displayName);
        this.trackerTable = trackerTable;
        this.ctTrackerTable = ctTrackerTable;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getVersion() {
        return version;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    public String getTrackerTable() {
        return trackerTable;
    }

    public String getCtTrackerTable() {
        return ctTrackerTable;
    }
}
