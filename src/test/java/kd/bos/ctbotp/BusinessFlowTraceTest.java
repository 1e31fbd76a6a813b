/*
 * Checks that the bill-level and entry-level business flow data services give the same answers
 * over one fixed set of pushes. The bills and row links are written once in @BeforeAll. Each
 * parameterized test builds one service of the given class and calls its methods by name through
 * Trace.call, so both classes run against the same expectations. Results are flattened by the
 * Trace helpers into "source>target" strings or nested "id[children]" trees. These are compared as
 * sets, so the assertions do not depend on the order the service returns.
 */
package kd.bos.ctbotp;

import static kd.bos.ctbotp.Trace.byBill;
import static kd.bos.ctbotp.Trace.call;
import static kd.bos.ctbotp.Trace.downs;
import static kd.bos.ctbotp.Trace.option;
import static kd.bos.ctbotp.Trace.rows;
import static kd.bos.ctbotp.Trace.ups;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.context.RequestContext;
import kd.bos.entity.ctbotp.runtime.CtBFRow;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkDownNode;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;

/**
 * In one account: order 101 (rows 1011, 1012) pushed to delivery 201 (1011 -> 2011, 1012 -> 2012),
 * delivery 201 pushed to invoice 301 (2011 -> 3011); order 102 pushed to delivery 202, and delivery 202 to order 103; both services.
 */
class BusinessFlowTraceTest {
    /**
     * These option names go through Trace.option. With DIRT the expected results keep only the
     * direct links of the starting bill or row. With BILL the trees are built from bill ids
     * instead of entry ids.
     */
    private static final String DIRT = "botp_track_only_dirt_link";
    private static final String BILL = "botp_track_only_bill_link";
    /**
     * Single-bill arrays for the bill-id parameters of the service methods.
     */
    private static final Long[] ORDER = {101L};
    private static final Long[] DELIVERY = {201L};
    private static final Long[] INVOICE = {301L};

    @BeforeAll
    static void push() {
        // The bills and links are written under tenant t1, account a1. The same context is set
        // again before each test, so every call reads from the account written here.
        RequestContext.set("t1", "a1", 7L);
        TestData.saveBill("order", 101L, 1011L, 1012L);
        TestData.saveBill("delivery", 201L, 2011L, 2012L);
        TestData.saveBill("invoice", 301L, 3011L);
        // Each long pair is a source entry id followed by a target entry id. Order 101 links both
        // of its rows. Delivery 201 passes on only row 2011, so row 2012 has nothing below it.
        TestData.push("order", 101L, "delivery", 201L, new long[] {1011L, 2011L}, new long[] {1012L, 2012L});
        TestData.push("delivery", 201L, "invoice", 301L, new long[] {2011L, 3011L});
        TestData.saveBill("order", 102L, 1021L);
        TestData.saveBill("delivery", 202L, 2021L);
        TestData.saveBill("order", 103L, 1031L);
        // Order 102 goes to delivery 202 and then back to the order form as 103. This chain makes
        // both neighbours of delivery 202 share the "order" key.
        TestData.push("order", 102L, "delivery", 202L, new long[] {1021L, 2021L});
        TestData.push("delivery", 202L, "order", 103L, new long[] {2021L, 1031L});
    }

    @BeforeEach
    void setContext() {
        RequestContext.set("t1", "a1", 7L);
    }

