/*
 * Stores and looks up cross-tenant sync routes kept as records of the bos_ctbotp_syncroute form,
 * each linking a source tenant, account and entity to a target tenant, account and entity.
 * addSyncRoute builds a key from the six route values and returns early if a matching record
 * already exists. Otherwise it takes a distributed lock on that key, checks again without the
 * cache, and writes the record in its own transaction. The getSyncRouteDown methods match on the
 * source side and the getSyncRouteUp methods on the target side, both reading through the cache.
 * Each loaded route is kept only if judeTenantExist finds a ctsy_tenant record for its opposite
 * side, and duplicates are dropped before the list is returned.
 */
package kd.bos.ctbotp.sync;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.sync.SyncRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 操作同步路径
 * 
 */
public class CtSyncRouteService {

    private static final Log logger = LogFactory.getLog(CtSyncRouteService.class);

    /**
     * Resource project name passed to ResManager when loading the localized error message.
     */
    private static final String BOS_MSERVICE_BOTP = "bos-mservice-ctbotp";

    /**
     * Form whose records hold the sync routes; every route load and save in this class targets it.
     */
    private static final String FORMID_CTBOTP_SYNCROUTE = "bos_ctbotp_syncroute";
    
    /**
     * Form queried by judeTenantExist to confirm that a route's tenant and account pair is
     * registered.
     */
    private static String CTSY_TENANT = "ctsy_tenant";

    /**
     * Field names of the route form, shared by the filters, the record builder and the mapping
     * back to SyncRoute.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_STENANTCODE = "stenantcode";
    private static final String KEY_SENTITYKEY = "sentitykey";
    private static final String KEY_TTENANTCODE = "ttenantcode";
    private static final String KEY_TENTITYKEY = "tentitykey";
    private static final String KEY_CREATETIME = "createtime";
    private static final String KEY_TACCOUNTID = "taccountid";
    private static final String KEY_SACCOUNTID = "saccountid";
    private static final String KEY_UNIQUEKEY = "uniquekey";

    /**
     * 添加同步路线方法
     * 
     * @param syncRoute 同步路线
     */
    public static void addSyncRoute(SyncRoute syncRoute) {

        // The concatenated route values also name the distributed lock below, so concurrent adds
        // of the same route wait on one another.
        String uniqueKey = getKey(syncRoute);
        if (StringUtils.isBlank(uniqueKey)) {
            throw new KDBizException(
                ResManager.loadKDString("获取加密uniqueKey异常。", "CtSyncRouteService_0", BOS_MSERVICE_BOTP, new Object[0]));
        }

        // Filters on all six route fields, so an existing record counts as a duplicate only when
        // every field matches.
        QFilter[] qFilters = getQFilters(syncRoute);
        // A cheap first check through the cache; a hit means the route is already saved, and the
        // call returns without locking.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(FORMID_CTBOTP_SYNCROUTE, qFilters);
        if (dynamicObject != null) {
            return;
        }

        DLock lock = null;
        try {

            // The lock is created inside try so that finally releases it on any failure after it
            // is taken.
            lock = DLock.create(uniqueKey);
            lock.lock();

            // Checked again under the lock and without the cache, because another caller may have
            // saved the same route between the cached check and taking the lock.
            DynamicObject syncRouteDy =
                BusinessDataServiceHelper.loadSingle(FORMID_CTBOTP_SYNCROUTE, qFilters);
            if (syncRouteDy != null) {
                return;
            }

            MainEntityType mainType =
                EntityMetadataCache.getDataEntityType(FORMID_CTBOTP_SYNCROUTE);

            List<DynamicObject> dynamicObjects = new ArrayList<>();
            DynamicObject obj = buildDyObject(mainType, syncRoute);
            dynamicObjects.add(obj);

            // The save runs in a new transaction, apart from any transaction the caller holds, so
            // it commits or rolls back on its own.
            try (

                TXHandle txHandle = TX.requiresNew()) {
                try {
                    BusinessDataWriter.save(mainType, dynamicObjects.toArray());

                } catch (Throwable ex) {
                    // Marks the new transaction for rollback before the error leaves the
                    // try-with-resources block, so closing the handle does not commit a partial
                    // save.
                    txHandle.markRollback();
                    throw ex;
                }
            }
        } catch (Exception exception) {
            // Any failure is logged and rethrown, so callers still see it; finally releases the
            // lock either way.
            logger.error("保存同步路线失败:", exception);
            throw exception;
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }

    }

