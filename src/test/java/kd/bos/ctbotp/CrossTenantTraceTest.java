package kd.bos.ctbotp;

import static kd.bos.ctbotp.Trace.call;
import static kd.bos.ctbotp.Trace.rows;
import static kd.bos.ctbotp.TestData.route;
import static org.junit.jupiter.api.Assertions.assertEquals;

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
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkDownNode;

/**
 * Order 501 (row 5011) of t2/a2 synced to delivery 601 (row 6011) of t1/a1, pushed in t1 to invoice 701 (6011 -> 7011).
 */
class CrossTenantTraceTest {
    static void ctLink(String sTenant, String sForm, long sBillId, long sId, String tTenant, String tForm, long tBillId, long tId,
            SyncModelEnum syncModel) {
        DB.execute(new DBRoute("scm"), "INSERT INTO " + EntityMetadataCache.getCtLinkSet(tForm).getCtTrackerTable()
                + " VALUES (?, ?, ?, ?, ?, 'billentry', ?, ?, ?, ?, ?, ?, ?, 'billentry', ?, ?, ?)", new Object[] {
                sTenant, "a" + sTenant.substring(1), sForm, TestData.tableId(sForm, sForm), sBillId, TestData.tableId(sForm, "billentry"),
                sId, tTenant, "a" + tTenant.substring(1), tForm, TestData.tableId(tForm, tForm), tBillId,
                TestData.tableId(tForm, "billentry"), tId, syncModel.getValue()});
    }

    @BeforeAll
    static void sync() {
        RequestContext.set("t1", "a1", 7L);
        TestData.save("ctsy_tenant", "tenantid", "t1", "accountid", "a1");
        TestData.save("ctsy_tenant", "tenantid", "t2", "accountid", "a2");
        CtSyncRouteService.addSyncRoute(route("t2", "order", "t1", "delivery"));
        CtSyncRouteService.addSyncRoute(route("t2", "order", "t7", "invoice"));
        CtSyncRouteService.addSyncRoute(route("t1", "order", "t1", "delivery"));
        TestData.saveBill("order", 501L, 5011L);
        TestData.saveBill("delivery", 601L, 6011L);
        TestData.saveBill("invoice", 701L, 7011L);
        ctLink("t2", "order", 501L, 5011L, "t1", "delivery", 601L, 6011L, SyncModelEnum.NORMAL);
        ctLink("t2", "order", 501L, 5012L, "t7", "invoice", 901L, 9011L, SyncModelEnum.NORMAL);
        ctLink("t2", "order", 503L, 5031L, "t3", "delivery", 601L, 6031L, SyncModelEnum.NORMAL);
        ctLink("t1", "order", 502L, 5021L, "t1", "delivery", 602L, 6021L, SyncModelEnum.MIRROR);
        TestData.push("delivery", 601L, "invoice", 701L, new long[] {6011L, 7011L});
    }

    @BeforeEach
    void setContext() {
        RequestContext.set("t1", "a1", 7L);
    }

    private static List<String> lks(List<CtBillLk> lks) {
        return lks.stream().map(lk -> lk.getsTenantCode() + "/" + lk.getsAccountId() + "/" + lk.getsEntityKey() + "/" + lk.getSBillId()
                + "/" + lk.getsSyncModel() + ">" + lk.gettTenantCode() + "/" + lk.gettAccountId() + "/" + lk.gettEntityKey() + "/"
                + lk.getTBillId() + "/" + lk.gettSyncModel()).collect(Collectors.toList());
    }

    private static CtLkUpQueryArgs up(String tenant, String form, Long billId) {
        CtLkUpQueryArgs args = new CtEntryLkUpQueryArgs();
        args.settTenantCode(tenant);
        args.settAccountId("a" + tenant.substring(1));
        args.settEntityKey(form);
        args.settBillIds(List.of(billId));
        return args;
    }

    private static CtLkDownQueryArgs down(String tenant, String form, Long billId) {
        CtLkDownQueryArgs args = new CtEntryLkDownQueryArgs();
        args.setsTenantCode(tenant);
        args.setsAccountId("a" + tenant.substring(1));
        args.setsEntityKey(form);
        args.setsBillIds(List.of(billId));
        return args;
    }

    private static CtEntryLkUpQueryArgs entryUp(String form, Long billId, Long entryId) {
        CtEntryLkUpQueryArgs args = (CtEntryLkUpQueryArgs) up("t1", form, billId);
        args.settMainEntityKey(form);
        args.settEntryKey("billentry");
        args.settEntryIds(List.of(entryId));
        return args;
    }

