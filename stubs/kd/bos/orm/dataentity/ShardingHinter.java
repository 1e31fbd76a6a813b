// Stand-in for the Kingdee platform: no table is sharded here.
package kd.bos.orm.dataentity;

import kd.bos.entity.MainEntityType;
import kd.bos.xdb.hint.ShardingHintContext;

public class ShardingHinter {
    public static boolean isSharding(String tableName) {
        return false;
    }

    public static ShardingHintContext tryHint(MainEntityType type, Object[] pks) {
        return null;
    }
}
