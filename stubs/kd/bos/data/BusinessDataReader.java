// Stand-in for the Kingdee platform: loads a form's data by ids or filters.
package kd.bos.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataReader {
    /**
     * Ignores loadReferenceData, which on the platform also loads referenced data.
     */
    public static DynamicObject[] load(Object[] ids, MainEntityType type, boolean loadReferenceData) {
        return DataStore.load(type, new QFilter[] {new QFilter("id", "in", ids)}, null, -1);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return DataStore.loadMap(EntityMetadataCache.getDataEntityType(entityName), filters);
    }
}
