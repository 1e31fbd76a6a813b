// Stand-in for the Kingdee platform: reads a form's metadata from its resource forms/<number>.json and deploys its tables in each account.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.DataStore;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Set<String> DEPLOYED = ConcurrentHashMap.newKeySet();

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.computeIfAbsent(number, EntityMetadataCache::read);
        RequestContext context = RequestContext.get();
        if (DEPLOYED.add(context.getTenantId() + "_" + context.getAccountId() + "_" + number)) {
            DataStore.deploy(type);
        }
        return type;
    }

    public static LinkSetElement getLinkSet(String number) {
        MainEntityType type = getDataEntityType(number);
        return type.getTrackerTable() == null ? null
                : new LinkSetElement(type.getTrackerTable(), new ArrayList<>(type.getAllEntities().keySet()));
    }

    public static CtLinkSetElement getCtLinkSet(String number) {
        MainEntityType type = getDataEntityType(number);
        return type.getCtTrackerTable() == null ? null : new CtLinkSetElement(type.getCtTrackerTable());
    }

    private static MainEntityType read(String number) {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/forms/" + number + ".json")) {
            if (in == null) {
                throw new KDException(null, new ErrorCode("EntityMetadataCache", "No metadata of form %s."), number);
            }
            JSONObject form = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            MainEntityType type = new MainEntityType(number, form.getString("table"), form.getString("dbRoute"),
                    form.getString("version"), form.getString("name"), form.getString("trackerTable"),
                    form.getString("ctTrackerTable"));
            readEntity(type, type, form);
            return type;
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("EntityMetadataCache", e.getMessage()));
        }
    }

    private static void readEntity(MainEntityType type, EntityType entity, JSONObject json) {
        json.getJSONObject("fields").forEach((name, column) -> {
            String[] parts = column.toString().split(" ", 2);
            entity.getProperties().put(name, new DynamicProperty(name, parts[0], parts[1]));
        });
        type.getAllEntities().put(entity.getName(), entity);
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            entries.forEach((key, value) -> {
                String table = ((JSONObject) value).getString("table");
                readEntity(type, entity == type ? new EntityType(key, table, entity) : new SubEntryType(key, table, entity),
                        (JSONObject) value);
            });
        }
    }
}
