// Stand-in for the Kingdee platform: a row of a data set, by index and by name.
package kd.bos.algo;

import java.util.List;

public class Row {
    private final List<String> names;
    private final Object[] values;

    public Row(List<String> names, Object[] values) {
        this.names = names;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public String getString(int index) {
        return values[index] == null ? null : values[index].toString();
    }

    public Long getLong(int index) {
        return values[index] == null ? null : ((Number) values[index]).longValue();
    }

    public Long getLong(String name) {
        return getLong(names.indexOf(name));
    }
}
