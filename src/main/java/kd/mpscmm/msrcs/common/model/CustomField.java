/*
 * Builds the column names that engine operators read and write. Variable columns carry the custom_
 * prefix, while result and groupno are bare names the caller may pass through getKey.
 */
package kd.mpscmm.msrcs.common.model;

/**
 * 算子数据集中的自定义字段名
 */
public class CustomField {

    private static final String PREFIX = "custom_";

    private CustomField() {
    }

    /**
     * 变量对应的自定义字段名，如 per --> custom_per
     */
    public static String getKey(String var) {
        return PREFIX + var;
    }

    /**
     * 阶梯判断结果（1 命中，0 未命中）
     */
    public static String getResultKey() {
        return "result";
    }

    /**
     * 阶梯组号
     */
    public static String getGroupNoKey() {
        return "groupno";
    }

    /**
     * 返利金额字段名
     */
    public static String getCalcResultKey() {
        // Resolves to custom_calcresult, the amount column RebateCalcReduceGroupFunc appends to
        // each row.
        return getKey("calcresult");
    }
}
