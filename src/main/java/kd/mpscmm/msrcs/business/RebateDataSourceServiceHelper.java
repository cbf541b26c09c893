/*
 * Loads rebate data source records in bulk by primary key. It resolves the msrcs_rebatesource
 * entity type from the metadata cache, then passes it to the load.
 */
package kd.mpscmm.msrcs.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 返利数据源服务
 */
public class RebateDataSourceServiceHelper {

    private RebateDataSourceServiceHelper() {
    }

    /**
     * 按主键加载返利数据源（整单）
     */
    public static DynamicObject[] getDataSources(Object[] pks) {
        return BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType("msrcs_rebatesource"));
    }
}
