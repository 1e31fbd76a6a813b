// Stand-in for the Kingdee platform: a transaction scope on this thread, one connection per database; close commits or rolls back.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {
    private static final ThreadLocal<Deque<TXHandle>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    private final Map<String, Connection> connections = new HashMap<>();
    private boolean rollback;

    TXHandle() {
        SCOPES.get().push(this);
    }

    public static TXHandle current() {
        return SCOPES.get().peek();
    }

    public Connection connection(String database) throws SQLException {
        Connection con = connections.get(database);
        if (con == null) {
            con = DB.open(database);
            con.setAutoCommit(false);
            connections.put(database, con);
        }
        return con;
    }

    public void markRollback() {
        rollback = true;
    }

    public void close() {
        SCOPES.get().remove(this);
        try {
            for (Connection con : connections.values()) {
                if (rollback) {
                    con.rollback();
                } else {
                    con.commit();
                }
                con.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
