/*
 * Read-only wrapper over a rebate class record that exposes the rebate-object field name and the
 * scheme id by their stored field keys.
 */
package kd.mpscmm.msrcs.common.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 返利类别
 */
public class RebateClass {

    /**
     * 返利类别dataObject
     */
    public final DynamicObject rebateClassObject;

    public RebateClass(DynamicObject rebateClassObject) {
        this.rebateClassObject = rebateClassObject;
    }

    /**
     * 返利模型中返利对象字段标识，如 customer
     */
    public String getRebateObjectFieldId() {
        return rebateClassObject.getString("rebateobjectfield");
    }

    /**
     * 返利方案id
     */
    public long getRebateSchemeId() {
        // Reads the reference's id column rebateschema_id directly, so the scheme record itself is
        // not loaded.
        return rebateClassObject.getLong("rebateschema_id");
    }
}
