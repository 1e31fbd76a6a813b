/*
 * Stores, reads, updates and purges conversion-log records in the t_botp_log table on a
 * caller-chosen database route. Writes and full loads go through a per-route copy of the botp_log
 * entity metadata, from getLogType, and use BusinessDataWriter and BusinessDataReader. Lighter
 * reads, status updates and deletes run SQL directly against the table. Every write and delete
 * runs in its own new transaction, so it commits or rolls back apart from the caller's
 * transaction. Loads and deletes return quietly when the table does not exist, while addLogs and
 * updateLogStatus create the table before writing.
 */
package kd.bos.ctbotp;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.log.AbstractCtDetailLogInfo;
import kd.bos.entity.ctbotp.log.CtBOTPLog;
import kd.bos.entity.ctbotp.log.CtDetailLogInfoFactory;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;

/**
 * Instances hold one piece of state, endTime, which is shared by all of their status updates; the
 * metadata cache is shared by every instance.
 */
public class CtBOTPLogService {
	private static final Log LOG = LogFactory.getLog(CtBOTPLogService.class);

	/**
	 * Keyed by database route key; each value is a clone of the botp_log metadata whose route key
	 * has been set to that key.
	 */
	private static Map<String, MainEntityType> BOTP_LOG_TYPES = new ConcurrentHashMap<>();
	private static final String FORMID_BOTP_LOG = "botp_log";
	private static final String KEY_ID = "id";
	private static final String KEY_PARENTID = "parentid";
	private static final String KEY_TASKID = "taskid";

	private static final String KEY_SENTITYNUMBER = "sentitynumber";
	private static final String KEY_STABLEID = "stableid";
	private static final String KEY_SBILLID = "sbillid";
	private static final String KEY_SBILLNO = "sbillno";

	private static final String KEY_TENTITYNUMBER = "tentitynumber";
	private static final String KEY_TTABLEID = "ttableid";
	private static final String KEY_TBILLID = "tbillid";
	private static final String KEY_TBILLNO = "tbillno";
	private static final String KEY_USERID = "userid";

	private static final String KEY_OPTYPE = "optype";
	private static final String KEY_STARTTIME = "starttime";
	private static final String KEY_ENDTIME = "endtime";
	private static final String KEY_STATUS = "status";
	private static final String KEY_LOGTYPE = "logtype";

	private static final String KEY_ZIP_VER = "zipver";
	private static final String KEY_DATA = "data";
	private static final String KEY_DATA_TAG = "data_tag";

	/**
	 * Captured once when the instance is built, so every updateLogStatus call and every status-"1"
	 * log without an end time saved through this instance gets this same timestamp.
	 */
	private Date endTime = new Date();

	/**
	 * Synchronized so that two callers for the same route cannot both clone and overwrite the
	 * cache entry. A cached copy is thrown away and re-cloned when its version no longer matches
	 * the current botp_log metadata, so metadata changes reach every route. The clone is needed
	 * because setDBRouteKey would otherwise change the shared cached metadata.
	 */
	private synchronized static MainEntityType getLogType(String dbRouteKey) {
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(FORMID_BOTP_LOG);
		MainEntityType cacheType = BOTP_LOG_TYPES.get(dbRouteKey);
		if (cacheType != null) {
			if (!StringUtils.equals(mainType.getVersion(), cacheType.getVersion()))
				cacheType = null;
		}
		if (cacheType == null) {
			try {
				cacheType = (MainEntityType) mainType.clone();
			} catch (CloneNotSupportedException exp) {
				throw new KDException(exp, new ErrorCode("BOTPLogService.getLogType", exp.getMessage()), new Object[0]);
			}
			cacheType.setDBRouteKey(dbRouteKey);
			BOTP_LOG_TYPES.put(dbRouteKey, cacheType);
		}
		return cacheType;
	}

