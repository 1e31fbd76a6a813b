// Stand-in for the Kingdee platform: queries a form's bill and entries by property paths.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** select: "path [alias], entry.path [alias], ..."; a row's names are the aliases, else the paths. */
    public DataSet queryDataSet(String algoKey, String entityName, String select, QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String item : select.split(",")) {
            String[] parts = item.trim().split("\\s+");
            paths.add(parts[0]);
            names.add(parts[parts.length - 1]);
        }
        List<Row> rows = new ArrayList<>();
        for (Object[] values : DataStore.query(EntityMetadataCache.getDataEntityType(entityName), paths, filters, null, -1)) {
            rows.add(new Row(names, values));
        }
        return new DataSet(names, rows);
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        DynamicObjectType type = new DynamicObjectType("plain");
        for (String name : ds.getNames()) {
            type.getProperties().put(name, new DynamicProperty(name, name, null));
        }
        DynamicObjectCollection objs = new DynamicObjectCollection(type);
        while (ds.hasNext()) {
            Row row = ds.next();
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < ds.getNames().size(); i++) {
                obj.set(ds.getNames().get(i), row.get(i));
            }
            objs.add(obj);
        }
        return objs;
    }
}
