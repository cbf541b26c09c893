/*
 * Loads one rebate scheme record by its id from the msrcs_rebatescheme entity, through a static
 * helper that cannot be instantiated.
 */
package kd.mpscmm.msrcs.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 返利方案服务
 */
public class RebateSchemeServiceHelper {

    private RebateSchemeServiceHelper() {
    }

    /**
     * 加载返利方案，不存在时为 null
     */
    public static DynamicObject getRebateScheme(Long rebateSchemeId) {
        return BusinessDataServiceHelper.loadSingle(rebateSchemeId, "msrcs_rebatescheme");
    }
}
