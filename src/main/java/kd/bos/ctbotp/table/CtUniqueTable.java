/*
 * Makes sure that, for each database route and account, the t_ctbotp_unique table and its indexes
 * exist and that the route key is recorded in the ctbotp_uniquedb entity. createTable is the entry
 * point: it first registers the route through createLogDB, then asks existTable and either creates
 * the table and indexes or calls alterTable to add missing columns. Three concurrent maps keyed by
 * account id plus route key remember successful outcomes, so later calls skip database work. Each
 * step runs in its own new transaction; on failure it rolls back, logs a warning and returns
 * without caching success, so the next call retries.
 */
package kd.bos.ctbotp.table;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataColumnCollection;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public final class CtUniqueTable {
    private static final Log log = LogFactory.getLog(CtUniqueTable.class);

    /**
     * Only a TRUE entry counts as a cache hit. existTable can store FALSE, and that entry just
     * leads to another database check on the next call.
     */
    private static final Map<String, Boolean> TABLE_EXIST = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> FIELD_EXIST = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> UNIQUEDB_EXIST = new ConcurrentHashMap<>();
    private static final String FORMID_CTBOTP_UNIQUEDB = "ctbotp_uniquedb";
    private static final String KEY_NUMBER = "number";

    /**
     * For example, account "a1" and route "ctbotp" give "a1.ctbotp", so the same route under
     * different accounts is cached separately.
     */
    private static String buildCacheKey(String dbRouteKey) {
        return CacheKeyUtil.getAcctId() + "." + dbRouteKey;
    }

    private static final String TABLE_NAME_LOG = "t_ctbotp_unique";

    private static final String SQL_TABLE_IS_EXISTED = "SELECT * FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + TABLE_NAME_LOG + "' ";

    /**
     * The IF NOT EXISTS guard keeps the statement harmless if the table appears between the
     * existence check and this statement.
     */
    private static final String SQL_CREATE_TABLE_LOG = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + TABLE_NAME_LOG + "') " +
            "create table " + TABLE_NAME_LOG + " (" +
            "  fid               BIGINT DEFAULT(0)    not null," +
            "  fstenantcode      VARCHAR(50) DEFAULT ' ' NOT NULL," +
            "  fsaccountid       VARCHAR(50) DEFAULT ' ' NOT NULL," +
            "  fsentitykey       VARCHAR(36) DEFAULT ' ' NOT NULL," +
            "  fsbillid          BIGINT DEFAULT 0 NOT NULL," +
            "  ftentitykey       VARCHAR(36) DEFAULT ' ' NOT NULL," +
            "  ftbillid          BIGINT DEFAULT 0 NOT NULL," +
            "  fcreatetime       DATETIME             not null," +
            "  constraint pk_ctbotp_unique primary key (fid) " +
            ") ";

    /**
     * Maps a column name to the statement that adds it. alterTable runs the statement for each key
     * missing from the table and skips keys whose SQL is blank.
     */
    private static final Map<String, String> TABLE_FIELDS_ADD_SQL = new HashMap<>();

    /**
     * The key covers tenant, account, source entity, source bill and target entity but not
     * ftbillid, so one source bill can hold only one row per target entity.
     */
    private static final String SQL_CREATE_IDX_UNIQUEKEY = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_TABNAME = 'T_CTBOTP_UNIQUE' AND KSQL_INDNAME = 'IDX_CTBOTP_UNI_UNIQUEKEY') CREATE UNIQUE INDEX IDX_CTBOTP_UNI_UNIQUEKEY ON T_CTBOTP_UNIQUE (FSTENANTCODE ,FSACCOUNTID ,FSENTITYKEY ,FSBILLID ,FTENTITYKEY )";

    private static final String SQL_CREATE_IDX_TBILLID = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_TABNAME = 'T_CTBOTP_UNIQUE' AND KSQL_INDNAME = 'IDX_CTBOTP_UNI_TBILLID') CREATE INDEX IDX_CTBOTP_UNI_TBILLID ON T_CTBOTP_UNIQUE (FTBILLID )";

    private static final String SQL_CREATE_IDX_SBILLID = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_TABNAME = 'T_CTBOTP_UNIQUE' AND KSQL_INDNAME = 'IDX_CTBOTP_UNI_SBILLID') CREATE INDEX IDX_CTBOTP_UNI_SBILLID ON T_CTBOTP_UNIQUE (FSBILLID )";

    /**
     * Every static synchronized method here locks the class monitor, so table creation, column
     * checks and route registration never interleave within one JVM. If creation fails, the method
     * returns before TABLE_EXIST is set, so a later call retries.
     */
    public static synchronized void createTable(DBRoute dbRoute) {
        createLogDB(dbRoute);
        Boolean isExisted = existTable(dbRoute);
        if (!isExisted) {
            // A new transaction keeps the DDL separate from any caller transaction, so rolling
            // back on failure undoes only these statements.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    DB.execute(dbRoute, SQL_CREATE_TABLE_LOG);
                    //创建索引
                    DB.execute(dbRoute, SQL_CREATE_IDX_UNIQUEKEY);
                    DB.execute(dbRoute, SQL_CREATE_IDX_TBILLID);
                    DB.execute(dbRoute, SQL_CREATE_IDX_SBILLID);
                } catch (Throwable e) {
                    h.markRollback();
                    log.warn(e);
                    return;
                }
            }
        } else {
            // When the table already exists, only missing columns are added. TABLE_EXIST is then
            // set to TRUE even if alterTable failed and returned early.
            alterTable(dbRoute);
        }
        final String dbKey = buildCacheKey(dbRoute.getRouteKey());
        TABLE_EXIST.put(dbKey, Boolean.TRUE);
    }

    public static synchronized Boolean existTable(DBRoute dbRoute) {
        final String dbKey = buildCacheKey(dbRoute.getRouteKey());
        Boolean isExisted = TABLE_EXIST.get(dbKey);
        if (isExisted != null && isExisted) {
            return true;
        }
        // Any row in KSQL_USERTABLES for the table name means the table exists, and rs.next()
        // reports whether the first row was found.
        isExisted = DB.query(dbRoute, SQL_TABLE_IS_EXISTED, null, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                return rs.next();
            }
        });
        TABLE_EXIST.put(dbKey, isExisted);
        return isExisted;
    }

    private static void alterTable(DBRoute dbRoute) {
        // lostFields is an out-parameter that existField fills. It stays empty on a cache hit or
        // when the table cannot be found, and both of those cases return true.
        final Set<String> lostFields = new HashSet<>(16);
        if (existField(dbRoute, lostFields)) {
            return;
        }
        try (TXHandle h = TX.requiresNew()) {
            try {
                List<SqlObject> sqlList = new ArrayList<>(10);
                for (String field : lostFields) {
                    String sql = TABLE_FIELDS_ADD_SQL.get(field);
                    if (StringUtils.isNotBlank(sql)) {
                        sqlList.add(new SqlObject(sql, new SqlParameter[0]));
                    }
                }
                // sqlList is never null here. The size check only skips the loop when no add
                // statement was collected.
                if (sqlList != null && sqlList.size() > 0) {
                    for (SqlObject list : sqlList) {
                        DB.execute(dbRoute, list.getSql(), list.getParams());
                    }
                }
                // The unique index is checked even when no column was added. Its IF NOT EXISTS
                // guard makes this a no-op when the index is already there.
                DB.execute(dbRoute, SQL_CREATE_IDX_UNIQUEKEY);
            } catch (Throwable e) {
                h.markRollback();
                log.warn(e);
                return;
            }
        }
        final String dbKey = buildCacheKey(dbRoute.getRouteKey());
        // This is reached only after every statement succeeded, because a failure returns earlier
        // and leaves the column check to be repeated.
        FIELD_EXIST.put(dbKey, Boolean.TRUE);
    }

    private static synchronized Boolean existField(DBRoute dbRoute, Set<String> lostFields) {
        final String dbKey = buildCacheKey(dbRoute.getRouteKey());
        Boolean isExisted = FIELD_EXIST.get(dbKey);
        if (isExisted != null && isExisted) {
            return true;
        }
        DbMetadataTable dbTable = loadTableSchema(dbRoute);
        // A missing table is treated as complete, so alterTable adds nothing.
        if (dbTable == null) {
            return true;
        }

        Set<String> existFields = getExistDbTableFields(dbTable);
        lostFields.clear();
        for (Map.Entry<String, String> entry : TABLE_FIELDS_ADD_SQL.entrySet()) {
            String field = entry.getKey();
            if (!existFields.contains(field)) {
                lostFields.add(field);
            }
        }
        // FALSE is cached when columns are missing, but only TRUE short-circuits later calls. For
        // example, with map keys {"fa","fb"} and table columns {"fa"}, lostFields becomes {"fb"}
        // and false is returned.
        FIELD_EXIST.put(dbKey, lostFields.isEmpty());
        return lostFields.isEmpty();
    }

    private static Set<String> getExistDbTableFields(final DbMetadataTable dbTable) {
        DbMetadataColumnCollection collection = dbTable.getColumns();
        if (collection == null) {
            return new HashSet<>(0);
        }
        Set<String> fields = new HashSet<>(collection.size());
        Iterator<DbMetadataColumn> it = collection.iterator();
        while (it.hasNext()) {
            DbMetadataColumn col = it.next();
            // Names are stored as the route reports them. The contains check in existField is a
            // case-sensitive match against the map keys.
            fields.add(col.getName());
        }
        return fields;
    }

    /**
     * Builds a DbMetadataTable that holds only column names with no types, which is enough for the
     * column comparison in existField.
     */
    private static DbMetadataTable loadTableSchema(DBRoute dbRoute) {
        //判断数据库是否存在此表
        if (!DB.exitsTable(dbRoute, TABLE_NAME_LOG)) {
            return null;
        }
        List<String> columnNames = DB.getColumnNames(dbRoute, TABLE_NAME_LOG);
        DbMetadataTable metadataTable = new DbMetadataTable();
        metadataTable.setName(TABLE_NAME_LOG);
        DbMetadataColumnCollection cols = new DbMetadataColumnCollection(metadataTable);
        for (String name : columnNames) {
            cols.add(new DbMetadataColumn(name));
        }
        metadataTable.setColumns(cols);
        return metadataTable;
    }

    /**
     * Looks the route key up through the entity cache and saves a new ctbotp_uniquedb record with
     * creator and create time only when no record matches.
     */
    private synchronized static void createLogDB(DBRoute dbRoute) {
        final String dbKey = buildCacheKey(dbRoute.getRouteKey());
        Boolean isExisted = UNIQUEDB_EXIST.get(dbKey);
        if (isExisted != null && isExisted) {
            return;
        }
        QFilter qFilter = new QFilter(KEY_NUMBER, "=", dbRoute.getRouteKey());
        Map<Object, DynamicObject> objs = BusinessDataReader.loadFromCache(FORMID_CTBOTP_UNIQUEDB, new QFilter[]{qFilter});
        if (objs.isEmpty()) {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(FORMID_CTBOTP_UNIQUEDB);
            DynamicObject obj = new DynamicObject(mainType);
            obj.set(KEY_NUMBER, dbRoute.getRouteKey());
            obj.set("creator_id", RequestContext.get().getCurrUserId());
            obj.set("createtime", new Date());
            try (TXHandle h = TX.requiresNew()) {
                try {
                    BusinessDataWriter.save(mainType, new DynamicObject[]{obj});
                } catch (Throwable e) {
                    // On a failed save the method returns without setting UNIQUEDB_EXIST, so the
                    // next createTable call tries again. createTable still goes on to table
                    // creation, since this method reports nothing back.
                    h.markRollback();
                    log.warn(e);
                    return;
                }
            }
        }
        // Reached when a record was found or saved, so later calls for this account and route skip
        // the lookup.
        UNIQUEDB_EXIST.put(dbKey, Boolean.TRUE);
    }

}
