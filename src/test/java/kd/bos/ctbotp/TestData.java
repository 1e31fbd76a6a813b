/*
 * Seeds the rows the services under test read. save fills a DynamicObject from alternating
 * property and value arguments and writes it. saveBill and push build on save, adding entry and
 * tracker rows by plain SQL on the form's route; push takes its tracker table ids from
 * CtConvertDataService. route builds SyncRoute values to compare with service results.
 */
package kd.bos.ctbotp;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.sync.SyncRoute;

/**
 * Writes the platform's data that the services read: rows of a form, by property.
 */
public final class TestData {
    private TestData() {
    }

    /**
     * Arguments pair up as name then value, e.g. (form, "id", 5L, "billno", "X"); an odd count
     * throws ArrayIndexOutOfBoundsException. Returns the key the object holds after saving, so a
     * caller that passes id gets that id back.
     */
    public static Long save(String form, Object... propertiesAndValues) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(form);
        DynamicObject obj = new DynamicObject(type);
        for (int i = 0; i < propertiesAndValues.length; i += 2) {
            obj.set((String) propertiesAndValues[i], propertiesAndValues[i + 1]);
        }
        BusinessDataWriter.save(type, new DynamicObject[] {obj});
        return (Long) obj.getPkValue();
    }

    public static Long tableId(String form, String entityKey) {
        return new CtConvertDataService().loadTableDefine(form, entityKey).getTableId();
    }

    /** Saves a bill with rows of its entry billentry. */
    public static void saveBill(String form, long billId, long... entryIds) {
        // The bill number is the form key and the id joined by a dash, e.g. br_order-5; each entry
        // row gets quantity 1.
        save(form, "id", billId, "billno", form + "-" + billId);
        MainEntityType type = EntityMetadataCache.getDataEntityType(form);
        EntityType entry = type.getAllEntities().get("billentry");
        for (long entryId : entryIds) {
            DB.execute(new DBRoute(type.getDBRouteKey()), "INSERT INTO " + entry.getAlias() + " (fentryid, fid, fqty) VALUES (?, ?, 1)",
                    new Object[] {entryId, billId});
        }
    }

    /** Records a push as the platform does: a bill tracker row, and a row in the target's tracker table per entry link {source row, target row}. */
    public static void push(String sForm, long sBillId, String tForm, long tBillId, long[]... entryLinks) {
        // The bill-level row uses the main entities' table ids, while each entry link, given as
        // {source entry id, target entry id}, uses both forms' billentry table ids.
        save("botp_billtracker", "stableid", tableId(sForm, sForm), "sbillid", sBillId, "ttableid", tableId(tForm, tForm), "tbillid", tBillId);
        String trackerTable = EntityMetadataCache.getLinkSet(tForm).getTrackerTable();
        for (long[] link : entryLinks) {
            DB.execute(new DBRoute(EntityMetadataCache.getDataEntityType(tForm).getDBRouteKey()), "INSERT INTO " + trackerTable
                    + " (FSBillId, FSTableId, FSId, FTBillId, FTTableId, FTId) VALUES (?, ?, ?, ?, ?, ?)", new Object[] {sBillId,
                    tableId(sForm, "billentry"), link[0], tBillId, tableId(tForm, "billentry"), link[1]});
        }
    }

    public static SyncRoute route(String sTenant, String sEntity, String tTenant, String tEntity) {
        SyncRoute route = new SyncRoute();
        route.setStenantCode(sTenant);
        // The account id is the tenant code with its first character replaced by a, e.g. t2 gives
        // a2; an empty tenant code throws.
        route.setsAccountId("a" + sTenant.substring(1));
        route.setsEntityKey(sEntity);
        route.setTtenantCode(tTenant);
        route.settAccountId("a" + tTenant.substring(1));
        route.settEntityKey(tEntity);
        return route;
    }
}
