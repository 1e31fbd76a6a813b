/*
 * Checks that cross-tenant links are joined with each tenant's own push links when tracing. These
 * links are recorded per account in a form's ct tracker table and reached along sync routes. The
 * @BeforeAll writes three tenants' bills and pushes, each under its own context. It then calls
 * sync, which writes each route and tracker row into every account that takes part. Tests start as
 * ts and switch to tb or tr with as(...) to read from another account. The lks and tenants helpers
 * flatten links and row ids so tenant, account, form and sync model are checked in one string.
 */
package kd.bos.ctbotp;

import static kd.bos.ctbotp.Trace.call;
import static kd.bos.ctbotp.Trace.rows;
import static kd.bos.ctbotp.TestData.route;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.context.RequestContext;
import kd.bos.ctbotp.link.CtBillLinkService;
import kd.bos.ctbotp.link.CtBillTcQueryService;
import kd.bos.ctbotp.sync.CtSyncRouteService;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ctbotp.constants.SyncModelEnum;
import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.link.CtEntryLkDownQueryArgs;
import kd.bos.entity.ctbotp.link.CtEntryLkUpQueryArgs;
import kd.bos.entity.ctbotp.link.CtLkDownQueryArgs;
import kd.bos.entity.ctbotp.link.CtLkUpQueryArgs;
import kd.bos.entity.ctbotp.runtime.CtBFRow;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkDownNode;

/**
 * Buyer tb: invoice 1101 pushed to order 1201; order 1202. Seller ts: order 2101 -> delivery 2201 -> invoice 2301, and delivery
 * 2201 synced MIRROR to delivery 2202. Warehouse tr: order 2101 and delivery 3201 pushed to invoice 3301. Order 1201 is synced
 * to ts order 2101 and to tr delivery 3201, order 1202 to tr order 2101. Bill N has the entry row N1. Each tenant writes in its
 * own account; the sync's part is written in the source's and the target's.
 */
class CrossTenantTraceTest {
    /**
     * The account id is the tenant code with its first letter replaced by "a": "tb" gives "ab",
     * "ts" gives "as", "tr" gives "ar".
     */
    static void as(String tenant) {
        RequestContext.set(tenant, "a" + tenant.substring(1), 7L);
    }

    /**
     * Each bill gets one entry row whose id is the bill id times ten plus one, so bill 1201 has
     * row 12011. push and sync build row ids by the same rule.
     */
    static void bills(String form, long... billIds) {
        for (long billId : billIds) {
            TestData.saveBill(form, billId, billId * 10 + 1);
        }
    }

    static void push(String sForm, long sBillId, String tForm, long tBillId) {
        TestData.push(sForm, sBillId, tForm, tBillId, new long[] {sBillId * 10 + 1, tBillId * 10 + 1});
    }

    /** The route and the row in the target's ct tracker table, with each side's table ids, in both accounts. */
    static void sync(String sTenant, String sForm, long sBillId, String tTenant, String tForm, long tBillId, SyncModelEnum syncModel) {
        // Each side's bill and entry table ids are read under that side's own tenant before
        // anything is written.
        as(sTenant);
        Long[] s = {TestData.tableId(sForm, sForm), TestData.tableId(sForm, "billentry")};
        as(tTenant);
        Long[] t = {TestData.tableId(tForm, tForm), TestData.tableId(tForm, "billentry")};
        // The set drops the duplicate when source and target tenant are the same, as in the ts
        // mirror sync, so the route and row are written once there.
        for (String tenant : new HashSet<>(List.of(sTenant, tTenant))) {
            as(tenant);
            CtSyncRouteService.addSyncRoute(route(sTenant, sForm, tTenant, tForm));
            // The row goes into the ct tracker table of the target form. Its values are the source
            // tenant, account, form, table ids, bill and row, then the same for the target, then
            // the sync model value. The entry key is the literal 'billentry' on both sides.
            DB.execute(new DBRoute("scm"), "INSERT INTO " + EntityMetadataCache.getCtLinkSet(tForm).getCtTrackerTable()
                    + " VALUES (?, ?, ?, ?, ?, 'billentry', ?, ?, ?, ?, ?, ?, ?, 'billentry', ?, ?, ?)", new Object[] {sTenant,
                    "a" + sTenant.substring(1), sForm, s[0], sBillId, s[1], sBillId * 10 + 1, tTenant, "a" + tTenant.substring(1),
                    tForm, t[0], tBillId, t[1], tBillId * 10 + 1, syncModel.getValue()});
        }
    }

