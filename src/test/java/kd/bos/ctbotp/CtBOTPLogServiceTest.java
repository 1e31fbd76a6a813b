/*
 * Exercises the log service, with each test on its own db route, so each starts without a
 * t_botp_log table. The log helper fills every column with fixed values apart from id, parent,
 * type and start time. Tests write with addLogs and read back with load, loadSimpleLogs and
 * loadByParentIds. Other tests change status, or delete by date and type or by child ids. Ids are
 * sorted before comparing, so the order in which logs come back is not asserted.
 */
package kd.bos.ctbotp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ctbotp.log.AbstractCtDetailLogInfo;
import kd.bos.entity.ctbotp.log.CtBOTPLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class CtBOTPLogServiceTest {
    /**
     * Instants given as epoch milliseconds. CUTOFF lies between OLD and NEW, so a date delete
     * splits the logs into older and newer ones.
     */
    private static final Date OLD = new Date(1_000_000_000_000L);
    private static final Date NEW = new Date(2_000_000_000_000L);
    private static final Date CUTOFF = new Date(1_500_000_000_000L);

    private final CtBOTPLogService service = new CtBOTPLogService();

    /**
     * A detail type with value equality, so the detail read back can be compared with the one
     * written.
     */
    public static class PushDetail extends AbstractCtDetailLogInfo {
        private String rule;
        private int rows;

        public String getRule() {
            return rule;
        }

        public void setRule(String rule) {
            this.rule = rule;
        }

        public int getRows() {
            return rows;
        }

        public void setRows(int rows) {
            this.rows = rows;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof PushDetail && Objects.equals(rule, ((PushDetail) obj).rule) && rows == ((PushDetail) obj).rows;
        }

        @Override
        public int hashCode() {
            return Objects.hash(rule, rows);
        }
    }

    @BeforeEach
    void setContext() {
        RequestContext.set("t1", "a1", 7L);
    }

    /**
     * parentId 0 is used for the top-level logs in these tests; children point to their parent's
     * id.
     */
    private static CtBOTPLog log(long id, long parentId, String logType, Date startTime) {
        CtBOTPLog log = new CtBOTPLog();
        log.setId(id);
        log.setParentId(parentId);
        log.setTaskId(900L);
        log.setSentityNumber("order");
        log.setSTableId(11L);
        log.setSBillId(101L);
        log.setSBillno("SO-101");
        log.setTentityNumber("delivery");
        log.setTTableId(21L);
        log.setTBillId(201L);
        log.setTBillno("DO-201");
        log.setOpType("1");
        log.setUserId(7L);
        log.setStartTime(startTime);
        log.setLogType(logType);
        log.setStatus("0");
        log.setRemark("push " + id);
        return log;
    }

    /**
     * Sorting makes the comparison independent of the order the service returns logs in.
     */
    private Long[] ids(CtBOTPLog[] logs) {
        return Arrays.stream(logs).map(CtBOTPLog::getId).sorted().toArray(Long[]::new);
    }

    @Test
    void addLogsCreatesTheTableAndLoadsBackFieldForField() {
        String route = "log_add";
        // On a fresh route, load returns an empty array and the table still does not exist; only
        // addLogs creates it.
        assertEquals(0, service.load(route, new Long[] {1L}).length);
        assertFalse(DB.exitsTable(new DBRoute(route), "t_botp_log"));

        CtBOTPLog parent = log(1L, 0L, "A", OLD);
        CtBOTPLog child = log(2L, 1L, "A", OLD);
        PushDetail detail = new PushDetail();
        detail.setRule("order->delivery");
        detail.setRows(2);
        child.setDetailInfo(detail);
        service.addLogs(route, new CtBOTPLog[] {parent, child}, null);

        // addLogs also creates the parentid index and records the route as a botp_logdb entry
        // whose number is the route name.
        assertTrue(DB.exitsTable(new DBRoute(route), "t_botp_log"));
        assertTrue(DB.query(new DBRoute(route), "SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'idx_botp_log_parentid'", null, ResultSet::next));
        assertNotNull(BusinessDataServiceHelper.loadSingle("botp_logdb", new QFilter[] {new QFilter("number", "=", route)}));

        CtBOTPLog loaded = service.load(route, new Long[] {2L})[0];
        assertEquals(2L, loaded.getId());
        assertEquals(1L, loaded.getParentId());
        assertEquals(900L, loaded.getTaskId());
        assertEquals("order", loaded.getSentityNumber());
        assertEquals(11L, loaded.getSTableId());
        assertEquals(101L, loaded.getSBillId());
        assertEquals("SO-101", loaded.getSBillno());
        assertEquals("delivery", loaded.getTentityNumber());
        assertEquals(21L, loaded.getTTableId());
        assertEquals(201L, loaded.getTBillId());
        assertEquals("DO-201", loaded.getTBillno());
        assertEquals("1", loaded.getOpType());
        assertEquals(7L, loaded.getUserId());
        assertEquals(OLD.getTime(), loaded.getStartTime().getTime());
        // A new log has no end time; updateLogStatus is what fills it.
        assertNull(loaded.getEndTime());
        assertEquals("A", loaded.getLogType());
        assertEquals("0", loaded.getStatus());
        assertEquals("push 2", loaded.getRemark());
        assertEquals(detail, loaded.getDetailInfo());
        // A log written without detail reads back with a null detail.
        assertNull(service.load(route, new Long[] {1L})[0].getDetailInfo());

        // The simple load is checked on parent, source form, target bill, start time and remark.
        CtBOTPLog simple = service.loadSimpleLogs(route, new Long[] {2L})[0];
        assertEquals(1L, simple.getParentId());
        assertEquals("order", simple.getSentityNumber());
        assertEquals(201L, simple.getTBillId());
        assertEquals(OLD.getTime(), simple.getStartTime().getTime());
        assertEquals("push 2", simple.getRemark());

        // Parent 1 has only log 2 as its child.
        assertArrayEquals(new Long[] {2L}, ids(service.loadByParentIds(route, new Long[] {1L})));
    }

    @Test
    void updateLogStatusSetsStatusAndEndTime() {
        String route = "log_status";
        service.addLogs(route, new CtBOTPLog[] {log(1L, 0L, "A", OLD), log(2L, 0L, "A", OLD)}, null);
        // Only log 1 is updated; log 2 keeps status "0".
        service.updateLogStatus(route, new Long[] {1L}, "1", null);

        CtBOTPLog updated = service.load(route, new Long[] {1L})[0];
        assertEquals("1", updated.getStatus());
        assertNotNull(updated.getEndTime());
        assertEquals("0", service.load(route, new Long[] {2L})[0].getStatus());
    }

    @Test
    void deleteByDateRemovesOlderLogsOfTheTypeOrAllOlderOnes() {
        String route = "log_purge";
        service.addLogs(route, new CtBOTPLog[] {log(1L, 0L, "A", OLD), log(2L, 0L, "B", OLD), log(3L, 0L, "A", NEW)}, null);

        // With type A only log 1 goes: log 2 is older but of type B, and log 3 is newer than the
        // cutoff. With the blank type " " every older log goes, leaving only 3.
        service.delete(route, CUTOFF, "A");
        assertArrayEquals(new Long[] {2L, 3L}, ids(service.load(route, new Long[] {1L, 2L, 3L})));

        service.delete(route, CUTOFF, " ");
        assertArrayEquals(new Long[] {3L}, ids(service.load(route, new Long[] {1L, 2L, 3L})));
    }

    @Test
    void deleteWBLogsRemovesParentsLeftWithoutChildren() {
        String route = "log_wb";
        service.addLogs(route, new CtBOTPLog[] {log(1L, 0L, "A", OLD), log(2L, 1L, "A", OLD), log(3L, 1L, "A", OLD),
                log(4L, 0L, "A", OLD), log(5L, 4L, "A", OLD)}, null);

        // After deleting children 2 and 5, parent 1 still has child 3 and stays. Parent 4 is left
        // with no children and is removed too, so only 1 and 3 remain.
        service.deleteWBLogs(route, new Long[] {2L, 5L});

        assertArrayEquals(new Long[] {1L, 3L}, ids(service.load(route, new Long[] {1L, 2L, 3L, 4L, 5L})));
    }
}
