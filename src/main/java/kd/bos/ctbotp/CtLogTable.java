/*
 * Makes sure each database route has a log table t_botp_log with the expected columns and indexes,
 * and records the route in the botp_logdb business entity. createTable is the entry point: it
 * first registers the route through createLogDB, then asks existTable whether the table is there.
 * If it is missing, the table and its indexes are created; if it exists, alterTable adds any
 * columns that existField finds missing. Three static concurrent maps, keyed by account id plus
 * route key, cache confirmed results so repeated calls skip database work. Each failure is rolled
 * back and logged, and nothing is cached, so a later call retries.
 */
package kd.bos.ctbotp;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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

final class CtLogTable {

	private static final Log log = LogFactory.getLog(CtLogTable.class);
	/**
	 * key1: acctid.dbkey, value: true - 表存在;
	 */
	private static final Map<String, Boolean> TABLE_EXIST = new ConcurrentHashMap<>();
	/**
	 * key1: acctid.dbkey, value: true - 字段存在; false - 有字段丢失，需要重新alter一下
	 */
	private static final Map<String, Boolean> FIELD_EXIST = new ConcurrentHashMap<>();
	/**
	 * key1: acctid.dbkey, value: true - 已记录该物理库; 没有值 - 没有加载过，重新加载一下.
	 */
	private static final Map<String, Boolean> LOGDB_EXIST = new ConcurrentHashMap<>();

	/**
	 * Entity that holds one record per route, with the route key stored in its number field.
	 */
	private static final String FORMID_BOTP_LOGDB = "botp_logdb";
	private static final String KEY_NUMBER = "number";

    private static final String TABLE_NAME_LOG = "t_botp_log";

    /**
     * Any returned row counts as the table existing.
     */
    private static final String SQL_TABLE_IS_EXISTED = "SELECT * FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" +TABLE_NAME_LOG+"' ";

	/**
	 * The IF NOT EXISTS guard keeps the create harmless if another process made the table after
	 * the cache check; fstarttime has no default, so every insert must supply it.
	 */
	private static final String SQL_CREATE_TABLE_LOG = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + TABLE_NAME_LOG + "') create table " + TABLE_NAME_LOG + " ("
			+ "  fid               BIGINT DEFAULT(0)    not null,"
			+ "  fparentid         BIGINT DEFAULT(0)    not null,"
			+ "  ftaskid           BIGINT DEFAULT(0)    not null,"
			+ "  fsentitynumber    varchar(100) DEFAULT(' ') not null,"
			+ "  fstableid         BIGINT DEFAULT(0)    not null,"
			+ "  fsbillid          BIGINT DEFAULT(0)    not null,"
			+ "  fsbillno          varchar(200) DEFAULT(' ') not null,"
			+ "  ftentitynumber    varchar(100) DEFAULT(' ') not null,"
			+ "  fttableid         BIGINT DEFAULT(0)    not null,"
			+ "  ftbillid          BIGINT DEFAULT(0)    not null,"
			+ "  ftbillno          varchar(200) DEFAULT(' ') not null,"
			+ "  foptype           CHAR(1)              not null default '0',"
			+ "  fuserid           BIGINT DEFAULT(0)    not null,"
			+ "  fstarttime        DATETIME             not null,"
			+ "  fendtime          DATETIME             null,"
			+ "  flogtype          CHAR(1)              not null default '0',"
			+ "  fstatus           CHAR(1)              not null default '0',"
			+ "  fzipver           NVARCHAR(30)         not null default ' ',"
			+ "  fdata             NVARCHAR(255)        not null default ' ',"
			+ "  fdata_tag         NCLOB                null,"
			+ "  constraint pk_botp_log primary key (fid) ) ";