    @BeforeAll
    static void writeEachAccount() {
        // Every account records all three tenants in ctsy_tenant, so each route written below
        // points to a tenant known in every account.
        for (String tenant : List.of("tb", "ts", "tr")) {
            as(tenant);
            for (String known : List.of("tb", "ts", "tr")) {
                TestData.save("ctsy_tenant", "tenantid", known, "accountid", "a" + known.substring(1));
            }
        }
        as("tb");
        bills("invoice", 1101L);
        bills("order", 1201L, 1202L);
        push("invoice", 1101L, "order", 1201L);
        as("ts");
        bills("order", 2101L);
        bills("delivery", 2201L, 2202L);
        bills("invoice", 2301L);
        push("order", 2101L, "delivery", 2201L);
        push("delivery", 2201L, "invoice", 2301L);
        as("tr");
        // tr has its own order 2101, separate from ts's bill with the same id; the sync from tb's
        // order 1202 targets this one.
        bills("order", 2101L);
        bills("delivery", 3201L);
        bills("invoice", 3301L);
        push("order", 2101L, "invoice", 3301L);
        push("delivery", 3201L, "invoice", 3301L);
        // Order 1201 fans out to ts's order 2101 and tr's delivery 3201, order 1202 goes to tr's
        // order 2101, and the mirror sync stays inside ts.
        sync("tb", "order", 1201L, "ts", "order", 2101L, SyncModelEnum.NORMAL);
        sync("tb", "order", 1201L, "tr", "delivery", 3201L, SyncModelEnum.NORMAL);
        sync("tb", "order", 1202L, "tr", "order", 2101L, SyncModelEnum.NORMAL);
        sync("ts", "delivery", 2201L, "ts", "delivery", 2202L, SyncModelEnum.MIRROR);
    }

    @BeforeEach
    void setContext() {
        // ts is the default reading account; a test that switches with as(...) leaves the next
        // test starting from ts again.
        as("ts");
    }

    /**
     * A link prints each side as tenant/account/form/bill/sync model. The NORMAL sync of 1201 to
     * 2101 reads "tb/ab/order/1201/0>ts/as/order/2101/0".
     */
    private static List<String> lks(List<CtBillLk> lks) {
        return lks.stream().map(lk -> lk.getsTenantCode() + "/" + lk.getsAccountId() + "/" + lk.getsEntityKey() + "/" + lk.getSBillId()
                + "/" + lk.getsSyncModel() + ">" + lk.gettTenantCode() + "/" + lk.gettAccountId() + "/" + lk.gettEntityKey() + "/"
                + lk.getTBillId() + "/" + lk.gettSyncModel()).collect(Collectors.toList());
    }

    private static Set<String> tenants(List<CtBFRow> rows) {
        return rows.stream().map(r -> r.getSId().getTenantId() + "/" + r.getSId().getAccountId() + ">" + r.getId().getTenantId() + "/"
                + r.getId().getAccountId()).collect(Collectors.toSet());
    }

    /**
     * Up arguments name the target side the trace starts from. They are built as the entry
     * subclass so entryUp can cast them and add entry fields.
     */
    private static CtLkUpQueryArgs up(String tenant, String form, Long billId) {
        CtLkUpQueryArgs args = new CtEntryLkUpQueryArgs();
        args.settTenantCode(tenant);
        args.settAccountId("a" + tenant.substring(1));
        args.settEntityKey(form);
        args.settBillIds(List.of(billId));
        return args;
    }

