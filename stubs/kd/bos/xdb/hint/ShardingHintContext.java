// Stand-in for the Kingdee platform: a sharding hint; no table is sharded here.
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {
    public void set() {
    }

    public void close() {
    }
}
