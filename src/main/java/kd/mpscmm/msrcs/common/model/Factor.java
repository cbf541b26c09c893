/*
 * Holds the settings of one rebate factor together with its running values, kept per dimension
 * key. setExp parses a serialized CRFormula, stores its expression text and extracts the variable
 * names as expFields. calc evaluates that expression against one row's field values. Under the sum
 * calc type it adds the result to the total for that row's dimension key, and getValue reads
 * totals back, returning zero for a key never seen.
 */
package kd.mpscmm.msrcs.common.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.formula.FormulaEngine;
import kd.bos.util.StringUtils;

/**
 * 因子
 */
public class Factor implements Serializable {
    /**
     * 求和
     */
    private final static String SUM = "A";

    /**
     * 因子行pkValue
     */
    private Object pkValue;

    /**
     * 因子key
     */
    private String key;

    /**
     * 因子表达式
     */
    private String exp;

    /**
     * 因子取值字段
     */
    private String[] expFields;

    /**
     * 计算方式
     */
    private String calcType;

    /**
     * 特别维度
     */
    private String specDim;

    /**
     * 插件
     */
    private String plugin;

    /**
     * 因子值 <br>
     * 按维度存放.<br>
     * 没有维度的按"_"存.<br>
     */
    private Map<String, BigDecimal> values = new HashMap<>(4);

    public Object getPkValue () {
        return this.pkValue;
    }

    public void setPkValue (Object pkValue) {
        this.pkValue = pkValue;
    }

    public String getKey () {
        return key;
    }

    public void setKey (String key) {
        this.key = key;
    }

    public String getExp () {
        return exp;
    }

    public void setExp (String exp) {
        // An empty argument leaves the current expression and expFields unchanged.
        if (StringUtils.isNotEmpty(exp)) {
            CRFormula formula = (CRFormula)SerializationUtils.fromJsonString(exp, CRFormula.class);
            this.exp = formula.getExpression();
            // expFields is always derived here from the parsed expression, so calling setExp after
            // setExpFields replaces any fields set by hand.
            setExpFields(FormulaEngine.extractVariables(this.exp));
        }
    }

    public String getCalcType () {
        return calcType;
    }

    public void setCalcType (String calcType) {
        this.calcType = calcType;
    }

    public String getSpecDim () {
        return specDim;
    }

    public void setSpecDim (String specDim) {
        this.specDim = specDim;
    }

    public String getPlugin () {
        return plugin;
    }

    public void setPlugin (String plugin) {
        this.plugin = plugin;
    }

    public BigDecimal getValue (String dimKey) {
        // A missing key yields zero, so the first calc for a dimension starts its sum from zero.
        if (!values.containsKey(dimKey)) {
            return BigDecimal.ZERO;
        }
        return values.get(dimKey);
    }

    public BigDecimal getValue (List<Object> dimValues) {
        String dimKey = getDimKey(dimValues);

        return getValue(dimKey);
    }

    public void calc (List<Object> dimValues, Map<String, Object> fieldValueMap) {
        String dimKey = getDimKey(dimValues);
        // calcType must be set before calc is called; any type other than "A" (sum) leaves the
        // values unchanged.
        if (this.calcType.equalsIgnoreCase(SUM)) {
            // The formula result is cast to BigDecimal, so the expression must evaluate to that
            // type.
            BigDecimal value = (BigDecimal)FormulaEngine.execExcelFormula(exp, fieldValueMap);
            values.put(dimKey, getValue(dimKey).add(value));
        }
    }

    private String getDimKey (List<Object> dimValues) {
        StringBuilder keyBuilder = new StringBuilder();
        for (Object value : dimValues) {
            // Null dimension values become "_", so [1001, null, "X"] gives "1001,_,X".
            keyBuilder.append(value == null ? "_" : value).append(",");
        }
        // Removes the trailing comma; an empty list would leave an empty builder, and removing at
        // index -1 throws.
        keyBuilder.deleteCharAt(keyBuilder.length() - 1);
        return keyBuilder.toString();
    }

    public String[] getExpFields () {
        return this.expFields;
    }

    public void setExpFields (String[] expFields) {
        this.expFields = expFields;
    }
}