    /**
     * Down arguments name the source side, again built as the entry subclass so they can be cast
     * later.
     */
    private static CtLkDownQueryArgs down(String tenant, String form, Long billId) {
        CtLkDownQueryArgs args = new CtEntryLkDownQueryArgs();
        args.setsTenantCode(tenant);
        args.setsAccountId("a" + tenant.substring(1));
        args.setsEntityKey(form);
        args.setsBillIds(List.of(billId));
        return args;
    }

    private static CtEntryLkUpQueryArgs entryUp(String form, Long billId, Long entryId) {
        CtEntryLkUpQueryArgs args = (CtEntryLkUpQueryArgs) up("ts", form, billId);
        args.settMainEntityKey(form);
        args.settEntryKey("billentry");
        args.settEntryIds(List.of(entryId));
        return args;
    }

    @Test
    void ctLinksComeFromTheCtTrackerTableOfTheAccountAlongRoutesToKnownTenants() {
        // From ts, the direct link above order 2101 is the sync from tb's order 1201. The source
        // table id is checked by reading it again as tb.
        List<CtBillLk> lks = CtBillLinkService.getCtDirtBillLkUp(up("ts", "order", 2101L));
        assertEquals(List.of("tb/ab/order/1201/0>ts/as/order/2101/0"), lks(lks));
        Long tTableId = TestData.tableId("order", "order");
        as("tb");
        assertEquals(List.of(TestData.tableId("order", "order"), tTableId), List.of(lks.get(0).getSTableId(), lks.get(0).getTTableId()));
        // As tb, the row query down from 1201 finds both synced rows, into ts (21011) and into tr
        // (32011). queryDownLkForCurrTenant and the up query for ts's order return nothing in tb's
        // account.
        assertEquals(Set.of("12011>21011", "12011>32011"), rows(CtBillTcQueryService.queryDownEntryBFRows("tb", "ab", "order", new Long[] {1201L})));
        assertEquals(List.of(), CtBillTcQueryService.queryDownLkForCurrTenant("tb", "ab", "order", new Long[] {1201L}));
        assertEquals(List.of(), CtBillTcQueryService.queryUpEntryBFRows("ts", "as", "order", new Long[] {2101L}));

        as("ts");
        // Back as ts, every down lookup from tb's 1201 returns only the link into ts, not the one
        // into tr.
        assertEquals(lks, CtBillLinkService.getCtDirtBillLkDown(down("tb", "order", 1201L)));
        assertEquals(lks, CtBillLinkService.getCtDirtLkForCurrTenant(down("tb", "order", 1201L)));
        assertEquals(Set.of("12011>21011"), rows(CtBillLinkService.getCtDirtLkRowForCurrTenant(down("tb", "order", 1201L))));
        assertEquals(Set.of("12011>21011"), rows(CtBillLinkService.getCtDirtRowBillLkUp(up("ts", "order", 2101L))));
        assertEquals(Set.of("12011>21011"), rows(CtBillTcQueryService.queryUpEntryBFRows("ts", "as", "order", new Long[] {2101L})));
        // tr's order 2101 is synced from order 1202: its row is in tr's account only
        assertEquals(List.of(), CtBillTcQueryService.queryDownLkForCurrTenant("tb", "ab", "order", new Long[] {1202L}));
    }

    @Test
    void aMirrorRowIsMirrorOnBothEnds() {
        // The mirror sync was written with MIRROR, so both ends show sync model 1.
        assertEquals(List.of("ts/as/delivery/2201/1>ts/as/delivery/2202/1"), lks(CtBillLinkService.getCtBillLks(List.of(2201L), "delivery")));
    }

