/*
 * Metadata helpers: getMainEntityType fetches an entity's type from the metadata cache.
 * getColFullId finds a field name on the header, or else in the first entry whose item type has
 * it.
 */
package kd.mpscmm.msrcs.common.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * 实体元数据工具类
 */
public class EntityUtil {

    private EntityUtil() {
    }

    public static MainEntityType getMainEntityType(String formId) {
        return EntityMetadataCache.getDataEntityType(formId);
    }

    /**
     * 字段全路径：单头字段为 field，分录字段为 entry.field，找不到时为 null。
     */
    public static String getColFullId(MainEntityType entityType, String field) {
        if (entityType.getProperties().containsKey(field)) {
            return field;
        }
        // Entries are searched in property order and the first match wins. Only one entry level is
        // checked, so a field nested deeper gives null.
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property instanceof EntryProp
                    && ((EntryProp) property).getItemType().getProperties().containsKey(field)) {
                return property.getName() + "." + field;
            }
        }
        return null;
    }
}
