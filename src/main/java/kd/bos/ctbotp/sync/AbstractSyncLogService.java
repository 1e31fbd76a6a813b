/*
 * Reads, writes, updates and purges sync log records for an entity form whose id each subclass
 * supplies through getFormId. Queries load rows with BusinessDataServiceHelper using the fixed
 * selectProperties list and map each row to a SyncLog bean with buildSyncLog. Some queries then
 * keep only the rows whose source and target tenant, account and entity match a SyncQueryArgs.
 * Writes go the other way through buildDyObject and BusinessDataWriter, while status changes and
 * purges run raw SQL on t_ctbotp_synclog. Every write method except updateNoTx opens its own
 * TX.requiresNew transaction and marks it for rollback on failure; updateNoTx runs inside whatever
 * transaction the caller holds.
 */
package kd.bos.ctbotp.sync;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.constants.SyncTypeEnum;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.entity.ctbotp.sync.SyncQueryArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;

/**
 * 同步日志检索类
 */
public abstract class AbstractSyncLogService {

    /**
     * Logger used only by updateLogStatus, which swallows failures as warnings, and by delete,
     * which logs errors before rethrowing them.
     */
    private static final Log LOG = LogFactory.getLog(AbstractSyncLogService.class);

    private static final String KEY_ID = "id";
    /**
     * 单据租户代码
     */
    private static final String KEY_STENANTCODE = "stenantcode";
    /**
     * 单据EntityKey
     */
    private static final String KEY_SENTITYKEY = "sentitykey";

    /**
     * 上游数据包内码
     */
    private static final String KEY_SBILLID = "sbillid";
    /**
     * 上游数据包编号
     */
    private static final String KEY_SBILLNO = "sbillno";
    /**
     * 下游租户编码
     */
    private static final String KEY_TTENANTCODE = "ttenantcode";
    /**
     * 下游EntityKey
     */
    private static final String KEY_TENTITYKEY = "tentitykey";
    /**
     * 下游租户ID
     */
    private static final String KEY_TACCOUNTID = "taccountid";
    /**
     * 下游数据包编号
     */
    private static final String KEY_TBILLNO = "tbillno";
    /**
     * 下游数据包内码
     */
    private static final String KEY_TBILLID = "tbillid";
    /**
     * 状态
     */
    private static final String KEY_STATUS = "status";
    /**
     * 描述
     */
    private static final String KEY_DESC = "desc";
    /**
     * 创建时间
     */
    private static final String KEY_CREATETIME = "createtime";

    private static final String KEY_RULEID = "ruleid";

    private static final String KEY_UPDATETIME = "updatetime";

    /**
     * Not part of selectProperties; only getSyncLogsByQFilters loads this field, appending it to
     * the property list, and copies it into the bean.
     */
    private static final String KEY_UPDATESTATUSCOUNT = "updatestatuscount";
    /**
     * 同步的类型
     */
    private static final String KEY_SYNCTYPE = "synctype";

    private static final String KEY_SACCOUNTID = "saccountid";

    /**
     * Written by buildDyObject but never read back by buildSyncLog, so loaded beans carry no rule
     * name.
     */
    private static final String KEY_RULENAME = "rulename";

    private static final String KEY_UNIQUEKEY = "uniquekey";

    private static final String KEY_LKSYNCSTATUS = "lksyncstatus";

    private static final String KEY_SOURCEOPERATE = "sourceoperate";

    private static final String KEY_ROOTJOBID = "rootjobid";

