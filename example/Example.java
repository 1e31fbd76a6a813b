// Example: pushes order 1001 (row 10011) to delivery 2001 (row 20011) as the platform records it, then traces it.
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.ctbotp.CtBusinessFlowDataService;
import kd.bos.ctbotp.CtConvertDataService;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkDownNode;

public class Example {
    /**
     * Shared instance used by tableId. Because loadTableDefine saves a new botp_tabledefine record
     * when a pair is missing, calling tableId can write data.
     */
    private static final CtConvertDataService TABLES = new CtConvertDataService();

    /**
     * The varargs are read as property/value pairs: element i is the property name and element i+1
     * its value. An odd count makes i+1 run past the array and throws
     * ArrayIndexOutOfBoundsException. Each call saves one object.
     */
    private static void save(String form, Object... propertiesAndValues) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(form);
        DynamicObject obj = new DynamicObject(type);
        for (int i = 0; i < propertiesAndValues.length; i += 2) {
            obj.set((String) propertiesAndValues[i], propertiesAndValues[i + 1]);
        }
        BusinessDataWriter.save(type, new DynamicObject[] {obj});
    }

    private static void sql(String sql, Object... params) {
        // Every raw statement here runs on the route named "demo".
        DB.execute(new DBRoute("demo"), sql, params);
    }

    private static Long tableId(String form, String entityKey) {
        return TABLES.loadTableDefine(form, entityKey).getTableId();
    }

    public static void main(String[] args) {
        // The context is set first, so it precedes every save and query below.
        RequestContext.set("demo_tenant", "demo_account", 1L);
        save("demo_order", "id", 1001L, "billno", "SO-1001");
        save("demo_delivery", "id", 2001L, "billno", "DO-2001");
        sql("INSERT INTO t_demo_order_entry (fentryid, fid) VALUES (?, ?)", 10011L, 1001L);
        sql("INSERT INTO t_demo_delivery_entry (fentryid, fid) VALUES (?, ?)", 20011L, 2001L);
        // Bill-level link from bill 1001 to bill 2001. Each table id comes from the main entity,
        // passed as both form number and entity key.
        save("botp_billtracker", "stableid", tableId("demo_order", "demo_order"), "sbillid", 1001L,
                "ttableid", tableId("demo_delivery", "demo_delivery"), "tbillid", 2001L);
        // Row-level link: source entry 10011 in the order's billentry table maps to target entry
        // 20011 in the delivery's billentry table, each row stored with its bill id.
        sql("INSERT INTO t_demo_delivery_tc (FSBillId, FSTableId, FSId, FTBillId, FTTableId, FTId) VALUES (?, ?, ?, ?, ?, ?)",
                1001L, tableId("demo_order", "billentry"), 10011L, 2001L, tableId("demo_delivery", "billentry"), 20011L);

        CtBusinessFlowDataService service = new CtBusinessFlowDataService();
        System.out.println("findTargetBills(demo_order, [1001]) = " + service.findTargetBills("demo_order", new Long[] {1001L}));
        // The third argument is passed as null. Each returned node is printed with the entry ids
        // of its target nodes.
        List<CtBFRowLinkDownNode> nodes = service.loadLinkDownNodes("demo_order", new Long[] {1001L}, null);
        for (CtBFRowLinkDownNode node : nodes) {
            System.out.println("loadLinkDownNodes: order row " + node.getRowId().getEntryId() + " -> delivery rows "
                    + node.getTNodes().keySet().stream().map(id -> id.getEntryId()).toList());
        }
    }
}
