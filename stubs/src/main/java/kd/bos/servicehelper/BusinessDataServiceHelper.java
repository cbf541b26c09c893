// Stand-in for the host platform: loading whole records (with their entries and base data) from the store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return MemoryStore.load(EntityMetadataCache.getDataEntityType(entityName), selectFields, filters);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return MemoryStore.load(EntityMetadataCache.getDataEntityType(type.getName()), pks);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] records = MemoryStore.load(EntityMetadataCache.getDataEntityType(entityName), new Object[]{pk});
        return records.length == 0 ? null : records[0];
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] records = load(entityName, selectFields, filters);
        return records.length == 0 ? null : records[0];
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}
