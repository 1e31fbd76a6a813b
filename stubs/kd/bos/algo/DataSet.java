// Stand-in for the Kingdee platform: the rows a query gave.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterator<Row>, AutoCloseable {
    private final List<String> names;
    private final Iterator<Row> rows;

    public DataSet(List<String> names, List<Row> rows) {
        this.names = names;
        this.rows = rows.iterator();
    }

    public List<String> getNames() {
        return names;
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return rows.next();
    }

    /**
     * Empty here; the platform's close releases the set.
     */
    public void close() {
    }
}
