/*
 * Holds a map of totals per variable and answers whether a variable is summed and what its total
 * is.
 */
package kd.mpscmm.msrcs.engine.output.obj;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * 分组汇总值：汇总变量 --> 合计
 */
public class Grouper implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, BigDecimal> sumValues;

    public Grouper(Map<String, BigDecimal> sumValues) {
        // The map is kept as passed, not copied, so later changes by the caller show through.
        this.sumValues = sumValues;
    }

    public boolean isSumVar(String var) {
        return sumValues.containsKey(var);
    }

    public BigDecimal getSumVarValue(String var) {
        // Gives null both for a variable that is not summed and for one mapped to null; isSumVar
        // tells these apart.
        return sumValues.get(var);
    }
}
