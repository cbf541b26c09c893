/*
 * Loads one rebate class record by its id from the msrcs_rebateclass entity, through a static
 * helper that cannot be instantiated.
 */
package kd.mpscmm.msrcs.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 返利类别服务
 */
public class RebateClassServiceHelper {

    private RebateClassServiceHelper() {
    }

    /**
     * 加载返利类别，不存在时为 null
     */
    public static DynamicObject getRebateClass(long rebateClassId) {
        return BusinessDataServiceHelper.loadSingle(rebateClassId, "msrcs_rebateclass");
    }
}
