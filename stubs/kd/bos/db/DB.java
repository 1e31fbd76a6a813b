// Stand-in for the Kingdee platform: runs SQL on the route's H2 in-memory database of the context's account, in the thread's transaction if one is open.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TXHandle;

public class DB {
    private static final Set<String> READY = ConcurrentHashMap.newKeySet();
    private static final String IF_NOT_EXISTS = "IF NOT EXISTS (";

    /** Opens a connection to a database named by database(routeKey), with the KSQL catalog views. */
    public static synchronized Connection open(String database) throws SQLException {
        Connection con = DriverManager.getConnection("jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1");
        if (READY.add(database)) {
            try (var st = con.createStatement()) {
                st.execute("CREATE VIEW IF NOT EXISTS KSQL_USERTABLES AS SELECT CAST(TABLE_NAME AS VARCHAR_IGNORECASE) KSQL_TABNAME"
                        + " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_TYPE = 'BASE TABLE'");
                st.execute("CREATE VIEW IF NOT EXISTS KSQL_INDEXES AS SELECT CAST(INDEX_NAME AS VARCHAR_IGNORECASE) KSQL_INDNAME,"
                        + " CAST(TABLE_NAME AS VARCHAR_IGNORECASE) KSQL_TABNAME FROM INFORMATION_SCHEMA.INDEXES WHERE TABLE_SCHEMA = 'PUBLIC'");
            }
        }
        return con;
    }

    /** Each account has its own databases: the route's database in the request context's tenant and account. */
    private static String database(String routeKey) {
        RequestContext context = RequestContext.get();
        return context.getTenantId() + "_" + context.getAccountId() + "_" + routeKey;
    }

    private interface Work<T> {
        T run(Connection con) throws SQLException;
    }

    private static <T> T run(DBRoute route, Work<T> work) {
        try {
            String database = database(route.getRouteKey());
            TXHandle tx = TXHandle.current();
            if (tx != null) {
                return work.run(tx.connection(database));
            }
            try (Connection con = open(database)) {
                return work.run(con);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
            ps.setObject(i + 1, value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
        }
        return ps;
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(route, con -> {
            try (PreparedStatement ps = prepare(con, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSql(), sql.getParams());
    }

    /** Runs a statement; "IF NOT EXISTS (query) statement" runs the statement only when the query has no row. */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        String text = sql.trim();
        if (text.toUpperCase(Locale.ROOT).startsWith(IF_NOT_EXISTS)) {
            int depth = 0;
            int end = IF_NOT_EXISTS.length() - 1;
            do {
                char c = text.charAt(end++);
                depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            } while (depth > 0);
            if (query(route, text.substring(IF_NOT_EXISTS.length(), end - 1), null, ResultSet::next)) {
                return false;
            }
            text = text.substring(end);
        }
        String statement = text;
        return run(route, con -> {
            try (PreparedStatement ps = prepare(con, statement, params)) {
                ps.executeUpdate();
                return true;
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(route, con -> {
            int[] counts = new int[paramsList.size()];
            for (int i = 0; i < counts.length; i++) {
                try (PreparedStatement ps = prepare(con, sql, paramsList.get(i))) {
                    counts[i] = ps.executeUpdate();
                }
            }
            return counts;
        });
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return query(route, "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = ?", new Object[] {tableName}, ResultSet::next);
    }

    public static List<String> getColumnNames(DBRoute route, String tableName) {
        return query(route, "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC' AND UPPER(TABLE_NAME) = UPPER(?)",
                new Object[] {tableName}, rs -> {
                    List<String> names = new ArrayList<>();
                    while (rs.next()) {
                        names.add(rs.getString(1).toLowerCase(Locale.ROOT));
                    }
                    return names;
                });
    }
}