    /**
     * Comma-separated property list passed to every load call; a property that buildSyncLog reads
     * should be listed here so that it is loaded.
     */
    private static final String selectProperties = "id,stenantcode,saccountid,sentitykey,sbillid,sbillno,ttenantcode,taccountid,tentitykey,tbillid,tbillno,status,synccontent,createtime,updatetime,synctype,ruleid,uniquekey,lksyncstatus,sourceoperate,rootjobid";
    /**
     * 获取从源单关联日志
     *
     * @param syncQueryArgs 同步查询的参数
     */
    public List<SyncLog> getSSyncLogs(SyncQueryArgs syncQueryArgs) {
        List<QFilter> qFilters = new ArrayList<>(8);
        // Only the source bill id is filtered in the database; the tenant, account, entity and
        // sync-type checks run in memory after the load.
        qFilters.add(new QFilter(KEY_SBILLID, QCP.in, syncQueryArgs.getsBillIds()));

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.
                load(getFormId(), selectProperties, qFilters.toArray(new QFilter[qFilters.size()]));
        List<SyncLog> SSyncLogs = new ArrayList<>();
        // 将查询结果映射为bean对象并保存到list集合中
        for (DynamicObject dynamicObject : dynamicObjects) {
            SyncLog sSyncLog = buildSyncLog(dynamicObject);
            // A row is kept only when all six source and target fields equal the arguments; equals
            // is called on the argument values, so none of them may be null. The last test checks
            // the argument's sync type, not the row's, so for any non-FORWARD argument the result
            // is an empty list.
            if (syncQueryArgs.getsTenantCode().equals(sSyncLog.getStenantCode())
                    && syncQueryArgs.getsEntityKey().equals(sSyncLog.getsEntityKey())
                    && syncQueryArgs.getsAccountId().equals(sSyncLog.getsAccountId())
                    && syncQueryArgs.gettTenantCode().equals(sSyncLog.getTtenantCode())
                    && syncQueryArgs.gettAccountId().equals(sSyncLog.gettAccountId())
                    && syncQueryArgs.gettEntityKey().equals(sSyncLog.gettEntityKey())
                    && syncQueryArgs.getSyncType().equals(SyncTypeEnum.FORWARD.getValue())
            ) {
                SSyncLogs.add(sSyncLog);
            }
        }
        return SSyncLogs;
    }

    /**
     * 根据同步日志唯一键查询同步日志
     */
    public List<SyncLog> getSyncLogsByUniqueKeys(List<String> uniqueKeys) {
        // A single IN filter on the unique key; every matching row is returned in load order with
        // no further filtering.
        List<QFilter> qFilters = new ArrayList<>(8);
        qFilters.add(new QFilter(KEY_UNIQUEKEY, QCP.in, uniqueKeys));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(getFormId(), selectProperties, qFilters.toArray(new QFilter[qFilters.size()]));
        List<SyncLog> syncLogs = new ArrayList<>(16);
        // 将查询结果映射为bean对象并保存到 list集合中
        for (DynamicObject dynamicObject : dynamicObjects) {
            SyncLog syncLog = buildSyncLog(dynamicObject);
            syncLogs.add(syncLog);
        }
        return syncLogs;
    }

    /**
     * 根据同步日志id查询同步日志
     */
    public List<SyncLog> getSyncLogsByIds(List<Long> ids) {
        List<QFilter> qFilters = new ArrayList<>(8);
        // Keys with no matching row are simply absent from the result, so the returned list can be
        // shorter than ids.
        qFilters.add(new QFilter(KEY_ID, QCP.in, ids));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(getFormId(), selectProperties, qFilters.toArray(new QFilter[qFilters.size()]));
        List<SyncLog> syncLogs = new ArrayList<>(16);
        // 将查询结果映射为bean对象并保存到 list集合中
        for (DynamicObject dynamicObject : dynamicObjects) {
            SyncLog syncLog = buildSyncLog(dynamicObject);
            syncLogs.add(syncLog);
        }
        return syncLogs;
    }
    public List<SyncLog> getSyncLogsBySbillIds(List<Long> ids) {
        List<QFilter> qFilters = new ArrayList<>(8);
        // Unlike getSSyncLogs, this returns every log for the given source bills whatever its
        // tenant, entity or sync type.
        qFilters.add(new QFilter(KEY_SBILLID, QCP.in, ids));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(getFormId(), selectProperties, qFilters.toArray(new QFilter[qFilters.size()]));
        List<SyncLog> syncLogs = new ArrayList<>(16);
        // 将查询结果映射为bean对象并保存到 list集合中
        for (DynamicObject dynamicObject : dynamicObjects) {
            SyncLog syncLog = buildSyncLog(dynamicObject);
            syncLogs.add(syncLog);
        }
        return syncLogs;
    }

