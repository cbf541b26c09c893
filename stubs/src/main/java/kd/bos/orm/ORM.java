// Stand-in for the host platform: the ORM entry point; here only the column types of a query.
package kd.bos.orm;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.impl.MemoryStore;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /**
     * One column per select item ("path as alias"), typed from the metadata; base data give their key's type.
     */
    public RowMeta createRowMeta(String entityName, String selectFields) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        String[] items = selectFields.split(",");
        Field[] fields = new Field[items.length];
        for (int i = 0; i < items.length; i++) {
            String[] column = items[i].trim().split("(?i)\\s+as\\s+");
            IDataEntityProperty property = MemoryStore.property(type, column[0].trim());
            if (property instanceof BasedataProp) {
                property = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId()).getProperties().get("id");
            }
            String kind = property == null ? "decimal" : ((DynamicProperty) property).getKind();
            fields[i] = new Field(column[column.length - 1].trim(), "text".equals(kind) ? DataType.StringType
                    : "integer".equals(kind) ? DataType.IntegerType : "long".equals(kind) ? DataType.LongType
                    : "boolean".equals(kind) ? DataType.BooleanType : "date".equals(kind) ? DataType.DateType
                    : DataType.BigDecimalType);
        }
        return new RowMeta(fields);
    }
}
