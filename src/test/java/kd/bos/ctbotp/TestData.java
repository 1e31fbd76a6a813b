package kd.bos.ctbotp;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Writes the platform's data that the services read: rows of a form, by property.
 */
public final class TestData {
    private TestData() {
    }

    public static Long save(String form, Object... propertiesAndValues) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(form);
        DynamicObject obj = new DynamicObject(type);
        for (int i = 0; i < propertiesAndValues.length; i += 2) {
            obj.set((String) propertiesAndValues[i], propertiesAndValues[i + 1]);
        }
        BusinessDataWriter.save(type, new DynamicObject[] {obj});
        return (Long) obj.getPkValue();
    }
}