    @ParameterizedTest
    @ValueSource(classes = {CtBusinessFlowDataService.class, CtBusinessFlowEntryDataService.class})
    void findsLinkedBills(Class<?> type) throws Exception {
        Object service = type.getConstructor().newInstance();
        // Source and target lookups follow the whole chain, grouped by form key. From invoice 301
        // they go back through delivery 201 to order 101, and from order 101 forward to 201 and
        // 301.
        assertEquals(Map.of("delivery", Set.of(201L), "order", Set.of(101L)), call(service, "findSourceBills", "invoice", INVOICE));
        assertEquals(Map.of("delivery", Set.of(201L), "invoice", Set.of(301L)), call(service, "findTargetBills", "order", ORDER));
        // findLinkBills merges both directions. For delivery 202 the upstream 102 and the
        // downstream 103 fall under the same "order" key, so their ids end up in one set.
        assertEquals(Map.of("order", Set.of(101L), "invoice", Set.of(301L)), call(service, "findLinkBills", "delivery", DELIVERY));
        assertEquals(Map.of("order", Set.of(102L, 103L)), call(service, "findLinkBills", "delivery", new Long[] {202L}));
        // The dirt lookups return only direct links: order 101 reaches delivery 201 but not
        // invoice 301. Delivery 201 looks back to its two source rows only.
        assertEquals(Map.of(101L, Set.of("101>201")), byBill(call(service, "findDirtTargetBills", "order", ORDER)));
        assertEquals(Map.of(201L, Set.of("1011>2011", "1012>2012")), byBill(call(service, "findDirtSourceBills", "delivery", DELIVERY)));

        // isPush is true only where a downstream link exists. Order 101 and its row 1011 were
        // pushed; invoice 301 and row 2012 were not. The overloads without a bill id find the row
        // by entry id alone.
        assertTrue((Boolean) call(service, "isPush", "order", 101L));
        assertFalse((Boolean) call(service, "isPush", "invoice", 301L));
        assertTrue((Boolean) call(service, "isPush", "order", "billentry", 101L, 1011L));
        assertFalse((Boolean) call(service, "isPush", "delivery", "billentry", 201L, 2012L));
        assertTrue((Boolean) call(service, "isPush", "order", "billentry", 1011L));
        assertFalse((Boolean) call(service, "isPush", "delivery", "billentry", 2012L));
    }

    @ParameterizedTest
    @ValueSource(classes = {CtBusinessFlowDataService.class, CtBusinessFlowEntryDataService.class})
    void tracesRows(Class<?> type) throws Exception {
        Object service = type.getConstructor().newInstance();
        Set<String> all = Set.of("1011>2011", "1012>2012", "2011>3011");
        // Without entry ids the search works per bill. Going up from invoice 301 also returns
        // 1012>2012, because that link belongs to delivery 201 even though it does not lead to row
        // 3011. With DIRT only the first level is kept.
        assertEquals(all, rows(call(service, "loadTargetRowIds", "order", ORDER, null)));
        assertEquals(Set.of("1011>2011", "1012>2012"), rows(call(service, "loadTargetRowIds", "order", ORDER, option(DIRT))));
        assertEquals(all, rows(call(service, "loadSourceRowIds", "invoice", INVOICE, null)));
        assertEquals(Set.of("2011>3011"), rows(call(service, "loadSourceRowIds", "invoice", INVOICE, option(DIRT))));

        // With entry ids the search follows rows only. From 1011 it reaches 2011 and 3011 but not
        // 1012>2012, and from 1012 with DIRT only the direct link remains.
        assertEquals(Set.of("1011>2011", "2011>3011"),
                rows(call(service, "loadTargetRowIds", "order", "billentry", ORDER, new Long[] {1011L}, null)));
        assertEquals(Set.of("1012>2012"),
                rows(call(service, "loadTargetRowIds", "order", "billentry", ORDER, new Long[] {1012L}, option(DIRT))));
        assertEquals(Set.of("1011>2011", "2011>3011"),
                rows(call(service, "loadSourceRowIds", "invoice", "billentry", INVOICE, new Long[] {3011L}, null)));
        // The overload taking only entry ids gives the same chain as also naming bill 101.
        assertEquals(Set.of("1011>2011", "2011>3011"), rows(call(service, "loadTargetRowIds", "order", "billentry", new Long[] {1011L})));

        // These calls return bill-to-bill pairs. Here, true stops at the first level (101>201
        // only), while false follows the whole chain from invoice 301 back to order 101.
        assertEquals(Set.of("201>301", "101>201"), rows(call(service, "loadBillLinkUp", "t1", "a1", "invoice", INVOICE, false)));
        assertEquals(Set.of("101>201"), rows(call(service, "loadBillLinkDown", "t1", "a1", "order", ORDER, true)));
    }

