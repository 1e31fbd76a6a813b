// Stand-in for the Kingdee platform: a property of a data entity type, stored in one column.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicProperty {
    private final String name;
    private final String alias;
    private final String sqlType;

    public DynamicProperty(String name, String alias, String sqlType) {
        this.name = name;
        this.alias = alias;
        this.sqlType = sqlType;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getSqlType() {
        return sqlType;
    }

    public Object getValueFast(DynamicObject obj) {
        return obj.get(name);
    }
}
