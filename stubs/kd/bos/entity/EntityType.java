// Stand-in for the Kingdee platform: an entity of a form: the bill or one of its entries, in its own table.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private final String alias;
    private final EntityType parent;

    public EntityType(String name, String alias, EntityType parent) {
        super(name);
        this.alias = alias;
        this.parent = parent;
    }

    public String getAlias() {
        return alias;
    }

    public EntityType getParent() {
        return parent;
    }
}
