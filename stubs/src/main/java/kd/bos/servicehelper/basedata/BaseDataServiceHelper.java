// Stand-in for the host platform: base-data control helper.
package kd.bos.servicehelper.basedata;

import kd.bos.entity.EntityMetadataCache;

public class BaseDataServiceHelper {
    /** True when the base data is under base-data control (it has a master id property). */
    public static boolean checkBaseDataCtrl(String entity) {
        return getMasterIdPropName(entity) != null;
    }

    public static String getMasterIdPropName(String entity) {
        return EntityMetadataCache.getDataEntityType(entity).getMasterIdPropName();
    }
}
