/*
 * Case-insensitive map from variable name to BigDecimal, plus an amount precision, read by
 * calculators and ladder formulas. Names are lower-cased on both put and get, and entries keep
 * insertion order.
 */
package kd.sdk.mpscmm.msrcs.formula;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 公式变量取值。变量名不区分大小写（按小写存放）。
 */
public class FormulaData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 变量 --> 值（key 为小写变量名）
     */
    private final Map<String, BigDecimal> values = new LinkedHashMap<>();

    /**
     * 金额精度
     */
    private int amtPrecision;

    public void put(String var, BigDecimal value) {
        // Lower-casing uses the default locale, so put and get agree when both run under the same
        // locale.
        values.put(var.toLowerCase(), value);
    }

    /**
     * A null var gives null.
     */
    public BigDecimal get(String var) {
        if (var == null) {
            return null;
        }
        return values.get(var.toLowerCase());
    }

    /**
     * Two keys that differ only in case collapse into one entry, keeping whichever value is put
     * last.
     */
    public void putAll(Map<String, BigDecimal> map) {
        for (Map.Entry<String, BigDecimal> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    public Set<Map.Entry<String, BigDecimal>> entrySet() {
        // A live view: changes made through it reach the stored values.
        return values.entrySet();
    }

    /**
     * 百分比值：value / 100，变量不存在时为 null。
     */
    public BigDecimal getPercent(String var) {
        BigDecimal value = get(var);
        // Moves the decimal point two places without rounding: 15 becomes 0.15 and 2.5 becomes
        // 0.025.
        return value == null ? null : value.movePointLeft(2);
    }

    public int getAmtPrecision() {
        return amtPrecision;
    }

    public void setAmtPrecision(int amtPrecision) {
        this.amtPrecision = amtPrecision;
    }
}
