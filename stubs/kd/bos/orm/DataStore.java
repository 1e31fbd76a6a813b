// Stand-in for the Kingdee platform: deploys a form's tables and saves, loads and queries its data by its metadata.
package kd.bos.orm;

import java.sql.Clob;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000L);
    private static final String TRACKER_COLUMNS = "FSBillId BIGINT, FSTableId BIGINT, FSId BIGINT, FTBillId BIGINT, FTTableId BIGINT, FTId BIGINT";
    private static final String CT_TRACKER_COLUMNS = "fstenantcode VARCHAR(50), fsaccountid VARCHAR(50), fsentitykey VARCHAR(100),"
            + " fstableid BIGINT, fsbillid BIGINT, fslkentitykey VARCHAR(100), fslktableid BIGINT, fsid BIGINT,"
            + " fttenantcode VARCHAR(50), ftaccountid VARCHAR(50), ftentitykey VARCHAR(100), fttableid BIGINT, ftbillid BIGINT,"
            + " ftlkentitykey VARCHAR(100), ftlktableid BIGINT, ftid BIGINT, fsyncmodel VARCHAR(10)";

    private DataStore() {
    }

    /** Creates the tables of a form that has a DB route of its own, as the platform deploys them. */
    public static void deploy(MainEntityType type) {
        if (type.getDBRouteKey() == null) {
            return;
        }
        for (EntityType entity : type.getAllEntities().values()) {
            StringJoiner columns = new StringJoiner(", ");
            for (DynamicProperty p : entity.getProperties().values()) {
                columns.add(p.getAlias() + " " + p.getSqlType() + (p == entity.getPrimaryKey() ? " PRIMARY KEY" : ""));
            }
            if (entity.getParent() != null) {
                columns.add(entity.getParent().getPrimaryKey().getAlias() + " BIGINT");
            }
            create(type, entity.getAlias(), columns.toString());
        }
        if (type.getTrackerTable() != null) {
            create(type, type.getTrackerTable(), TRACKER_COLUMNS);
        }
        if (type.getCtTrackerTable() != null) {
            create(type, type.getCtTrackerTable(), CT_TRACKER_COLUMNS);
        }
    }

    private static void create(MainEntityType type, String table, String columns) {
        DB.execute(new DBRoute(type.getDBRouteKey()), "CREATE TABLE IF NOT EXISTS " + table + " (" + columns + ")");
    }

    /** Inserts or updates each object of the bill by primary key, giving a new id where it is empty. */
    public static void save(MainEntityType type, Object[] objs) {
        for (Object o : objs) {
            if (o == null) {
                continue;
            }
            DynamicObject obj = (DynamicObject) o;
            Object pk = obj.getPkValue();
            if (pk == null || Long.valueOf(0L).equals(pk)) {
                obj.set(type.getPrimaryKey().getName(), IDS.incrementAndGet());
            }
            StringJoiner columns = new StringJoiner(", ");
            List<Object> values = new ArrayList<>();
            for (DynamicProperty p : type.getProperties().values()) {
                Object value = obj.get(p.getName());
                if (value != null) {
                    columns.add(p.getAlias());
                    values.add(value);
                }
            }
            DB.execute(new DBRoute(type.getDBRouteKey()), "MERGE INTO " + type.getAlias() + " (" + columns + ") KEY ("
                    + type.getPrimaryKey().getAlias() + ") VALUES (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")",
                    values.toArray());
        }
    }

    public static DynamicObject[] load(MainEntityType type, QFilter[] filters, String orderBy, int top) {
        List<String> names = new ArrayList<>(type.getProperties().keySet());
        List<DynamicObject> objs = new ArrayList<>();
        for (Object[] values : query(type, names, filters, orderBy, top)) {
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < values.length; i++) {
                obj.set(names.get(i), values[i]);
            }
            objs.add(obj);
        }
        return objs.toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadMap(MainEntityType type, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : load(type, filters, null, -1)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    /** Selects property paths of the bill and its entries (joined on their parent's key), with filters, order and top. */
    public static List<Object[]> query(MainEntityType type, List<String> paths, QFilter[] filters, String orderBy, int top) {
        Map<EntityType, String> aliases = new LinkedHashMap<>();
        aliases.put(type, "t0");
        StringJoiner select = new StringJoiner(", ");
        for (String path : paths) {
            select.add(column(type, aliases, path));
        }
        StringJoiner where = new StringJoiner(" AND ", " WHERE ", "").setEmptyValue("");
        List<Object> params = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            String column = column(type, aliases, filter.getProperty());
            Object value = filter.getValue();
            if ("in".equalsIgnoreCase(filter.getCP())) {
                Object[] values = value instanceof Collection ? ((Collection<?>) value).toArray()
                        : value instanceof Object[] ? (Object[]) value : new Object[] {value};
                where.add(values.length == 0 ? "1 = 0"
                        : column + " IN (" + String.join(", ", Collections.nCopies(values.length, "?")) + ")");
                Collections.addAll(params, values);
            } else {
                where.add(column + " " + filter.getCP() + " ?");
                params.add(value);
            }
        }
        StringJoiner order = new StringJoiner(", ", " ORDER BY ", "").setEmptyValue("");
        if (orderBy != null) {
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+", 2);
                order.add(column(type, aliases, parts[0]) + (parts.length > 1 ? " " + parts[1] : ""));
            }
        }
        StringBuilder from = new StringBuilder(type.getAlias() + " t0");
        aliases.forEach((entity, alias) -> {
            if (entity.getParent() != null) {
                String key = entity.getParent().getPrimaryKey().getAlias();
                from.append(" LEFT JOIN ").append(entity.getAlias()).append(' ').append(alias).append(" ON ").append(alias)
                        .append('.').append(key).append(" = ").append(aliases.get(entity.getParent())).append('.').append(key);
            }
        });
        String sql = "SELECT " + select + " FROM " + from + where + order + (top > 0 ? " LIMIT " + top : "");
        return DB.query(new DBRoute(type.getDBRouteKey()), sql, params.toArray(), rs -> {
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] values = new Object[paths.size()];
                for (int i = 0; i < values.length; i++) {
                    Object value = rs.getObject(i + 1);
                    values[i] = value instanceof Clob ? ((Clob) value).getSubString(1, (int) ((Clob) value).length()) : value;
                }
                rows.add(values);
            }
            return rows;
        });
    }

    private static String column(MainEntityType type, Map<EntityType, String> aliases, String path) {
        String[] parts = path.split("\\.");
        EntityType entity = type;
        for (int i = 0; i < parts.length - 1; i++) {
            entity = type.getAllEntities().get(parts[i]);
            aliases.putIfAbsent(entity, "t" + aliases.size());
        }
        DynamicProperty property = entity.getProperty(parts[parts.length - 1]);
        if (property == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + path);
        }
        return aliases.get(entity) + "." + property.getAlias();
    }
}
