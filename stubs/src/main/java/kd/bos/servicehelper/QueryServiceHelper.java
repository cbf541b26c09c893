// Stand-in for the host platform: flat queries on the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return MemoryStore.query(EntityMetadataCache.getDataEntityType(entityName), selectFields, filters);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * One key per matching row, so a record matched through several entry rows comes more than once.
     */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        // The orderBy argument is ignored in this stub, so keys come back in the store's order,
        // unlike the platform, which sorts them by orderBy.
        for (DynamicObject row : query(entityName, "id", filters)) {
            if (top >= 0 && pks.size() >= top) {
                break;
            }
            pks.add(row.get("id"));
        }
        return pks;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !query(entityName, "id", filters).isEmpty();
    }
}
