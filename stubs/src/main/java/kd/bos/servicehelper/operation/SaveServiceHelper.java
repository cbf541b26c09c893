// Stand-in for the host platform: saving records to the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.MemoryStore;

public class SaveServiceHelper {

    /**
     * New records get a long id; a loaded record updates only the properties it holds.
     */
    public static Object[] save(DynamicObject[] dataEntities) {
        Object[] pks = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            pks[i] = MemoryStore.save(EntityMetadataCache.getDataEntityType(dataEntities[i].getDynamicObjectType().getName()), dataEntities[i]);
        }
        return pks;
    }
}