    @Test
    void billChainsCrossTheTenantAndKeepEveryBranch() {
        CtBusinessFlowDataService service = new CtBusinessFlowDataService();
        // Tracing down from 1201 crosses into ts and follows ts's pushes, keeping both branches
        // out of delivery 2201: the push to invoice 2301 and the mirror sync to 2202.
        Set<String> down = Set.of("1201>2101", "2101>2201", "2201>2301", "2201>2202");
        assertEquals(down, rows(service.loadCtBillLinkDownRows("tb", "ab", "order", new Long[] {1201L}, false)));
        assertEquals(down, rows(service.loadCtBillLinkDownDirt("tb", "ab", "order", new Long[] {1201L}, false)));
        // Tracing up from invoice 2301 leaves out 2201>2202, which leads away from the invoice.
        assertEquals(Set.of("1201>2101", "2101>2201", "2201>2301"), rows(service.loadCtBillLinkUpRows("ts", "as", "invoice", new Long[] {2301L}, false)));
        assertEquals(Set.of("1201>2101"), rows(service.loadCtBillLinkUpDirt("ts", "as", "order", new Long[] {2101L})));
        assertEquals(Set.of("1201>2101"), rows(service.getTenantDirtBillLkDown("tb", "ab", "order", List.of(1201L))));

        // As tr, invoice 3301 has two pushed sources, each synced from a different tb order, so
        // both sync links appear.
        as("tr");
        assertEquals(Set.of("1201>3201", "1202>2101", "3201>3301", "2101>3301"),
                rows(service.loadCtBillLinkUpRows("tr", "ar", "invoice", new Long[] {3301L}, false)));
    }

    @ParameterizedTest
    @ValueSource(classes = {CtBusinessFlowDataService.class, CtBusinessFlowEntryDataService.class})
    void bothServicesFollowTheBillsAndTheCtLinksInTheAccount(Class<?> type) throws Exception {
        // The synced row keeps tb/ab as its source side, while ts's own pushes are ts/as on both
        // ends. Unlike loadCtBillLinkDownRows above, this down chain leaves out the mirror link
        // 2201>2202.
        Object service = type.getConstructor().newInstance();
        List<CtBFRow> up = call(service, "loadBillLinkUpRows", "ts", "as", "order", new Long[] {2101L}, false);
        assertEquals(Set.of("1201>2101"), rows(up));
        assertEquals(Set.of("tb/ab>ts/as"), tenants(up));
        assertEquals(Set.of("2101>2201"), rows(call(service, "loadBillLinkDownRows", "ts", "as", "order", new Long[] {2101L}, true)));
        List<CtBFRow> down = call(service, "loadBillLinkDownRows", "tb", "ab", "order", new Long[] {1201L}, false);
        assertEquals(Set.of("1201>2101", "2101>2201", "2201>2301"), rows(down));
        assertEquals(Set.of("tb/ab>ts/as", "ts/as>ts/as"), tenants(down));
        Map<Long, CtBFRowLinkDownNode> nodes = call(service, "loadBillLinkDownNodes", "tb", "ab", "order", new Long[] {1201L}, false);
        assertEquals(Set.of("1201[2101[2201[2301]]]"), Trace.downs(nodes.values()));
        // The child of 1201 carries tenant ts in its row id, so the tree crosses from tb into ts.
        assertEquals("ts", nodes.get(1201L).getTNodes().values().iterator().next().getRowId().getTenantId());
    }

    @Test
    void entryChainsCrossTheTenant() {
        CtBusinessFlowEntryDataService service = new CtBusinessFlowEntryDataService();
        // Entry chains use the N1 row ids. Up from 23011 runs through ts's rows back to tb's
        // 12011, and the dirt call stops at the sync row.
        assertEquals(Set.of("12011>21011", "21011>22011", "22011>23011"), rows(service.loadCtEntryLinkUpRows(entryUp("invoice", 2301L, 23011L))));
        assertEquals(Set.of("12011>21011"), rows(service.loadCtEntryLinkUpDirt(entryUp("order", 2101L, 21011L))));

        // The down arguments are cast to add the main form key, entry key and entry id. The entry
        // down chain includes the mirror row 22011>22021, while the tenant dirt lookup keeps only
        // the sync row into ts.
        CtEntryLkDownQueryArgs down = (CtEntryLkDownQueryArgs) down("tb", "order", 1201L);
        down.setsMainEntityKey("order");
        down.setsEntryKey("billentry");
        down.setsEntryIds(List.of(12011L));
        assertEquals(Set.of("12011>21011", "21011>22011", "22011>23011", "22011>22021"), rows(service.loadCtEntryLinkDownRows(down)));
        assertEquals(Set.of("12011>21011"), rows(service.getTenantDirtEntryLkDown(down)));
    }
}
