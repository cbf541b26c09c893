/*
 * Passes each row's expression field values and dimension values to every Factor through calc. It
 * then looks up, for a row, each factor variable's value by the same dimension values. The
 * dimension key is the main dimension value plus any special dimensions a factor names. setRowMeta
 * and setMainDim must be called before calc or getValueMap, since both read them.
 */
package kd.mpscmm.msrcs.engine.common;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.mpscmm.msrcs.common.model.Factor;

/**
 * 要素取值器：按行累计因子，并按行的维度取出因子值。
 */
public class FactorEngine implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 因子
     */
    private final List<Factor> factors;

    /**
     * 政策解析规则中来源为因子的计算实体行
     */
    private final List<DynamicObject> factorRows;

    /**
     * Set through setRowMeta; calc and the dimension lookup read field positions from it.
     */
    private RowMeta rowMeta;

    /**
     * 主维度字段（返利对象）
     */
    private String mainDim;

    public FactorEngine(List<Factor> factors, List<DynamicObject> factorRows) {
        this.factors = factors;
        this.factorRows = factorRows;
    }

    /**
     * 因子变量（每个因子行的 varcol）
     */
    public List<String> getVars() {
        List<String> vars = new ArrayList<>(factorRows.size());
        for (DynamicObject factorRow : factorRows) {
            vars.add(factorRow.getString("varcol"));
        }
        return vars;
    }

    public void setRowMeta(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public void setMainDim(String mainDim) {
        this.mainDim = mainDim;
    }

    /**
     * 把一行累计到每个因子
     */
    public void calc(RowX rowX) {
        for (Factor factor : factors) {
            Map<String, Object> fieldValues = new HashMap<>();
            for (String field : factor.getExpFields()) {
                // An expression field missing from the row layout gives a negative index and is
                // passed as null instead of failing.
                int fieldIndex = rowMeta.getFieldIndex(field, false);
                fieldValues.put(field, fieldIndex < 0 ? null : rowX.get(fieldIndex));
            }
            // Dimension values are computed per factor, because each factor may name different
            // special dimensions.
            factor.calc(getDimValues(factor, rowX), fieldValues);
        }
    }

    /**
     * 变量 --> 该行维度上的因子值
     */
    public Map<String, BigDecimal> getValueMap(RowX rowX) {
        Map<String, BigDecimal> valueMap = new HashMap<>(factorRows.size());
        for (DynamicObject factorRow : factorRows) {
            // Each factor row names its factor by the text of its primary key, and the first
            // factor whose key text matches supplies the value.
            String factorPk = factorRow.getString("sourcecolid");
            for (Factor factor : factors) {
                if (String.valueOf(factor.getPkValue()).equals(factorPk)) {
                    // A factor row with no matching factor is left out of the map rather than
                    // mapped to null.
                    valueMap.put(factorRow.getString("varcol"), factor.getValue(getDimValues(factor, rowX)));
                    break;
                }
            }
        }
        return valueMap;
    }

    /**
     * 主维度值，再加因子特别维度（逗号分隔）的值
     */
    private List<Object> getDimValues(Factor factor, RowX rowX) {
        List<Object> dimValues = new ArrayList<>();
        // The main dimension comes first, then each special dimension in listed order: specDim
        // org, dept gives [mainValue, orgValue, deptValue].
        dimValues.add(rowX.get(rowMeta.getFieldIndex(mainDim)));
        if (StringUtils.isNotEmpty(factor.getSpecDim())) {
            for (String dim : factor.getSpecDim().split(",")) {
                dimValues.add(rowX.get(rowMeta.getFieldIndex(dim.trim())));
            }
        }
        return dimValues;
    }
}
