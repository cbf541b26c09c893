// Stand-in for the host platform: fills the store from a JSON data file (the stand-in's database content).
package kd.bos.orm.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;

/**
 * The file: {"&lt;entity&gt;": [{"id": 1, "billno": "T1", "customer": 1001, "starttime": "2026-01-01 00:00:00",
 * "billentry": [{"qty": 5}]}]}: records per entity, base data as primary keys, entry rows as arrays of objects,
 * multi-basedata as arrays of primary keys, dates as text.
 */
public final class DataLoader {

    private DataLoader() {
    }

    public static void load(InputStream in) throws IOException {
        Map<String, List<Map<String, Object>>> entities = new ObjectMapper()
                .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
                .readValue(in, new TypeReference<Map<String, List<Map<String, Object>>>>() { });
        for (Map.Entry<String, List<Map<String, Object>>> entity : entities.entrySet()) {
            for (Map<String, Object> record : entity.getValue()) {
                MemoryStore.save(EntityMetadataCache.getDataEntityType(entity.getKey()), toRecord(record));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject toRecord(Map<String, Object> values) {
        DynamicObject record = new DynamicObject();
        for (Map.Entry<String, Object> value : values.entrySet()) {
            Object field = value.getValue();
            if (field instanceof List && !((List<?>) field).isEmpty() && ((List<?>) field).get(0) instanceof Map) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (Object row : (List<?>) field) {
                    rows.add(toRecord((Map<String, Object>) row));
                }
                field = rows;
            }
            record.set(value.getKey(), field);
        }
        return record;
    }
}