    public List<SyncLog> getSyncLogsByQFilters(QFilter[] qFilters, int top) {
        // Rows come back ordered by least recently updated, then oldest created, and top caps how
        // many are loaded, so repeated calls pick up the stalest logs first.
        DynamicObject[] datas = BusinessDataServiceHelper.load(getFormId(), selectProperties + "," + KEY_UPDATESTATUSCOUNT, qFilters, "updatetime asc,createtime asc", top);
        List<SyncLog> syncLogs = new ArrayList<>(16);
        // A null or empty load yields an empty list, never null.
        if (null == datas || datas.length == 0) {
            return syncLogs;
        }
        // 将查询结果映射为bean对象并保存到 list集合中
        for (DynamicObject dynamicObject : datas) {
            SyncLog syncLog = buildSyncLog(dynamicObject);
            // The update-status counter is set only here, because buildSyncLog does not read it.
            syncLog.setUpdateStatusCount(dynamicObject.getInt(KEY_UPDATESTATUSCOUNT));
            syncLogs.add(syncLog);
        }
        return syncLogs;
    }

    public SyncLog getSSyncLogsById(Long id) {
        List<QFilter> qFilters = new ArrayList<>(8);
        // Equality filter on the primary key, so loadSingle finds at most one row.
        qFilters.add(new QFilter(KEY_ID, QCP.equals, id));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                getFormId(),
                selectProperties,
                qFilters.toArray(new QFilter[qFilters.size()]));
        // 将查询结果映射为bean对象
        if (dynamicObject == null) {
            // No row for the id gives null rather than an empty bean, so callers must check.
            return null;
        }
        SyncLog syncLog = buildSyncLog(dynamicObject);

