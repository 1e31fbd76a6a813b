// Stand-in for the Kingdee platform: a data entity type: its properties by name; a property and its _id twin are one.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        DynamicProperty property = properties.get(name);
        if (property == null && name.endsWith("_id")) {
            property = properties.get(name.substring(0, name.length() - 3));
        }
        return property;
    }

    public DynamicProperty getPrimaryKey() {
        return properties.get("id");
    }
}
