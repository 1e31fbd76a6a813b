// Stand-in for the Kingdee platform: saves changed data objects.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {
    public static void update(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            DataStore.save((MainEntityType) obj.getDataEntityType(), new Object[] {obj});
        }
    }
}
