/*
 * Checks the entity-level routes of CtSyncRouteService. Setup lists tenants t1 and t2 in
 * ctsy_tenant and adds five routes: one of them twice, and two that touch t5, which is not listed.
 * The tests expect the repeated route to be stored once and the t5 routes to be absent from every
 * down and up query.
 */
package kd.bos.ctbotp.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.ctbotp.TestData;
import kd.bos.entity.ctbotp.sync.SyncRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class CtSyncRouteServiceTest {
    @BeforeAll
    static void writeRoutes() {
        RequestContext.set("t1", "a1", 7L);
        TestData.save("ctsy_tenant", "tenantid", "t1", "accountid", "a1");
        TestData.save("ctsy_tenant", "tenantid", "t2", "accountid", "a2");
        CtSyncRouteService.addSyncRoute(TestData.route("t2", "sr_order", "t1", "sr_delivery"));
        // This repeats the route on the line above; the first test expects a single stored row.
        CtSyncRouteService.addSyncRoute(TestData.route("t2", "sr_order", "t1", "sr_delivery"));
        CtSyncRouteService.addSyncRoute(TestData.route("t2", "sr_order", "t5", "sr_delivery"));
        CtSyncRouteService.addSyncRoute(TestData.route("t2", "sr_quote", "t1", "sr_invoice"));
        CtSyncRouteService.addSyncRoute(TestData.route("t5", "sr_order", "t1", "sr_delivery"));
    }

    @Test
    void addSyncRouteStoresARouteOnce() {
        // The filter matches only the twice-added route, so 1 means the second add made no new
        // row.
        assertEquals(1, BusinessDataServiceHelper.load("bos_ctbotp_syncroute", "id", new QFilter[] {
                new QFilter("stenantcode", "=", "t2"), new QFilter("sentitykey", "=", "sr_order"),
                new QFilter("ttenantcode", "=", "t1")}).length);
    }

    @Test
    void routesGoOnlyToTenantsOfCtsyTenant() {
        // The t5 delivery route shares the source tenant and entity but is dropped.
        assertEquals(List.of(TestData.route("t2", "sr_order", "t1", "sr_delivery")),
                CtSyncRouteService.getSyncRouteDown("t2", "a2", "sr_order"));
        assertEquals(Set.of(TestData.route("t2", "sr_order", "t1", "sr_delivery"), TestData.route("t2", "sr_quote", "t1", "sr_invoice")),
                Set.copyOf(CtSyncRouteService.getSyncRouteDown("t2", "a2", List.of("sr_order", "sr_quote"))));
        // Both t2 and t5 route to t1 sr_delivery; only t2 is a listed tenant.
        assertEquals(List.of(TestData.route("t2", "sr_order", "t1", "sr_delivery")),
                CtSyncRouteService.getSyncRouteUp("t1", "a1", "sr_delivery"));
        assertEquals(Set.of(TestData.route("t2", "sr_order", "t1", "sr_delivery"), TestData.route("t2", "sr_quote", "t1", "sr_invoice")),
                Set.copyOf(CtSyncRouteService.getSyncRouteUp("t1", "a1", List.of("sr_delivery", "sr_invoice"))));
    }
}
