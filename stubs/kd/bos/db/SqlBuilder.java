// Stand-in for the Kingdee platform: builds a SQL text and its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        Collections.addAll(params, values);
        return this;
    }

    public SqlBuilder appendIn(String field, Object[] values) {
        if (values.length == 0) {
            return append(" 1 = 0 ");
        }
        return append(" " + field + " IN (" + String.join(",", Collections.nCopies(values.length, "?")) + ") ", values);
    }

    String getSql() {
        return sql.toString();
    }

    Object[] getParams() {
        return params.toArray();
    }
}