    @ParameterizedTest
    @ValueSource(classes = {CtBusinessFlowDataService.class, CtBusinessFlowEntryDataService.class})
    void buildsLinkTrees(Class<?> type) throws Exception {
        Object service = type.getConstructor().newInstance();
        // Row 1012 has no row below 2012, so its branch ends there, while 1011 continues to 3011.
        assertEquals(Set.of("1011[2011[3011]]", "1012[2012]"), downs(call(service, "loadLinkDownNodes", "order", ORDER, null)));
        assertEquals(Set.of("1011[2011]"),
                downs(call(service, "loadLinkDownNodes", "order", "billentry", ORDER, new Long[] {1011L}, option(DIRT))));
        // The dirt tree keeps only the first level below the given row.
        assertEquals(Set.of("1012[2012]"), downs(call(service, "loadDirtLinkDownNodes", "order", "billentry", new Long[] {1012L})));
        assertEquals(Set.of("101[201[301]]"), downs(call(service, "loadLinkDownNodes", "order", ORDER, option(BILL))));

        // Up trees read from the given row back toward its sources. With DIRT only 2011 stays
        // under 3011. The botp_track_search_entry option on the entry call gives the same full
        // chain as passing no option.
        assertEquals(Set.of("3011[2011[1011]]"), ups(call(service, "loadLinkUpNodes", "invoice", INVOICE, null)));
        assertEquals(Set.of("3011[2011]"), ups(call(service, "loadLinkUpNodes", "invoice", INVOICE, option(DIRT))));
        assertEquals(Set.of("3011[2011[1011]]"),
                ups(call(service, "loadLinkUpNodes", "invoice", "billentry", INVOICE, new Long[] {3011L}, option("botp_track_search_entry"))));
        assertEquals(Set.of("2012[1012]"), ups(call(service, "loadDirtLinkUpNodes", "delivery", "billentry", new Long[] {2012L})));
        assertEquals(Set.of("301[201[101]]"), ups(call(service, "loadLinkUpNodes", "invoice", INVOICE, option(BILL))));

        // The bill-node maps are keyed by the starting bill id. true again stops at the first
        // level (301[201]), and false gives the full chain (101[201[301]]).
        Map<Long, CtBFRowLinkUpNode> up = call(service, "loadBillLinkUpNodes", "t1", "a1", "invoice", INVOICE, true);
        assertEquals(Set.of("301[201]"), ups(up.values()));
        Map<Long, CtBFRowLinkDownNode> down = call(service, "loadBillLinkDownNodes", "t1", "a1", "order", ORDER, false);
        assertEquals(Set.of("101[201[301]]"), downs(down.values()));
    }

    /**
     * Only the entry service is given here; loadLinkRowUpNodes is tested on that class alone.
     */
    @ParameterizedTest
    @ValueSource(classes = {CtBusinessFlowEntryDataService.class})
    void loadLinkRowUpNodesFillsEntityKeys(Class<?> type) throws Exception {
        List<CtBFRow> rows = call(type.getConstructor().newInstance(), "loadLinkRowUpNodes", "invoice", "billentry", INVOICE,
                new Long[] {3011L}, null);
        assertEquals(Set.of("1011>2011", "2011>3011"), rows(rows));
        // The row whose target entry is 3011 is the link 2011>3011. Both of its ids must carry the
        // main form key as well as the entry key.
        CtBFRow last = rows.stream().filter(r -> r.getId().getEntryId() == 3011L).findFirst().get();
        assertEquals(List.of("delivery", "billentry", "invoice", "billentry"), List.of(last.getSId().getMainEntityKey(),
                last.getSId().getEntityKey(), last.getId().getMainEntityKey(), last.getId().getEntityKey()));
    }
}
