// Stand-in for the Kingdee platform: a SQL text with its parameters.
package kd.bos.db;

public class SqlObject {
    private final String sql;
    private final SqlParameter[] params;

    public SqlObject(String sql, SqlParameter[] params) {
        this.sql = sql;
        this.params = params;
    }

    public String getSql() {
        return sql;
    }

    public SqlParameter[] getParams() {
        return params;
    }
}