    /**
     * 获取同步路线方法
     *
     * @param stenantCode 源端租户编码
     * @param sAccountId 源端账套Id
     * @param sEntityKey 源端业务对象编码
     * @return 同步路线值对象
     */
    public static List<SyncRoute> getSyncRouteDown(String stenantCode, String sAccountId,
        String sEntityKey) {
        // Returns an empty list, never null, when nothing matches.
        List<SyncRoute> syncRoutes = new ArrayList<>(16);

        // All three filters must hold: the route starts at the given source entity, account and
        // tenant.
        QFilter[] qFilters = new QFilter[3];
        qFilters[0] = new QFilter(KEY_SENTITYKEY, "=", sEntityKey);
        qFilters[1] = new QFilter(KEY_SACCOUNTID, "=", sAccountId);
        qFilters[2] = new QFilter(KEY_STENANTCODE, "=", stenantCode);

        Map<Object, DynamicObject> dynamicObjectMap =
            BusinessDataServiceHelper.loadFromCache(FORMID_CTBOTP_SYNCROUTE, qFilters);
        if (dynamicObjectMap == null || dynamicObjectMap.size() == 0) {
            return syncRoutes;
        }

        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            DynamicObject dynamicObject = entry.getValue();
            // Downstream lookups check the target tenant code and account against ctsy_tenant, and
            // routes whose target is not registered are skipped.
            boolean exist = judeTenantExist(dynamicObject, KEY_TTENANTCODE,KEY_TACCOUNTID);
            if (!exist) {
                continue;
            }

            SyncRoute syncRoute = buildSyncRoute(dynamicObject);
            // Duplicates are detected through SyncRoute's equals, and the kept routes follow the
            // map's iteration order.
            if (!syncRoutes.contains(syncRoute)) {
                syncRoutes.add(syncRoute);
            }
        }

