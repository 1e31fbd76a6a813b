/*
 * Resolves the runtime table id for an entity number and entity key pair from botp_tabledefine
 * records. The first time a pair is asked for, it creates and saves a record. A second overload
 * looks a record up by its id. Both overloads build the returned TableDefine from the record's
 * primary key, entity number and entity key.
 */
package kd.bos.ctbotp;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据、分录的运行时表定义（表id）读取，没有时登记一个新表id
 */
public class CtConvertDataService {
    private static final String FORMID_BOTP_TABLEDEFINE = "botp_tabledefine";
    private static final String KEY_ID = "id";
    private static final String KEY_ENTITYNUMBER = "entitynumber";
    private static final String KEY_ENTITYKEY = "entitykey";

    /**
     * Locking is double-checked: the first lookup takes no lock, and on a miss it locks the class
     * and looks again. This stops two threads in the same JVM from both inserting the same pair,
     * but the lock serializes only within one process.
     */
    public TableDefine loadTableDefine(String entityNumber, String entityKey) {
        QFilter[] qFilters = new QFilter[] {new QFilter(KEY_ENTITYNUMBER, "=", entityNumber),
                new QFilter(KEY_ENTITYKEY, "=", entityKey)};
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(FORMID_BOTP_TABLEDEFINE, qFilters);
        if (obj == null) {
            synchronized (CtConvertDataService.class) {
                obj = BusinessDataServiceHelper.loadSingle(FORMID_BOTP_TABLEDEFINE, qFilters);
                if (obj == null) {
                    MainEntityType mainType = EntityMetadataCache.getDataEntityType(FORMID_BOTP_TABLEDEFINE);
                    obj = new DynamicObject(mainType);
                    obj.set(KEY_ENTITYNUMBER, entityNumber);
                    obj.set(KEY_ENTITYKEY, entityKey);
                    // buildTableDefine reads the primary key from obj after this save, so the
                    // returned TableDefine carries whatever id the save leaves on the object.
                    BusinessDataWriter.save(mainType, new DynamicObject[] {obj});
                }
            }
        }
        return buildTableDefine(obj);
    }

    /**
     * Returns null when no record has this id, whereas the entity-key overload creates a record
     * instead of returning null.
     */
    public TableDefine loadTableDefine(Long tableId) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(FORMID_BOTP_TABLEDEFINE,
                new QFilter[] {new QFilter(KEY_ID, "=", tableId)});
        return obj == null ? null : buildTableDefine(obj);
    }

    private TableDefine buildTableDefine(DynamicObject obj) {
        return new TableDefine((Long) obj.getPkValue(), obj.getString(KEY_ENTITYNUMBER), obj.getString(KEY_ENTITYKEY));
    }
}
