/*
 * Tests the tree builder on rows built in memory, with no service call. Each CtBFRow pairs a
 * source and a target row id, and the builder joins rows that share an id into down or up trees
 * rooted at the given ids. The second test checks which ends keep the MIRROR flag in bill trees
 * that cross from t2 into t1.
 */
package kd.bos.ctbotp;

import static kd.bos.ctbotp.Trace.down;
import static kd.bos.ctbotp.Trace.downs;
import static kd.bos.ctbotp.Trace.up;
import static kd.bos.ctbotp.Trace.ups;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.ctbotp.constants.SyncModelEnum;
import kd.bos.entity.ctbotp.runtime.CtBFRow;
import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;

class CtLinkTreeBuilderTest {
    private final CtLinkTreeBuilder builder = new CtLinkTreeBuilder();

    @BeforeEach
    void setContext() {
        RequestContext.set("t1", "a1", 7L);
    }

    /**
     * Table ids come from TestData for the form and the entry key. Passing the form itself as
     * entry key, with the entry id equal to the bill id, gives a bill-level id.
     */
    private static CtBFRowId id(String tenant, String form, long billId, String entryKey, long entryId) {
        CtBFRowId id = new CtBFRowId(tenant, "a" + tenant.substring(1), TestData.tableId(form, form), billId,
                TestData.tableId(form, entryKey), entryId);
        id.setMainEntityKey(form);
        return id;
    }

    private static CtBFRow row(CtBFRowId sId, CtBFRowId id) {
        CtBFRow row = new CtBFRow();
        row.setSId(sId);
        row.setId(id);
        return row;
    }

    @Test
    void buildsRowTrees() {
        CtBFRow first = row(id("t1", "order", 101L, "billentry", 1011L), id("t1", "delivery", 201L, "billentry", 2011L));
        CtBFRow second = row(id("t1", "delivery", 201L, "billentry", 2011L), id("t1", "invoice", 301L, "billentry", 3011L));
        List<CtBFRow> rows = List.of(first, second);

        // From row 1011 the down tree covers the full chain, and from 2011 only the part below it.
        // The up tree from 3011 is the same whether the rows come as one list or as two lists. The
        // dirt build keeps one level.
        assertEquals(Set.of("1011[2011[3011]]"), downs(builder.buildLinkDownNodes("t1", "a1", "order", "billentry", new Long[] {1011L}, rows)));
        assertEquals(Set.of("2011[3011]"), downs(builder.buildLinkDownNodes("delivery", "billentry", new Long[] {2011L}, rows)));
        assertEquals(Set.of("3011[2011[1011]]"), ups(builder.buildLinkUpNodes("t1", "a1", rows, TestData.tableId("invoice", "billentry"), new Long[] {3011L})));
        assertEquals(Set.of("3011[2011[1011]]"), ups(builder.buildLinkUpNodes(List.of(first), List.of(second))));
        assertEquals(Set.of("3011[2011]"), ups(builder.buildDirtLinkUpNodes(List.of(second))));
    }

    @Test
    void billTreesMarkTheMirrorEndOutsideTheContext() {
        CtBFRowId order = id("t2", "order", 501L, "order", 501L);
        CtBFRowId delivery = id("t1", "delivery", 601L, "delivery", 601L);
        // Both ends of the t2-to-t1 link are flagged MIRROR.
        order.setSyncModel(SyncModelEnum.MIRROR.getValue());
        delivery.setSyncModel(SyncModelEnum.MIRROR.getValue());
        List<CtBFRow> rows = List.of(row(order, delivery), row(id("t1", "delivery", 601L, "delivery", 601L), id("t1", "invoice", 701L, "invoice", 701L)));

        // Built in context t1/a1, the delivery node in t1 reads NORMAL, while its t2 source keeps
        // MIRROR. Only the end outside the context stays marked, and the down tree from t2's order
        // 501 still reaches invoice 701.
        CtBFRowLinkUpNode node = builder.buildBillLinkUpNodes("t1", "a1", "invoice", new Long[] {701L}, rows).get(701L);
        assertEquals("701[601[501]]", up(node));
        CtBFRowLinkUpNode deliveryNode = node.getSNodes().values().iterator().next();
        assertEquals(SyncModelEnum.NORMAL.getValue(), deliveryNode.getRowId().getSyncModel());
        assertEquals(SyncModelEnum.MIRROR.getValue(), deliveryNode.getSNodes().values().iterator().next().getRowId().getSyncModel());

        assertEquals("501[601[701]]", down(builder.buildBillLinkDownNodes("t2", "a2", "order", new Long[] {501L}, rows).get(501L)));
    }
}