        return syncRoutes;
    }

    /**
     * 获取同步路线方法
     *
     * @param stenantCode 源端租户编码
     * @param sAccountId 源端账套Id
     * @param sEntityKeys 源端业务对象编码
     * @return 同步路线值对象
     */
    public static List<SyncRoute> getSyncRouteDown(String stenantCode, String sAccountId,
        List<String> sEntityKeys) {

        List<SyncRoute> syncRoutes = new ArrayList<>(16);

        QFilter[] qFilters = new QFilter[3];
        // The in filter matches routes for any of the given source entity keys; for keys [a, b],
        // routes starting at a or at b are returned.
        qFilters[0] = new QFilter(KEY_SENTITYKEY, "in", sEntityKeys);
        qFilters[1] = new QFilter(KEY_SACCOUNTID, "=", sAccountId);
        qFilters[2] = new QFilter(KEY_STENANTCODE, "=", stenantCode);

        logger.error("路线:KEY_SENTITYKEY"+ JSON.toJSONString(sEntityKeys));
        logger.error("accountid:"+ sAccountId );
        logger.error("stenantCode:"+ stenantCode );
        Map<Object, DynamicObject> dynamicObjectMap =
            BusinessDataServiceHelper.loadFromCache(FORMID_CTBOTP_SYNCROUTE, qFilters);
        if (dynamicObjectMap == null || dynamicObjectMap.size() == 0) {
            return syncRoutes;
        }

        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            DynamicObject dynamicObject = entry.getValue();
            // Same target-side registration check and deduplication as the single-key overload.
            boolean exist = judeTenantExist(dynamicObject, KEY_TTENANTCODE,KEY_TACCOUNTID);
            if (!exist) {
                continue;
            }
            SyncRoute syncRoute = buildSyncRoute(dynamicObject);
            if (!syncRoutes.contains(syncRoute)) {
                syncRoutes.add(syncRoute);
            }
        }

        return syncRoutes;

    }

    /**
     * 获取同步路线反向方法
     *
     * @param ttenantCode 目标端租户编码
     * @param tAccountId 目标端账套Id
     * @param tEntityKey 目标端业务对象编码
     * @return 同步路线值对象
     */
    public static List<SyncRoute> getSyncRouteUp(String ttenantCode, String tAccountId,
        String tEntityKey) {

        List<SyncRoute> syncRoutes = new ArrayList<>(16);

        QFilter[] qFilters = new QFilter[3];
        // Mirror of getSyncRouteDown: filters on the target entity, account and tenant to find the
        // routes that end there.
        qFilters[0] = new QFilter(KEY_TENTITYKEY, "=", tEntityKey);
        qFilters[1] = new QFilter(KEY_TACCOUNTID, "=", tAccountId);
        qFilters[2] = new QFilter(KEY_TTENANTCODE, "=", ttenantCode);

        Map<Object, DynamicObject> dynamicObjectMap =
            BusinessDataServiceHelper.loadFromCache(FORMID_CTBOTP_SYNCROUTE, qFilters);
        if (dynamicObjectMap == null || dynamicObjectMap.size() == 0) {
            return syncRoutes;
        }

        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            DynamicObject dynamicObject = entry.getValue();
            // Here the source side is checked instead, so only routes whose source tenant and
            // account are registered in ctsy_tenant are returned.
            boolean exist = judeTenantExist(dynamicObject, KEY_STENANTCODE,KEY_SACCOUNTID);
            if (!exist) {
                continue;
            }
            SyncRoute syncRoute = buildSyncRoute(dynamicObject);
            if (!syncRoutes.contains(syncRoute)) {
                syncRoutes.add(syncRoute);
            }
        }

        return syncRoutes;
    }

    /**
     * 获取同步路线反向方法
     *
     * @param ttenantCode 目标端租户编号
     * @param tAccountId 目标端账套id
     * @param tEntityKeys 目标端业务对象编号
     * @return 同步路线值对象
     */
    public static List<SyncRoute> getSyncRouteUp(String ttenantCode, String tAccountId,
        List<String> tEntityKeys) {

        List<SyncRoute> syncRoutes = new ArrayList<>(16);

        QFilter[] qFilters = new QFilter[3];
        // Matches routes ending at any of the given target entity keys.
        qFilters[0] = new QFilter(KEY_TENTITYKEY, "in", tEntityKeys);
        qFilters[1] = new QFilter(KEY_TACCOUNTID, "=", tAccountId);
        qFilters[2] = new QFilter(KEY_TTENANTCODE, "=", ttenantCode);

        Map<Object, DynamicObject> dynamicObjectMap =
            BusinessDataServiceHelper.loadFromCache(FORMID_CTBOTP_SYNCROUTE, qFilters);
        if (dynamicObjectMap == null || dynamicObjectMap.size() == 0) {
            return syncRoutes;
        }

        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            DynamicObject dynamicObject = entry.getValue();
            // Source-side check, as in the single-key getSyncRouteUp.
            boolean exist = judeTenantExist(dynamicObject, KEY_STENANTCODE,KEY_SACCOUNTID);
            if (!exist) {
                continue;
            }

            SyncRoute syncRoute = buildSyncRoute(dynamicObject);
            if (!syncRoutes.contains(syncRoute)) {
                syncRoutes.add(syncRoute);
            }
        }

        return syncRoutes;
    }

    /**
     * Builds the six equality filters that addSyncRoute uses to detect an existing identical
     * route.
     */
    private static QFilter[] getQFilters(SyncRoute syncRoute) {
        QFilter[] filters = new QFilter[6];
        filters[0] = new QFilter(KEY_SENTITYKEY, "=", syncRoute.getsEntityKey());
        filters[1] = new QFilter(KEY_TENTITYKEY, "=", syncRoute.gettEntityKey());
        filters[2] = new QFilter(KEY_STENANTCODE, "=", syncRoute.getStenantCode());
        filters[3] = new QFilter(KEY_SACCOUNTID, "=", syncRoute.getsAccountId());
        filters[4] = new QFilter(KEY_TTENANTCODE, "=", syncRoute.getTtenantCode());
        filters[5] = new QFilter(KEY_TACCOUNTID, "=", syncRoute.gettAccountId());

        return filters;
    }

    /**
     * Joins the six values with no separator in source-then-target order; tenants A and B,
     * accounts 1 and 2, and entities bill and order give A1billB2order.
     */
    private static String getKey(SyncRoute syncRoute) {
        StringBuilder syncRouteKeyBuilder = new StringBuilder();
        syncRouteKeyBuilder.append(syncRoute.getStenantCode());
        syncRouteKeyBuilder.append(syncRoute.getsAccountId());
        syncRouteKeyBuilder.append(syncRoute.getsEntityKey());
        syncRouteKeyBuilder.append(syncRoute.getTtenantCode());
        syncRouteKeyBuilder.append(syncRoute.gettAccountId());
        syncRouteKeyBuilder.append(syncRoute.gettEntityKey());
        return syncRouteKeyBuilder.toString();

    }

    /**
     * Copies the route's values onto a new record of the route form, leaving a field unset when
     * its value is absent.
     */
    private static DynamicObject buildDyObject(MainEntityType mainType, SyncRoute syncRoute) {

        DynamicObject obj = new DynamicObject(mainType);
        // An id is copied only when the route carries one.
        if (StringUtils.isNotBlank(syncRoute.getId())) {
            obj.set(KEY_ID, syncRoute.getId());
        }

        // Source tenant code and entity key are tested with isNotEmpty, so a whitespace-only value
        // is still written, while the other fields use isNotBlank and skip such values.
        if (StringUtils.isNotEmpty(syncRoute.getStenantCode())) {
            obj.set(KEY_STENANTCODE, syncRoute.getStenantCode());
        }

        if (StringUtils.isNotBlank(syncRoute.getsAccountId())) {
            obj.set(KEY_SACCOUNTID, syncRoute.getsAccountId());
        }

        if (StringUtils.isNotEmpty(syncRoute.getsEntityKey())) {
            obj.set(KEY_SENTITYKEY, syncRoute.getsEntityKey());
        }

        if (StringUtils.isNotBlank(syncRoute.getTtenantCode())) {
            obj.set(KEY_TTENANTCODE, syncRoute.getTtenantCode());
        }

        if (StringUtils.isNotBlank(syncRoute.gettAccountId())) {
            obj.set(KEY_TACCOUNTID, syncRoute.gettAccountId());
        }

        if (StringUtils.isNotBlank(syncRoute.gettEntityKey())) {
            obj.set(KEY_TENTITYKEY, syncRoute.gettEntityKey());
        }

        // Creation time is always the moment the record is built, not a value taken from the
        // route.
        obj.set(KEY_CREATETIME, new Date());

        if (StringUtils.isNotBlank(syncRoute.getUniqueKey())) {
            obj.set(KEY_UNIQUEKEY, syncRoute.getUniqueKey());
        }
        return obj;
    }

    /**
     * Maps a loaded record back to a SyncRoute, reading id as a long and the tenant, account and
     * entity fields as strings.
     */
    private static SyncRoute buildSyncRoute(DynamicObject obj) {
        SyncRoute syncRoute = new SyncRoute();
        syncRoute.setId(obj.getLong(KEY_ID));
        syncRoute.setStenantCode(obj.getString(KEY_STENANTCODE));
        syncRoute.setsEntityKey(obj.getString(KEY_SENTITYKEY));
        syncRoute.setTtenantCode(obj.getString(KEY_TTENANTCODE));
        syncRoute.settEntityKey(obj.getString(KEY_TENTITYKEY));
        syncRoute.setCreateTime(obj.getDate(KEY_CREATETIME));
        syncRoute.setsAccountId(obj.getString(KEY_SACCOUNTID));
        syncRoute.settAccountId(obj.getString(KEY_TACCOUNTID));
        return syncRoute;
    }

     /**
      * Returns true only when ctsy_tenant has a record whose tenantid and accountid equal the
      * values in the two named fields; down lookups pass the target fields and up lookups pass the
      * source fields.
      */
     private static boolean judeTenantExist(DynamicObject dynamicObject, String tenantCodeKey,String accountIdKey) {
         boolean exist = true;
         String tenantId = dynamicObject.getString(tenantCodeKey);
         String accountId = dynamicObject.getString(accountIdKey);
         // An uncached load, issued once for each route in the callers' result loops.
         DynamicObject tenant =  BusinessDataServiceHelper.loadSingle(CTSY_TENANT, new QFilter[] {new QFilter("tenantid", "=",tenantId),new QFilter("accountid", "=",accountId)});
            if(tenant == null) {
                // A missing registration is logged at info level, and the caller drops the route.
                logger.info("tenant is null:" + tenantId+":"+accountId);
                exist = false;
            }
        return exist;
    }
}