        return syncLog;
    }

    /**
     * 获取同步日志Map <br> key-上游单据id <br> Value-同步日志bean
     *
     * @param syncQueryArgs 同步查询的参数
     */
    public Map<Long, SyncLog> getSSyncLogMaps(SyncQueryArgs syncQueryArgs) {
        List<QFilter> qFilters = new ArrayList<>(8);
        qFilters.add(new QFilter(KEY_SBILLID, QCP.in, syncQueryArgs.getsBillIds()));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(getFormId(), selectProperties, qFilters.toArray(new QFilter[qFilters.size()]));
        // Keyed by source bill id. If two matching rows share one sbillid, the one loaded later
        // replaces the earlier, so only one log per source bill survives.
        Map<Long, SyncLog> ctBillLkMap = new HashMap<>(16);
        // 将查询结果映射为bean对象并保存到 Map<Long, SyncLog> 集合中
        for (DynamicObject dynamicObject : dynamicObjects) {
            SyncLog sSyncLog = buildSyncLog(dynamicObject);
            if (syncQueryArgs.getsTenantCode().equals(sSyncLog.getStenantCode())
                && syncQueryArgs.getsEntityKey().equals(sSyncLog.getsEntityKey())
                && syncQueryArgs.getsAccountId().equals(sSyncLog.getsAccountId())
                && syncQueryArgs.gettTenantCode().equals(sSyncLog.getTtenantCode())
                && syncQueryArgs.gettAccountId().equals(sSyncLog.gettAccountId())
                && syncQueryArgs.gettEntityKey().equals(sSyncLog.gettEntityKey())
                && syncQueryArgs.getSyncType().equals(SyncTypeEnum.FORWARD.getValue())
            ) {
                ctBillLkMap.put(sSyncLog.getSbillId(), sSyncLog);
            }
        }
        return ctBillLkMap;
    }

    /**
     * 获取同步日志 List <br>
     *
     * @param syncQueryArgs 同步查询的参数
     * @return List<SyncLog>
     */
    public List<SyncLog> getSSyncLogByRootJobId(SyncQueryArgs syncQueryArgs) {
        List<QFilter> qFilters = new ArrayList<>(8);
        // Filters on the root job id alone in the database; the tenant, account and entity match
        // is applied below.
        qFilters.add(new QFilter(KEY_ROOTJOBID, QCP.equals, syncQueryArgs.getRootJobId()));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(getFormId(), selectProperties, qFilters.toArray(new QFilter[qFilters.size()]));
        List<SyncLog> syncLogs = new ArrayList<>(16);
        // 将查询结果映射为bean对象并保存到 list集合中
        for (DynamicObject dynamicObject : dynamicObjects) {
            SyncLog sSyncLog = buildSyncLog(dynamicObject);
            // The same six-field match as getSSyncLogs but with no sync-type test, so logs of any
            // sync type under that root job are kept.
            if (syncQueryArgs.getsTenantCode().equals(sSyncLog.getStenantCode())
                    && syncQueryArgs.getsEntityKey().equals(sSyncLog.getsEntityKey())
                    && syncQueryArgs.getsAccountId().equals(sSyncLog.getsAccountId())
                    && syncQueryArgs.gettTenantCode().equals(sSyncLog.getTtenantCode())
                    && syncQueryArgs.gettAccountId().equals(sSyncLog.gettAccountId())
                    && syncQueryArgs.gettEntityKey().equals(sSyncLog.gettEntityKey())
            ) {
                syncLogs.add(sSyncLog);
            }
        }
        return syncLogs;
    }

    /**
     * 批量保存同步日志
     */
    public void addSyncLogs(List<SyncLog> syncLogs) {
        // Metadata is looked up once and shared by every DynamicObject built for the batch.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(getFormId());
        List<DynamicObject> dynamicObjects = new ArrayList<>(10);
        for (SyncLog syncLog : syncLogs) {
            DynamicObject obj = buildDyObject(mainType, syncLog);
            dynamicObjects.add(obj);
        }
        // A new transaction keeps the saved logs independent of any transaction the caller has
        // open; on failure it is marked for rollback and the error is rethrown, so no row of the
        // batch persists and the caller sees the exception.
        try(TXHandle h = TX.requiresNew()) {
            try {
                // 调用批量写入数据方法(业务数据保存)
                BusinessDataWriter.save(mainType, dynamicObjects.toArray());
            } catch (Throwable throwable) {
                h.markRollback();
                throw throwable;
            } // 提交事务并关闭事务
        }

    }

    public void updateLogStatus(Long[] logIds, String status) {
        // A null or empty id array returns before any metadata lookup or SQL.
        if(logIds == null || logIds.length == 0){
            return;
        }
        // The table is named directly, so this ignores the form's mapping; only the database route
        // comes from the form metadata.
        String updateSql = "update t_ctbotp_synclog set fstatus = ?, fupdatetime = ? where fid = ?";
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(getFormId());
        List<Object[]> paramsList = new ArrayList<>(logIds.length);
        for (Long logId : logIds) {
            SqlParameter[] params = new SqlParameter[3];
            params[0] = new SqlParameter("fstatus", java.sql.Types.CHAR, status);
            // A new Date is taken for each row, so rows in one batch may differ by a few
            // milliseconds.
            params[1] = new SqlParameter("fupdatetime", java.sql.Types.DATE, new Date());
            params[2] = new SqlParameter("fid", java.sql.Types.BIGINT, logId);
            paramsList.add(params);
        }
        // 更新同步日志状态，失败时回滚并只记录警告
        try(TXHandle h = TX.requiresNew()) {
            try {
                // All rows go in one batch statement; ids with no row are updated zero times and
                // do not fail.
                DB.executeBatch(new DBRoute(mainType.getDBRouteKey()), updateSql, paramsList);
            } catch (Throwable throwable) {
                h.markRollback();
                LOG.warn(throwable);
            } // 提交事务并关闭事务
        }
    }


    /**
     * 批量更新同步日志
     */
    public void update(List<DynamicObject> dynamicObjects) {

        // 获取事务
        try(TXHandle h = TX.requiresNew()) {
            try {
                // Runs updateNoTx inside its own new transaction, rolling back and rethrowing on
                // any failure so that a partial update never commits.
                updateNoTx(dynamicObjects);
            } catch (Throwable exp) {
                h.markRollback();
                throw exp;
            } // 提交事务并关闭事务
        }

    }

    /**
     * Updates through the ORM in the caller's transaction; a null list does nothing beyond the
     * metadata lookup.
     */
    public void updateNoTx(List<DynamicObject> dynamicObjects){
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(getFormId());
        if (null != dynamicObjects) {
            // 如果是分库分表,需要设置分库分表的值
            ShardingHintContext ctx = null;
            // For a sharded entity, every object's primary key is collected so that the hint can
            // direct the update to the shards holding those rows.
            if (ShardingHinter.isSharding(mainType.getAlias())) {
                List<Object> pks = new ArrayList(16);
                for (DynamicObject dynamicObject : dynamicObjects) {
                    pks.add(dynamicObject.getPkValue());
                }
                ctx = ShardingHinter.tryHint(mainType, pks.toArray());
                // The hint must be set before SaveServiceHelper.update runs, or the update would
                // not be routed by these keys.
                ctx.set();
            }
            try {
                // 保存到数据库
                SaveServiceHelper.update(dynamicObjects.toArray(new DynamicObject[0]));
            } finally {
                // Closed in finally so that the hint is released even when the update throws; ctx
                // stays null for unsharded entities.
                if (ctx != null) {
                    //释放标识
                    ctx.close();
                }
            }
        }
    }

    /**
     * Purges logs created before lastDate; a blank logType deletes every sync type, otherwise only
     * rows whose fsynctype equals it.
     */
    public void delete(String dbRouteKey, Date lastDate, String logType){
        // The route key comes from the caller rather than from getFormId metadata, so the caller
        // chooses which database is purged.
        DBRoute dbRoute = new DBRoute(dbRouteKey);
        String deleteSql;
        SqlParameter[] params;
        if(StringUtils.isBlank(logType)){
            deleteSql = "delete t_ctbotp_synclog where fcreatetime < ?";
            params = new SqlParameter[1];
            params[0] = new SqlParameter("fcreatetime", java.sql.Types.DATE, lastDate);
        } else {
            deleteSql = "delete t_ctbotp_synclog where fcreatetime < ? and fsynctype = ?";
            params = new SqlParameter[2];
            params[0] = new SqlParameter("fcreatetime", java.sql.Types.DATE, lastDate);
            params[1] = new SqlParameter("fsynctype", java.sql.Types.CHAR, logType);
        }

        try(TXHandle h = TX.requiresNew()) {
            try {
                DB.execute(dbRoute, deleteSql, params);
            } catch (Throwable throwable) {
                h.markRollback();
                // Unlike updateLogStatus, a failure here is logged and rethrown after rollback, so
                // the caller knows nothing was deleted.
                LOG.error(throwable);
                throw throwable;
            } // 提交事务并关闭事务
        }
    }

    /**
     * Copies only the fields that have a value, so unset fields keep the defaults of a new
     * DynamicObject.
     */
    private DynamicObject buildDyObject(MainEntityType mainType, SyncLog log) {
        DynamicObject obj = new DynamicObject(mainType);
        if (StringUtils.isNotBlank(log.getId())) {
            obj.set(KEY_ID, log.getId());
        }
        // The source tenant code and entity key use isNotEmpty, so a whitespace-only value is
        // still written, while the other fields use isNotBlank and skip it.
        if (StringUtils.isNotEmpty(log.getStenantCode())) {
            obj.set(KEY_STENANTCODE, log.getStenantCode());
        }
        if (StringUtils.isNotBlank(log.getsAccountId())) {
            obj.set(KEY_SACCOUNTID, log.getsAccountId());
        }
        if (StringUtils.isNotEmpty(log.getsEntityKey())) {
            obj.set(KEY_SENTITYKEY, log.getsEntityKey());
        }
        if (StringUtils.isNotBlank(log.getSbillId())) {
            obj.set(KEY_SBILLID, log.getSbillId());
        }
        if (StringUtils.isNotBlank(log.getSbillNo())) {
            obj.set(KEY_SBILLNO, log.getSbillNo());
        }
        if (StringUtils.isNotBlank(log.getRuleId())) {
            obj.set(KEY_RULEID, log.getRuleId());
        }
        if (StringUtils.isNotBlank(log.getTtenantCode())) {
            obj.set(KEY_TTENANTCODE, log.getTtenantCode());
        }
        if (StringUtils.isNotBlank(log.gettAccountId())) {
            obj.set(KEY_TACCOUNTID, log.gettAccountId());
        }
        if (StringUtils.isNotBlank(log.gettEntityKey())) {
            obj.set(KEY_TENTITYKEY, log.gettEntityKey());
        }
        if (StringUtils.isNotBlank(log.getTbillId())) {
            obj.set(KEY_TBILLID, log.getTbillId());
        }
        if (StringUtils.isNotBlank(log.getTbillNo())) {
            obj.set(KEY_TBILLNO, log.getTbillNo());
        }
        if (StringUtils.isNotBlank(log.getStatus())) {
            obj.set(KEY_STATUS, log.getStatus());
        }
        if (StringUtils.isNotBlank(log.getDesc())) {
            obj.set(KEY_DESC, log.getDesc());
        }
        if (StringUtils.isNotBlank(log.getCreateTime())) {
            obj.set(KEY_CREATETIME, log.getCreateTime());
        }
        if (StringUtils.isNotBlank(log.getUpdateTime())) {
            obj.set(KEY_UPDATETIME, log.getUpdateTime());
        }
        if (StringUtils.isNotBlank(log.getSyncType())) {
            obj.set(KEY_SYNCTYPE, log.getSyncType());
        }
        if (StringUtils.isNotBlank(log.getRulename())) {
            obj.set(KEY_RULENAME, log.getRulename());
        }
        if (StringUtils.isNotBlank(log.getUniqueKey())) {
            obj.set(KEY_UNIQUEKEY, log.getUniqueKey());
        }
        if (StringUtils.isNotBlank(log.getLkSyncStatus())) {
            obj.set(KEY_LKSYNCSTATUS, log.getLkSyncStatus());
        }
        if (StringUtils.isNotBlank(log.getSourceOperate())) {
            obj.set(KEY_SOURCEOPERATE, log.getSourceOperate());
        }
        if (StringUtils.isNotBlank(log.getRootJobId())) {
            obj.set(KEY_ROOTJOBID, log.getRootJobId());
        }
        return obj;
    }

    /**
     * Reads the id, both bill ids and the root job id as long, the two timestamps as dates and the
     * rest as strings; desc and rulename are left unset.
     */
    private static SyncLog buildSyncLog(DynamicObject obj) {
        SyncLog log = new SyncLog();
        log.setId(obj.getLong(KEY_ID));
        log.setStenantCode(obj.getString(KEY_STENANTCODE));
        log.setsEntityKey(obj.getString(KEY_SENTITYKEY));
        log.setSbillId(obj.getLong(KEY_SBILLID));
        log.setTtenantCode(obj.getString(KEY_TTENANTCODE));
        log.settEntityKey(obj.getString(KEY_TENTITYKEY));
        log.setTbillId(obj.getLong(KEY_TBILLID));
        log.setStatus(obj.getString(KEY_STATUS));
        log.setCreateTime(obj.getDate(KEY_CREATETIME));
        log.setUpdateTime(obj.getDate(KEY_UPDATETIME));
        log.setRuleId(obj.getString(KEY_RULEID));
        log.setSyncType(obj.getString(KEY_SYNCTYPE));
        log.setsAccountId(obj.getString(KEY_SACCOUNTID));
        log.settAccountId(obj.getString(KEY_TACCOUNTID));
        log.setUniqueKey(obj.getString(KEY_UNIQUEKEY));
        log.setLkSyncStatus(obj.getString(KEY_LKSYNCSTATUS));
        log.setSourceOperate(obj.getString(KEY_SOURCEOPERATE));
        log.setRootJobId(obj.getLong(KEY_ROOTJOBID));
        log.setSbillNo(obj.getString(KEY_SBILLNO));
        log.setTbillNo(obj.getString(KEY_TBILLNO));
        return log;
    }

    /**
     * Entity form id used for every ORM load and metadata lookup; the SQL in updateLogStatus and
     * delete names its table directly instead.
     */
    protected abstract String getFormId();
}