    /**
     * Maps a column name to the statement that adds it; the key set is also the full list of
     * columns existField checks, and fid is absent, so the primary key column is never re-added.
     */
    private static final Map<String, String> TABLE_FIELDS_ADD_SQL = new HashMap<>();
    static {
        TABLE_FIELDS_ADD_SQL.put("fparentid", "ALTER TABLE " + TABLE_NAME_LOG + " ADD fparentid         BIGINT DEFAULT(0)    not null;");
        TABLE_FIELDS_ADD_SQL.put("ftaskid" , "ALTER TABLE " + TABLE_NAME_LOG + " ADD ftaskid           BIGINT DEFAULT(0)    not null");
        TABLE_FIELDS_ADD_SQL.put("fsentitynumber" , "ALTER TABLE " + TABLE_NAME_LOG + " ADD fsentitynumber    varchar(100) DEFAULT(' ') not null");
        TABLE_FIELDS_ADD_SQL.put("fstableid" , "ALTER TABLE " + TABLE_NAME_LOG + " ADD fstableid         BIGINT DEFAULT(0)    not null");
        TABLE_FIELDS_ADD_SQL.put("fsbillid" , "ALTER TABLE " + TABLE_NAME_LOG + " ADD fsbillid          BIGINT DEFAULT(0)    not null");
        TABLE_FIELDS_ADD_SQL.put("fsbillno" , "ALTER TABLE " + TABLE_NAME_LOG + " ADD fsbillno          varchar(200) DEFAULT(' ') not null");
        TABLE_FIELDS_ADD_SQL.put("ftentitynumber" , "ALTER TABLE " + TABLE_NAME_LOG + " ADD ftentitynumber    varchar(100) DEFAULT(' ') not null");
        TABLE_FIELDS_ADD_SQL.put("fttableid" , "ALTER TABLE " + TABLE_NAME_LOG + " ADD fttableid         BIGINT DEFAULT(0)    not null");
        TABLE_FIELDS_ADD_SQL.put("ftbillid" , "ALTER TABLE " + TABLE_NAME_LOG + " ADD ftbillid          BIGINT DEFAULT(0)    not null");
        TABLE_FIELDS_ADD_SQL.put("ftbillno" , "ALTER TABLE " + TABLE_NAME_LOG + " ADD ftbillno          varchar(200) DEFAULT(' ') not null");
        TABLE_FIELDS_ADD_SQL.put("foptype" , "ALTER TABLE " + TABLE_NAME_LOG + " ADD foptype           CHAR(1)              not null default '0'");
        TABLE_FIELDS_ADD_SQL.put("fuserid" , "ALTER TABLE " + TABLE_NAME_LOG + " ADD fuserid           BIGINT DEFAULT(0)    not null");
        TABLE_FIELDS_ADD_SQL.put("fstarttime" , "ALTER TABLE " + TABLE_NAME_LOG + " ADD fstarttime        DATETIME             not null");
        TABLE_FIELDS_ADD_SQL.put("fendtime" , "ALTER TABLE " + TABLE_NAME_LOG + " ADD fendtime          DATETIME             null");
        TABLE_FIELDS_ADD_SQL.put("flogtype" , "ALTER TABLE " + TABLE_NAME_LOG + " ADD flogtype          CHAR(1)              not null default '0'");
        TABLE_FIELDS_ADD_SQL.put("fstatus" , "ALTER TABLE " + TABLE_NAME_LOG + " ADD fstatus           CHAR(1)              not null default '0'");
        TABLE_FIELDS_ADD_SQL.put("fzipver" , "ALTER TABLE " + TABLE_NAME_LOG + " ADD fzipver           NVARCHAR(30)         not null default ' '");
        TABLE_FIELDS_ADD_SQL.put("fdata" , "ALTER TABLE " + TABLE_NAME_LOG + " ADD fdata             NVARCHAR(255)        not null default ' '");
        TABLE_FIELDS_ADD_SQL.put("fdata_tag" , "ALTER TABLE " + TABLE_NAME_LOG + " ADD fdata_tag         NCLOB                null");
    }

