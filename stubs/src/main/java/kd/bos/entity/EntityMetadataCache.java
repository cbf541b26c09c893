// Stand-in for the host platform: the metadata registry, one JSON file per entity at metadata/<entity>.json.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;

/**
 * A metadata file: {"masterIdProp": "masterid" (base data under base-data control only), "fields": {"billno": "text",
 * "customer": "basedata:bd_customer", "materials": "mulbasedata:bd_material", "billentry": {"qty": "decimal"}}}.
 * Kinds: text, integer, long, decimal, boolean, date, basedata:&lt;entity&gt;, mulbasedata:&lt;entity&gt;; an object is
 * an entry with its own fields. Every type has an "id" (long unless the file declares it).
 */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = find(entityName);
        if (type == null) {
            throw new KDBizException("实体元数据不存在: " + entityName);
        }
        return type;
    }

    /**
     * The type of the entity, or null when it has no metadata file.
     */
    public static MainEntityType find(String entityName) {
        if (entityName == null) {
            return null;
        }
        String name = entityName.toLowerCase();
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            type = read(name);
            if (type != null) {
                TYPES.put(name, type);
            }
        }
        return type;
    }

    private static MainEntityType read(String name) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + name + ".json")) {
            if (in == null) {
                return null;
            }
            JsonNode root = new ObjectMapper().readTree(in);
            JsonNode masterId = root.get("masterIdProp");
            MainEntityType type = new MainEntityType(name, masterId == null ? null : masterId.asText());
            addFields(type, root.get("fields"));
            return type;
        } catch (IOException e) {
            throw new KDBizException("实体元数据读取失败: " + name + ", " + e.getMessage());
        }
    }

    private static void addFields(DynamicObjectType type, JsonNode fields) {
        if (fields == null || !fields.has("id")) {
            type.getProperties().add(new DynamicProperty("id", "long"));
        }
        if (fields == null) {
            return;
        }
        Iterator<Map.Entry<String, JsonNode>> it = fields.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> field = it.next();
            String fieldName = field.getKey().toLowerCase();
            if (field.getValue().isObject()) {
                DynamicObjectType itemType = new DynamicObjectType(fieldName);
                addFields(itemType, field.getValue());
                type.getProperties().add(new EntryProp(fieldName, itemType));
                continue;
            }
            String[] kind = field.getValue().asText().split(":");
            if ("basedata".equals(kind[0])) {
                type.getProperties().add(new BasedataProp(fieldName, kind[1]));
            } else if ("mulbasedata".equals(kind[0])) {
                DynamicObjectType rowType = new DynamicObjectType(fieldName);
                rowType.getProperties().add(new BasedataProp("fbasedataid", kind[1]));
                type.getProperties().add(new MulBasedataProp(fieldName, kind[1], rowType));
            } else if ("date".equals(kind[0])) {
                type.getProperties().add(new DateProp(fieldName));
            } else {
                type.getProperties().add(new DynamicProperty(fieldName, kind[0]));
            }
        }
    }
}
