// Stand-in for the Kingdee platform: a SQL parameter.
package kd.bos.dataentity;

public class SqlParameter extends kd.bos.db.SqlParameter {
    public SqlParameter(String name, int dbType, Object value) {
        super(name, dbType, value);
    }
}