    @Test
    void ctLinksComeFromTheTargetsCtTrackerTableAlongRoutesToKnownTenants() {
        List<CtBillLk> lks = CtBillLinkService.getCtDirtBillLkUp(up("t1", "delivery", 601L));
        assertEquals(List.of("t2/a2/order/501/0>t1/a1/delivery/601/0"), lks(lks));
        assertEquals(List.of(TestData.tableId("order", "order"), TestData.tableId("delivery", "delivery")),
                List.of(lks.get(0).getSTableId(), lks.get(0).getTTableId()));
        assertEquals(lks, CtBillLinkService.getCtDirtBillLkDown(down("t2", "order", 501L)));
        assertEquals(lks, CtBillLinkService.getCtDirtLkForCurrTenant(down("t2", "order", 501L)));
        assertEquals(Set.of("5011>6011"), rows(CtBillLinkService.getCtDirtLkRowForCurrTenant(down("t2", "order", 501L))));
        assertEquals(Set.of("5011>6011"), rows(CtBillLinkService.getCtDirtRowBillLkUp(up("t1", "delivery", 601L))));
        assertEquals(Set.of("5011>6011"), rows(CtBillTcQueryService.queryDownEntryBFRows("t2", "a2", "order", new Long[] {501L})));
        assertEquals(Set.of("5011>6011"), rows(CtBillTcQueryService.queryUpEntryBFRows("t1", "a1", "delivery", new Long[] {601L})));

        RequestContext.set("t2", "a2", 7L);
        assertEquals(List.of(), CtBillTcQueryService.queryDownLkForCurrTenant("t2", "a2", "order", new Long[] {501L}));
        assertEquals(List.of(), CtBillTcQueryService.queryUpEntryBFRows("t1", "a1", "delivery", new Long[] {601L}));
    }

    @Test
    void aMirrorRowIsMirrorOnBothEnds() {
        assertEquals(List.of("t1/a1/order/502/1>t1/a1/delivery/602/1"), lks(CtBillLinkService.getCtBillLks(List.of(502L), "order")));
    }

    @Test
    void billChainsCrossTheTenant() {
        CtBusinessFlowDataService service = new CtBusinessFlowDataService();
        Set<String> chain = Set.of("501>601", "601>701");
        assertEquals(chain, rows(service.loadCtBillLinkUpRows("t1", "a1", "invoice", new Long[] {701L}, false)));
        assertEquals(chain, rows(service.loadCtBillLinkDownRows("t2", "a2", "order", new Long[] {501L}, false)));
        assertEquals(Set.of("501>601"), rows(service.loadCtBillLinkUpDirt("t1", "a1", "delivery", new Long[] {601L})));
        assertEquals(chain, rows(service.loadCtBillLinkDownDirt("t2", "a2", "order", new Long[] {501L}, true)));
        assertEquals(Set.of("501>601"), rows(service.getTenantDirtBillLkDown("t2", "a2", "order", List.of(501L))));
    }

    @ParameterizedTest
    @ValueSource(classes = {CtBusinessFlowDataService.class, CtBusinessFlowEntryDataService.class})
    void bothServicesTakeTheCtLinkAsOneStep(Class<?> type) throws Exception {
        Object service = type.getConstructor().newInstance();
        assertEquals(Set.of("601>701"), rows(call(service, "loadBillLinkUpRows", "t1", "a1", "invoice", new Long[] {701L}, false)));
        assertEquals(Set.of("501>601"), rows(call(service, "loadBillLinkUpRows", "t1", "a1", "delivery", new Long[] {601L}, false)));
        assertEquals(Set.of("501>601"), rows(call(service, "loadBillLinkDownRows", "t2", "a2", "order", new Long[] {501L}, false)));
        Map<Long, CtBFRowLinkDownNode> nodes = call(service, "loadBillLinkDownNodes", "t2", "a2", "order", new Long[] {501L}, false);
        assertEquals(Set.of("501[601]"), Trace.downs(nodes.values()));
    }

    @Test
    void entryChainsCrossTheTenant() {
        CtBusinessFlowEntryDataService service = new CtBusinessFlowEntryDataService();
        Set<String> chain = Set.of("5011>6011", "6011>7011");
        assertEquals(chain, rows(service.loadCtEntryLinkUpRows(entryUp("invoice", 701L, 7011L))));
        assertEquals(Set.of("5011>6011"), rows(service.loadCtEntryLinkUpDirt(entryUp("delivery", 601L, 6011L))));

        CtEntryLkDownQueryArgs down = (CtEntryLkDownQueryArgs) down("t2", "order", 501L);
        down.setsMainEntityKey("order");
        down.setsEntryKey("billentry");
        down.setsEntryIds(List.of(5011L));
        assertEquals(chain, rows(service.loadCtEntryLinkDownRows(down)));
        assertEquals(Set.of("5011>6011"), rows(service.getTenantDirtEntryLkDown(down)));
    }
}