    /**
     * Each index statement checks KSQL_INDEXES first, so alterTable can rerun all of them on a
     * table that already has them.
     */
    private static final String SQL_CREATE_IDX_PARENTID = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'idx_botp_log_parentid') create index idx_botp_log_parentid on " + TABLE_NAME_LOG + "(fparentid ASC)";
	private static final String SQL_CREATE_IDX_SBILLID = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'idx_botp_log_sbillid') create index idx_botp_log_sbillid on " + TABLE_NAME_LOG + "(fsbillid ASC)";
	private static final String SQL_CREATE_IDX_SBILLNO = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'idx_botp_log_sbillno') create index idx_botp_log_sbillno on " + TABLE_NAME_LOG + "(fsbillno ASC)";
	private static final String SQL_CREATE_IDX_TBILLNO = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'idx_botp_log_tbillno') create index idx_botp_log_tbillno on " + TABLE_NAME_LOG + "(ftbillno ASC)";
	private static final String SQL_CREATE_IDX_STARTTIME = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'idx_botp_log_starttime') create index idx_botp_log_starttime on " + TABLE_NAME_LOG + "(fstarttime DESC)";


	/**
	 * Joins the account id and route key with a dot, e.g. account 1001 and route key botp give
	 * "1001.botp", so routes with the same key in different accounts get separate cache entries.
	 */
	private static String buildCacheKey(String dbRouteKey){
		return CacheKeyUtil.getAcctId() + "." + dbRouteKey;
	}

	/**
	 * Static synchronized, so it shares the class lock with existTable, existField and
	 * createLogDB; those nested calls re-enter the lock. The route is registered before the table
	 * step, whatever the table step's outcome.
	 */
	public static synchronized void createTable(final DBRoute dbRoute) {
		createLogDB(dbRoute);

		Boolean isExisted = existTable(dbRoute);
		if (!isExisted) {
            // A new transaction makes the DDL commit or roll back on its own, apart from any
            // transaction the caller holds.
            try (final TXHandle h = TX.requiresNew()) {
				try {
					DB.execute(dbRoute, SQL_CREATE_TABLE_LOG);
					DB.execute(dbRoute, SQL_CREATE_IDX_PARENTID);
					DB.execute(dbRoute, SQL_CREATE_IDX_SBILLID);
					DB.execute(dbRoute, SQL_CREATE_IDX_SBILLNO);
					DB.execute(dbRoute, SQL_CREATE_IDX_TBILLNO);
					DB.execute(dbRoute, SQL_CREATE_IDX_STARTTIME);
				} catch (Throwable e) {
					h.markRollback();
					log.warn(e);
					// Returning here skips the cache update, so the next call tries the creation
					// again.
					return;
				}
			}
        } else {
            // Runs on every call once the table is known to exist; existField's cache makes it
            // cheap after the columns are confirmed.
            alterTable(dbRoute);
        }

		String dbKey = buildCacheKey(dbRoute.getRouteKey());
		// Set even when alterTable failed; the column check stays uncached in that case and is
		// retried.
		TABLE_EXIST.put(dbKey, true);
	}

    public static synchronized Boolean existTable(DBRoute dbRoute){
		String dbKey = buildCacheKey(dbRoute.getRouteKey());
		Boolean isExisted = TABLE_EXIST.get(dbKey);
		if (isExisted!=null && isExisted) {
			return true;
		}

        // rs.next() is true when the query returns at least one row.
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
        // Filled by existField as an output parameter with the names of the missing columns.
        Set<String> lostFields = new HashSet<>(16);
        // Also returns when the table cannot be found, since existField reports true in that case.
        if (existField(dbRoute, lostFields)){
            return;
        }

		// 字段已经丢失了，要重新alter一下表
		try (final TXHandle h = TX.requiresNew()) {
			try {
				// Statements run in HashSet iteration order, so the order in which missing columns
				// are added is not fixed.
				List<SqlObject> sqlList = new ArrayList<>(10);
	            for (String field : lostFields) {
	                String sql = TABLE_FIELDS_ADD_SQL.get(field);
	                if (StringUtils.isNotBlank(sql)){
						sqlList.add(new SqlObject(sql, new SqlParameter[0]));
					}
				}

				if (sqlList!=null && sqlList.size()>0) {
					for (SqlObject list : sqlList) {
						DB.execute(dbRoute, list.getSql(), list.getParams());
					}
				}

				// The index statements run after the columns are added, because an index needs its
				// column, for example idx_botp_log_parentid on fparentid.
				DB.execute(dbRoute, SQL_CREATE_IDX_PARENTID);
				DB.execute(dbRoute, SQL_CREATE_IDX_SBILLID);
				DB.execute(dbRoute, SQL_CREATE_IDX_SBILLNO);
				DB.execute(dbRoute, SQL_CREATE_IDX_TBILLNO);
				DB.execute(dbRoute, SQL_CREATE_IDX_STARTTIME);
			} catch (Throwable e) {
				h.markRollback();
				log.warn(e);
				return;
			}
		}

		String dbKey = buildCacheKey(dbRoute.getRouteKey());
		// Reached only if every ALTER and index statement succeeded.
		FIELD_EXIST.put(dbKey, true);
	}

    private static synchronized Boolean existField(DBRoute dbRoute, Set<String> lostFields) {
        String dbKey = buildCacheKey(dbRoute.getRouteKey());
        Boolean isExisted = FIELD_EXIST.get(dbKey);
        if (isExisted != null && isExisted) {
            return true;
        }

        DbMetadataTable dbTable = loadTableSchema(dbRoute);
        // A missing table is reported as "all fields present" and FIELD_EXIST is left unchanged,
        // so the check runs again on the next call.
        if (dbTable == null) {
            return true;
        }

        // Matching is an exact string comparison, so DB.getColumnNames must return names in the
        // same case as the map keys or the columns count as missing.
        Set<String> existFields = getExistDbTableFields(dbTable);
        // The set is cleared before filling, so it holds only this check's results.
        lostFields.clear();
        for (Map.Entry<String, String> entry : TABLE_FIELDS_ADD_SQL.entrySet()) {
            String field = entry.getKey();
            if (!existFields.contains(field)) {
                lostFields.add(field);
            }
        }

        // False is cached too, but only true short-circuits, so a failed table change is checked
        // again next time.
        FIELD_EXIST.put(dbKey, lostFields.isEmpty());
        return lostFields.isEmpty();
    }

    private static Set<String> getExistDbTableFields(DbMetadataTable dbTable) {
        DbMetadataColumnCollection collection = dbTable.getColumns();
		// With no column collection every mapped column is treated as lost, and alterTable tries
		// to add all of them.
		if (collection==null) {
			return new HashSet<>(0);
		}

        Set<String> fields = new HashSet<>(collection.size());

        for (DbMetadataColumn col : collection) {
            fields.add(col.getName());
        }
        return fields;
    }

    private static DbMetadataTable loadTableSchema(DBRoute dbRoute){
        boolean exist = DB.exitsTable(dbRoute, TABLE_NAME_LOG);
        if (!exist) {
            return null;
        }

        // The table metadata is built from column names only; nothing else in this class reads
        // types or sizes.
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
	 * Adds a botp_logdb record whose number is the route key, at most once per cache key while
	 * this process runs.
	 */
	private static synchronized void createLogDB(DBRoute dbRoute) {
		String dbKey = buildCacheKey(dbRoute.getRouteKey());
		Boolean isExisted = LOGDB_EXIST.get(dbKey);
		if (isExisted != null && isExisted) {
			return;
		}

		QFilter qFilter = new QFilter(KEY_NUMBER, "=", dbRoute.getRouteKey());
		// Any record already stored with this route key counts as registered, and nothing new is
		// written.
		Map<Object, DynamicObject> objs = BusinessDataReader.loadFromCache(FORMID_BOTP_LOGDB, new QFilter[] { qFilter });
		if (!objs.isEmpty()) {
			LOGDB_EXIST.put(dbKey, true);
			return;
		}
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(FORMID_BOTP_LOGDB);
		DynamicObject obj = new DynamicObject(mainType);
		obj.set(KEY_NUMBER, dbRoute.getRouteKey());
		// The creator is the user of the current request, so a request context must be present.
		obj.set("creator_id", RequestContext.get().getCurrUserId());
		obj.set("createtime", new Date());
		// Saved in its own transaction; on failure the rollback and early return leave the route
		// uncached, so the save is retried on the next call.
		try (final TXHandle h = TX.requiresNew()) {
			try {
				BusinessDataWriter.save(mainType, new DynamicObject[] { obj });
			} catch (Throwable e) {
				h.markRollback();
				log.warn(e);
				return;
			}
		}

		LOGDB_EXIST.put(dbKey, true);
	}
}
