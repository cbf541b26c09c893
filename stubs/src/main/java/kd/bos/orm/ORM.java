// Stand-in for the host platform: the ORM entry point; here only the column types of a query.
package kd.bos.orm;

import java.util.List;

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
        List<String[]> columns = MemoryStore.columns(selectFields);
        Field[] fields = new Field[columns.size()];
        for (int i = 0; i < fields.length; i++) {
            String[] column = columns.get(i);
            IDataEntityProperty property = MemoryStore.property(type, column[0]);
            if (property instanceof BasedataProp) {
                property = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId()).getProperties().get("id");
            }
            String kind = property == null ? "decimal" : ((DynamicProperty) property).getKind();
            fields[i] = new Field(column[1], "text".equals(kind) ? DataType.StringType
                    : "integer".equals(kind) ? DataType.IntegerType : "long".equals(kind) ? DataType.LongType
                    : "boolean".equals(kind) ? DataType.BooleanType : "date".equals(kind) ? DataType.DateType
                    : DataType.BigDecimalType);
        }
        return new RowMeta(fields);
    }
}
