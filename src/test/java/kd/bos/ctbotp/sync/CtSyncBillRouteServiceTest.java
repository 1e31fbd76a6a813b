/*
 * Checks the bill-level routes of CtSyncBillRouteService against four bos_ctbotp_billroute rows
 * written once for the class: order bills of tenants t2 and t9 routed to delivery bills of t1 and
 * to an invoice bill of t3. Down queries start from source bills and up queries from target bills.
 * The ByIds variants match on bill ids alone, so the t9 row counts there too.
 */
package kd.bos.ctbotp.sync;

import static kd.bos.ctbotp.TestData.route;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.ctbotp.TestData;
import kd.bos.entity.ctbotp.runtime.CtBFTable;

class CtSyncBillRouteServiceTest {
    private static final CtBFTable ORDER_T2 = new CtBFTable("t2", "a2", "br_order");
    private static final CtBFTable ORDER_T9 = new CtBFTable("t9", "a9", "br_order");
    private static final CtBFTable DELIVERY_T1 = new CtBFTable("t1", "a1", "br_delivery");
    private static final CtBFTable INVOICE_T3 = new CtBFTable("t3", "a3", "br_invoice");

    private static void billRoute(CtBFTable s, long sBillId, CtBFTable t, long tBillId) {
        TestData.save("bos_ctbotp_billroute", "stenantcode", s.getTenantId(), "saccountid", s.getAccountId(),
                "sentitykey", s.getMainEntityKey(), "sbillid", sBillId, "ttenantcode", t.getTenantId(),
                "taccountid", t.getAccountId(), "tentitykey", t.getMainEntityKey(), "tbillid", tBillId);
    }

    @BeforeAll
    static void writeBillRoutes() {
        RequestContext.set("t1", "a1", 7L);
        billRoute(ORDER_T2, 1501L, DELIVERY_T1, 1601L);
        billRoute(ORDER_T2, 1502L, DELIVERY_T1, 1602L);
        billRoute(ORDER_T2, 1501L, INVOICE_T3, 1701L);
        billRoute(ORDER_T9, 1501L, DELIVERY_T1, 1603L);
    }

    @Test
    void billRoutesDownMatchTheSourceBill() {
        // Values are source bill ids per target table: 1502 has only a delivery row, and the t9
        // row is left out because its source tenant differs.
        assertEquals(Map.of(DELIVERY_T1, List.of(1501L, 1502L), INVOICE_T3, List.of(1501L)),
                CtSyncBillRouteService.getSyncBillRouteDown("t2", "a2", "br_order", List.of(1501L, 1502L)));
        assertEquals(Set.of(route("t2", "br_order", "t1", "br_delivery"), route("t2", "br_order", "t3", "br_invoice")),
                Set.copyOf(CtSyncBillRouteService.getSyncRouteDown("t2", "a2", "br_order", List.of(1501L))));
        assertEquals(Set.of(DELIVERY_T1, INVOICE_T3), CtSyncBillRouteService.getSyncBillRouteDownByIds(List.of(1501L)));
        // Rows with bill 1501 or 1502 give four routes: t2 to t1 delivery twice, t2 to t3 invoice,
        // and t9 to t1 delivery. The count of 3 means repeats are merged.
        assertEquals(3, CtSyncBillRouteService.getSyncRouteDownByIds(List.of(1501L, 1502L)).size());
    }

    @Test
    void billRoutesUpMatchTheTargetBill() {
        // Values here are target bill ids; 1701 is an invoice of t3, not a t1 delivery, so it
        // matches nothing.
        assertEquals(Map.of(ORDER_T2, List.of(1601L), ORDER_T9, List.of(1603L)),
                CtSyncBillRouteService.getSyncBillRouteUp("t1", "a1", "br_delivery", List.of(1601L, 1603L, 1701L)));
        assertEquals(Set.of(route("t2", "br_order", "t1", "br_delivery"), route("t9", "br_order", "t1", "br_delivery")),
                Set.copyOf(CtSyncBillRouteService.getSyncRouteUp("t1", "a1", "br_delivery", List.of(1601L, 1602L, 1603L))));
        assertEquals(Set.of(ORDER_T2), CtSyncBillRouteService.getSyncBillRouteUpByIds(List.of(1601L, 1701L)));
        // 1601 and 1602 share one route, which appears once.
        assertEquals(List.of(route("t2", "br_order", "t1", "br_delivery")), CtSyncBillRouteService.getSyncRouteUpByIds(List.of(1601L, 1602L)));
    }

    @Test
    void noBillIdsGiveNull() {
        // An empty id list gives null rather than an empty map.
        assertNull(CtSyncBillRouteService.getSyncBillRouteDown("t2", "a2", "br_order", List.of()));
        assertNull(CtSyncBillRouteService.getSyncRouteUpByIds(null));
    }
}
