// Stand-in for the Kingdee platform: opens transaction scopes.
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