	public CtBOTPLog[] load(String dbRouteKey, Long[] logIds) {
		if (StringUtils.isBlank(dbRouteKey))
			return new CtBOTPLog[0];
		if (logIds == null || logIds.length == 0)
			return new CtBOTPLog[0];

		MainEntityType mainType = getLogType(dbRouteKey);
		DBRoute dbRoute = new DBRoute(dbRouteKey);
		if (!CtLogTable.existTable(dbRoute))
			return new CtBOTPLog[0];

		// BusinessDataReader.load takes Object[], so the Long ids are copied element by element
		// into an array of that type.
		Object[] ids = new Object[logIds.length];
		System.arraycopy(logIds, 0, ids, 0, logIds.length);
		DynamicObject[] objs = BusinessDataReader.load(ids, mainType, false);
		List<CtBOTPLog> logs = new ArrayList<>(10);
		for (DynamicObject obj : objs) {
			CtBOTPLog log = buildBOTPLog(obj);
			logs.add(log);
		}
		return logs.toArray(new CtBOTPLog[0]);
	}

	/**
	 * Reads columns straight into CtBOTPLog without going through entity metadata, so zipver and
	 * data_tag are not read and the detail info stays unset; fdata becomes the remark, as in
	 * buildBOTPLog.
	 */
	public CtBOTPLog[] loadSimpleLogs(String dbRouteKey, Long[] logIds) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select fid, fparentid, ftaskid");
		sqlBuilder.append(", fsentitynumber, fstableid, fsbillid, fsbillno");
		sqlBuilder.append(", ftentitynumber, fttableid, ftbillid, ftbillno");
		sqlBuilder.append(", foptype, fuserid, fstarttime, fendtime");
		sqlBuilder.append(", flogtype, fstatus, fdata ");
		sqlBuilder.append(" from t_botp_log");
		sqlBuilder.append(" where ");
		sqlBuilder.appendIn("fid", logIds);
		ResultSetHandler<List<CtBOTPLog>> action = new ResultSetHandler<List<CtBOTPLog>>() {
			public List<CtBOTPLog> handle(ResultSet rs) throws SQLException {
				List<CtBOTPLog> logList = new ArrayList<>(logIds.length);
				while (rs.next()) {
					CtBOTPLog log = new CtBOTPLog();
					log.setId(rs.getLong("fid"));
					log.setParentId(rs.getLong("fparentid"));
					log.setTaskId(rs.getLong("ftaskid"));
					log.setSentityNumber(rs.getString("fsentitynumber"));
					log.setSTableId(rs.getLong("fstableid"));
					log.setSBillId(rs.getLong("fsbillid"));
					log.setSBillno(rs.getString("fsbillno"));
					log.setTentityNumber(rs.getString("ftentitynumber"));
					log.setTTableId(rs.getLong("fttableid"));
					log.setTBillId(rs.getLong("ftbillid"));
					log.setTBillno(rs.getString("ftbillno"));
					log.setOpType(rs.getString("foptype"));
					log.setUserId(rs.getLong("fuserid"));
					log.setStartTime(rs.getTimestamp("fstarttime"));
					log.setEndTime(rs.getTimestamp("fendtime"));
					log.setLogType(rs.getString("flogtype"));
					log.setStatus(rs.getString("fstatus"));
					log.setRemark(rs.getString("fdata"));
					logList.add(log);
				}
				return logList;
			}
		};
		List<CtBOTPLog> logs = DB.query(new DBRoute(dbRouteKey), sqlBuilder, action);
		return logs.toArray(new CtBOTPLog[0]);
	}

	/**
	 * Works in two steps: it queries the ids of logs whose fparentid is in parentIds, then fully
	 * loads those rows through load. If no child rows match, load gets an empty array and returns
	 * an empty result.
	 */
	public CtBOTPLog[] loadByParentIds(String dbRouteKey, Long[] parentIds) {
		if (StringUtils.isBlank(dbRouteKey))
			return new CtBOTPLog[0];
		if (parentIds == null || parentIds.length == 0)
			return new CtBOTPLog[0];

		DBRoute dbRoute = new DBRoute(dbRouteKey);
		if (!CtLogTable.existTable(dbRoute))
			return new CtBOTPLog[0];

		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select fid, fparentid");
		sqlBuilder.append(" from t_botp_log");
		sqlBuilder.append(" where ");
		sqlBuilder.appendIn("fparentid", parentIds);
		ResultSetHandler<List<Long>> action = new ResultSetHandler<List<Long>>() {
			public List<Long> handle(ResultSet rs) throws SQLException {
				List<Long> ids = new ArrayList<>(parentIds.length);
				while (rs.next())
					ids.add(rs.getLong("fid"));
				return ids;
			}
		};
		List<Long> logIds = DB.query(new DBRoute(dbRouteKey), sqlBuilder, action);
		return load(dbRouteKey, logIds.toArray(new Long[0]));
	}

	/**
	 * Blank route keys and null or empty log arrays are ignored, and a null option is replaced
	 * with a default one.
	 */
	public void addLogs(String dbRouteKey, CtBOTPLog[] logs, OperateOption option) {
		if (StringUtils.isBlank(dbRouteKey))
			return;
		if (logs == null || logs.length == 0)
			return;
		if (option == null)
			option = OperateOption.create();
		MainEntityType mainType = getLogType(dbRouteKey);
		DynamicObject[] objs = new DynamicObject[logs.length];
		for (int i = 0; i < objs.length; i++) {
			CtBOTPLog log = logs[i];
			// A null entry in logs leaves the matching slot of objs null.
			if (log != null) {
				DynamicObject obj = buildLogObject(mainType, log);
				objs[i] = obj;
			}
		}
		// Creates the table before the save, so the first write on a new route has a table to
		// insert into.
		CtLogTable.createTable(new DBRoute(dbRouteKey));
		try (TXHandle h = TX.requiresNew()) {
			try {
				BusinessDataWriter.save(mainType, objs, option);
			} catch (Throwable saveError) {
				h.markRollback();
				throw saveError;
			}
		}
	}

	/**
	 * Every listed id gets the same status and this instance's endTime in one batch. A failure is
	 * rolled back and only logged as a warning, so callers are not told about it.
	 */
	public void updateLogStatus(String dbRouteKey, Long[] logIds, String status, OperateOption option) {
		if ((logIds == null) || (logIds.length == 0))
			return;
		String updateSql = "update t_botp_log set fstatus = ?, fendtime = ? where fid = ?";
		List<Object[]> paramsList = new ArrayList<>(logIds.length);
		for (Long logId : logIds) {
			SqlParameter[] params = new SqlParameter[3];
			params[0] = new SqlParameter("fstatus", Types.CHAR, status);
			params[1] = new SqlParameter("fendtime", Types.DATE, this.endTime);
			params[2] = new SqlParameter("fid", Types.BIGINT, logId);
			paramsList.add(params);
		}
		CtLogTable.createTable(new DBRoute(dbRouteKey));
		try (TXHandle h = TX.requiresNew()) {
			try {
				DB.executeBatch(new DBRoute(dbRouteKey), updateSql, paramsList);
			} catch (Throwable updateError) {
				h.markRollback();
				LOG.warn(updateError);
			}
		}
	}

	/**
	 * Removes rows whose start time is strictly earlier than lastDate. A blank logType removes
	 * them for every log type; otherwise only rows with that flogtype are removed. Errors are
	 * logged, rolled back and rethrown.
	 */
	public void delete(String dbRouteKey, Date lastDate, String logType) {
		DBRoute dbRoute = new DBRoute(dbRouteKey);
		if (!CtLogTable.existTable(dbRoute))
			return;
		String deleteSql;
		SqlParameter[] params;
		if (StringUtils.isBlank(logType)) {
			deleteSql = "delete t_botp_log where fstarttime < ?";
			params = new SqlParameter[1];
			params[0] = new SqlParameter("fstarttime", Types.DATE, lastDate);
		} else {
			deleteSql = "delete t_botp_log where fstarttime < ? and flogtype = ?";
			params = new SqlParameter[2];
			params[0] = new SqlParameter("fstarttime", Types.DATE, lastDate);
			params[1] = new SqlParameter("flogtype", Types.CHAR, logType);
		}
		try (TXHandle h = TX.requiresNew()) {
			try {
				DB.execute(dbRoute, deleteSql, params);
			} catch (Throwable deleteError) {
				h.markRollback();
				LOG.error(deleteError);
				throw deleteError;
			}
		}
	}

	/**
	 * Deletes the given ids in one statement inside a new transaction; errors are logged, rolled
	 * back and rethrown.
	 */
	public void delete(String dbRouteKey, Long[] ids) {
		DBRoute dbRoute = new DBRoute(dbRouteKey);
		if (!CtLogTable.existTable(dbRoute))
			return;
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("delete t_botp_log where ");
		sqlBuilder.appendIn("fid", ids);
		try (TXHandle h = TX.requiresNew()) {
			try {
				DB.execute(dbRoute, sqlBuilder);
			} catch (Throwable deleteError) {
				h.markRollback();
				LOG.error(deleteError);
				throw deleteError;
			}
		}
	}

	/**
	 * Deletes the given logs and then any parent log that is left with no children. For example,
	 * if logs 11 and 12 have parent 5 and log 13 has parent 6, which also has child 14, then after
	 * 11, 12 and 13 are removed, 5 is deleted and 6 is kept.
	 */
	public void deleteWBLogs(String dbRouteKey, Long[] wbLogIds) {
		if (StringUtils.isBlank(dbRouteKey))
			return;
		if (wbLogIds == null || wbLogIds.length == 0)
			return;

		DBRoute dbRoute = new DBRoute(dbRouteKey);
		SqlBuilder sqlBuilder1 = new SqlBuilder();
		sqlBuilder1.append("select fid, fparentid");
		sqlBuilder1.append(" from t_botp_log");
		sqlBuilder1.append(" where ");
		sqlBuilder1.appendIn("fid", wbLogIds);
		ResultSetHandler<List<Long>> action1 = new ResultSetHandler<List<Long>>() {
			public List<Long> handle(ResultSet rs) throws SQLException {
				List<Long> ids = new ArrayList<>(wbLogIds.length);
				while (rs.next()) {
					ids.add(rs.getLong("fparentid"));
				}
				return ids;
			}
		};
		// Parent ids must be read before the delete below, because the rows that hold them are
		// about to be removed. The list can repeat a parent when several deleted logs share it.
		List<Long> tcLogIds = DB.query(dbRoute, sqlBuilder1, action1);
		delete(dbRouteKey, wbLogIds);
		if (CollectionUtils.isEmpty(tcLogIds))
			return;

		SqlBuilder sqlBuilder2 = new SqlBuilder();
		sqlBuilder2.append("select fid, fparentid");
		sqlBuilder2.append(" from t_botp_log");
		sqlBuilder2.append(" where ");
		sqlBuilder2.appendIn("fparentid", tcLogIds.toArray(new Long[0]));
		ResultSetHandler<Set<Long>> action2 = new ResultSetHandler<Set<Long>>() {
			public Set<Long> handle(ResultSet rs) throws SQLException {
				Set<Long> ids = new HashSet<>(tcLogIds.size());
				while (rs.next()) {
					ids.add(rs.getLong("fparentid"));
				}
				return ids;
			}
		};
		// Runs after the children are deleted, so only remaining children keep a parent alive; the
		// set holds each parent id that still has at least one child.
		Set<Long> existTCLogIds = DB.query(dbRoute, sqlBuilder2, action2);

		List<Long> nochildTCLogIds = new ArrayList<>(tcLogIds.size());
		for (Long tcLogId : tcLogIds) {
			if (!existTCLogIds.contains(tcLogId)) {
				nochildTCLogIds.add(tcLogId);
			}
		}
		if (!nochildTCLogIds.isEmpty()) {
			delete(dbRouteKey, nochildTCLogIds.toArray(new Long[0]));
		}
	}

	/**
	 * Copies a CtBOTPLog into a new entity object of the given route-bound type.
	 */
	private DynamicObject buildLogObject(MainEntityType mainType, CtBOTPLog log) {
		DynamicObject obj = new DynamicObject(mainType);
		obj.set("id", log.getId());
		obj.set("parentid", log.getParentId());
		obj.set("taskid", log.getTaskId());

		obj.set("sentitynumber", log.getSentityNumber());
		obj.set("stableid", log.getSTableId());
		obj.set("sbillid", log.getSBillId());
		obj.set("sbillno", log.getSBillno());

		obj.set("tentitynumber", log.getTentityNumber());
		obj.set("ttableid", log.getTTableId());
		obj.set("tbillid", log.getTBillId());
		obj.set("tbillno", log.getTBillno());
		obj.set("optype", log.getOpType());
		obj.set("userid", log.getUserId());
		obj.set("starttime", log.getStartTime());
		// An explicit end time wins. When it is missing and the status is "1", case-insensitively,
		// the instance's endTime is used; any other status leaves endtime unset.
		if(log.getEndTime() != null) {
			obj.set("endtime", log.getEndTime());
		} else if(StringUtils.equalsIgnoreCase(log.getStatus(), "1")){
			obj.set("endtime", endTime);
		}
		obj.set("status", log.getStatus());
		obj.set("logtype", log.getLogType());

		// The same version string is stored in zipver and passed to the serializer, so
		// buildBOTPLog can hand the stored value back to fromJsonString when reading the detail
		// JSON.
		String ver = "";
		obj.set("zipver", ver);
		obj.set("data", log.getRemark());
		if(log.getDetailInfo() != null) {
			String detail = CtDetailLogInfoFactory.toJsonString(log.getDetailInfo(), ver);
			obj.set("data_tag", detail);
		}
		return obj;
	}

	/**
	 * Reverses buildLogObject. The entity numbers and the user are read from the "_id" keys
	 * (sentitynumber_id, tentitynumber_id, userid_id), not the plain keys written there.
	 */
	private CtBOTPLog buildBOTPLog(DynamicObject obj) {
		CtBOTPLog log = new CtBOTPLog();
		log.setId((Long) obj.getPkValue());
		log.setParentId(obj.getLong("parentid"));
		log.setTaskId(obj.getLong("taskid"));
		log.setSentityNumber(obj.getString("sentitynumber_id"));
		log.setSTableId(obj.getLong("stableid"));
		log.setSBillId(obj.getLong("sbillid"));
		log.setSBillno(obj.getString("sbillno"));
		log.setTentityNumber(obj.getString("tentitynumber_id"));
		log.setTTableId(obj.getLong("ttableid"));
		log.setTBillId(obj.getLong("tbillid"));
		log.setTBillno(obj.getString("tbillno"));
		log.setOpType(obj.getString("optype"));
		log.setUserId(obj.getLong("userid_id"));
		log.setStartTime(obj.getDate("starttime"));
		log.setEndTime(obj.getDate("endtime"));
		log.setStatus(obj.getString("status"));
		log.setLogType(obj.getString("logtype"));
		log.setRemark(obj.getString("data"));

		String zipVer = obj.getString("zipver");
		log.setZipVer(zipVer);
		String json = obj.getString("data_tag");
		// The detail JSON is decoded using the stored log type and zip version, so a row's log
		// type decides which detail-info form is rebuilt.
		AbstractCtDetailLogInfo detailInfo = CtDetailLogInfoFactory.fromJsonString(log.getLogType(), zipVer, json);
		log.setDetailInfo(detailInfo);
		return log;
	}
}
