/*
 * Reads the primary key of the record that a reference field points to, as a long or as a string.
 * An empty reference gives 0 or null respectively.
 */
package kd.mpscmm.msrcs.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * DynamicObject 工具类
 */
public class DynamicObjectUtils {

    private DynamicObjectUtils() {
    }

    /**
     * 基础资料字段引用对象的主键（long），无引用对象时为 0。
     */
    public static long getDynamicObjectLPkValue(DynamicObject dataObject, String field) {
        DynamicObject refObject = dataObject.getDynamicObject(field);
        if (refObject == null) {
            return 0L;
        }
        Object pkValue = refObject.getPkValue();
        // Numeric keys are narrowed with longValue; anything else is parsed from its text. A
        // non-numeric key throws NumberFormatException, and so does a null key, whose text is
        // null.
        if (pkValue instanceof Number) {
            return ((Number) pkValue).longValue();
        }
        return Long.parseLong(String.valueOf(pkValue));
    }

    /**
     * 基础资料字段引用对象的主键（String），无引用对象时为 null。
     */
    public static String getDynamicObjectSPkValue(DynamicObject dataObject, String field) {
        DynamicObject refObject = dataObject.getDynamicObject(field);
        if (refObject == null) {
            return null;
        }
        // A null key comes back as the text null, not as a null result.
        return String.valueOf(refObject.getPkValue());
    }
}
