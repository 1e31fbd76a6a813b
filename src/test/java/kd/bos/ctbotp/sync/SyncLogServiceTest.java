/*
 * Exercises the sync log services of each side under tenant t2, account a2. The s-side test writes
 * three logs and reads them back by id, query arguments, root job, unique key, id list, source
 * bill and filters. It then changes status and count through updateLogStatus, update and
 * updateNoTx. The t-side test checks that GSyncLogService does not see t-side logs, and that
 * delete purges logs older than a cutoff, either of one sync type or of any type.
 */
package kd.bos.ctbotp.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ctbotp.constants.SyncTypeEnum;
import kd.bos.entity.ctbotp.sync.SyncLog;
import kd.bos.entity.ctbotp.sync.SyncQueryArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class SyncLogServiceTest {
    /**
     * OLD lies before the delete cutoff used below and NEW lies after it.
     */
    private static final Date OLD = new Date(1_000_000_000_000L);
    private static final Date NEW = new Date(2_000_000_000_000L);
    private static final String FORWARD = SyncTypeEnum.FORWARD.getValue();

    @BeforeEach
    void setContext() {
        RequestContext.set("t2", "a2", 7L);
    }

    /**
     * Every log shares the tenants, the source entity, root job 9 and status 0. The target bill id
     * is the source bill id plus 100 (801 gives 901), and the unique key is u plus the id.
     */
    private static SyncLog log(long id, long sBillId, String tEntityKey, String syncType, Date time) {
        SyncLog log = new SyncLog();
        log.setId(id);
        log.setStenantCode("t2");
        log.setsAccountId("a2");
        log.setsEntityKey("order");
        log.setSbillId(sBillId);
        log.setSbillNo("SO-" + sBillId);
        log.setTtenantCode("t1");
        log.settAccountId("a1");
        log.settEntityKey(tEntityKey);
        log.setTbillId(sBillId + 100);
        log.setStatus("0");
        log.setCreateTime(time);
        log.setUpdateTime(time);
        log.setSyncType(syncType);
        log.setRuleId("rule1");
        log.setUniqueKey("u" + id);
        log.setRootJobId(9L);
        return log;
    }

    /**
     * Matches the logs' tenants, root job and FORWARD type, with target entity delivery.
     */
    private static SyncQueryArgs args(List<Long> sBillIds) {
        SyncQueryArgs args = new SyncQueryArgs();
        args.setsTenantCode("t2");
        args.setsAccountId("a2");
        args.setsEntityKey("order");
        args.settTenantCode("t1");
        args.settAccountId("a1");
        args.settEntityKey("delivery");
        args.setsBillIds(sBillIds);
        args.setSyncType(FORWARD);
        args.setRootJobId(9L);
        return args;
    }

    private static List<Long> ids(List<SyncLog> logs) {
        return logs.stream().map(SyncLog::getId).sorted().collect(Collectors.toList());
    }

    @Test
    void sSideLogsAreWrittenQueriedAndUpdated() {
        SSyncLogService service = SSyncLogService.create();
        service.addSyncLogs(List.of(log(11L, 801L, "delivery", FORWARD, NEW), log(12L, 802L, "invoice", FORWARD, OLD),
                log(13L, 803L, "delivery", FORWARD, OLD)));

        SyncLog log = service.getSSyncLogsById(11L);
        assertEquals("t2", log.getStenantCode());
        assertEquals("a2", log.getsAccountId());
        assertEquals("order", log.getsEntityKey());
        assertEquals(801L, log.getSbillId());
        assertEquals("SO-801", log.getSbillNo());
        assertEquals("t1", log.getTtenantCode());
        assertEquals("a1", log.gettAccountId());
        assertEquals("delivery", log.gettEntityKey());
        assertEquals(901L, log.getTbillId());
        assertEquals(NEW.getTime(), log.getCreateTime().getTime());
        assertEquals("rule1", log.getRuleId());
        assertEquals("u11", log.getUniqueKey());
        assertEquals(9L, log.getRootJobId());
        assertNull(service.getSSyncLogsById(99L));

        // Log 12 targets invoice, so bills 801 and 802 yield only log 11.
        assertEquals(List.of(11L), ids(service.getSSyncLogs(args(List.of(801L, 802L)))));
        // The map is keyed by source bill id.
        assertEquals(List.of(801L), List.copyOf(service.getSSyncLogMaps(args(List.of(801L, 802L))).keySet()));
        // With no bill ids the query goes by root job and target entity: logs 11 and 13 target
        // delivery, and 12 does not.
        assertEquals(List.of(11L, 13L), ids(service.getSSyncLogByRootJobId(args(null))));
        assertEquals(List.of(11L, 12L), ids(service.getSyncLogsByUniqueKeys(List.of("u11", "u12"))));
        assertEquals(List.of(12L), ids(service.getSyncLogsByIds(List.of(12L))));
        assertEquals(List.of(13L), ids(service.getSyncLogsBySbillIds(List.of(803L))));
        // All three logs still have status 0 here; with 1 as the second argument, only log 12 is
        // expected.
        assertEquals(List.of(12L), ids(service.getSyncLogsByQFilters(new QFilter[] {new QFilter("status", "=", "0")}, 1)));

        service.updateLogStatus(new Long[] {11L}, "2");
        SyncLog updated = service.getSSyncLogsById(11L);
        assertEquals("2", updated.getStatus());
        // updateLogStatus also moves the update time off its old value.
        assertNotEquals(NEW.getTime(), updated.getUpdateTime().getTime());

        DynamicObject obj = BusinessDataServiceHelper.loadSingle("bos_ctbotp_synclog_s", new QFilter[] {new QFilter("id", "=", 12L)});
        obj.set("status", "3");
        // The status set here and the count set before updateNoTx must both be found afterwards.
        service.update(List.of(obj));
        obj.set("updatestatuscount", 4);
        service.updateNoTx(List.of(obj));
        SyncLog byQuery = service.getSyncLogsByQFilters(new QFilter[] {new QFilter("id", "=", 12L)}, 0).get(0);
        assertEquals("3", byQuery.getStatus());
        assertEquals(4, byQuery.getUpdateStatusCount());
    }

    @Test
    void sidesAreApartAndDeletePurgesOlderLogs() {
        TSyncLogService tService = TSyncLogService.create();
        GSyncLogService gService = GSyncLogService.create();
        tService.addSyncLogs(List.of(log(21L, 811L, "delivery", FORWARD, OLD), log(22L, 812L, "delivery", "9", OLD),
                log(23L, 813L, "delivery", "9", NEW)));
        // The t-side logs are not visible through the g-side service.
        assertEquals(List.of(), ids(gService.getSyncLogsByIds(List.of(21L, 22L, 23L))));

        String route = EntityMetadataCache.getDataEntityType("bos_ctbotp_synclog_t").getDBRouteKey();
        // Only 22 is both older than the cutoff and of type 9; 21 has another type and 23 is
        // newer.
        tService.delete(route, new Date(1_500_000_000_000L), "9");
        assertEquals(List.of(21L, 23L), ids(tService.getSyncLogsByIds(List.of(21L, 22L, 23L))));
        // With no type given, every older log goes, so 21 is removed and 23 stays.
        tService.delete(route, new Date(1_500_000_000_000L), null);
        assertEquals(List.of(23L), ids(tService.getSyncLogsByIds(List.of(21L, 22L, 23L))));
    }
}
