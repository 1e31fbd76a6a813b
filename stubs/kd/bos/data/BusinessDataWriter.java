// Stand-in for the Kingdee platform: saves a form's data.
package kd.bos.data;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;

public class BusinessDataWriter {
    public static void save(MainEntityType type, Object[] objs) {
        DataStore.save(type, objs);
    }

    public static void save(MainEntityType type, Object[] objs, OperateOption option) {
        DataStore.save(type, objs);
    }
}
