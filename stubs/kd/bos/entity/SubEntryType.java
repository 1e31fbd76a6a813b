// Stand-in for the Kingdee platform: an entry of an entry.
package kd.bos.entity;

public class SubEntryType extends EntityType {
    public SubEntryType(String name, String alias, EntityType parent) {
        super(name, alias, parent);
    }
}
