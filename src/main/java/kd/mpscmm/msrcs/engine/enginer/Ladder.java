package kd.mpscmm.msrcs.engine.enginer;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * 一行阶梯值：字段 --> 值
 */
public class Ladder extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    /**
     * Null stays null; numbers and numeric strings are converted.
     */
    public BigDecimal getBigDecimal(String key) {
        Object value = get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }
}
