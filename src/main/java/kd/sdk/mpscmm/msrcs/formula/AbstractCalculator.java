/*
 * Extension point for rebate formulas: subclasses implement calculate and initVar. They may
 * override the defaults, which skip amount totalling, allow every row and turn tail adjustment
 * off. In RebateCalcReduceGroupFunc the Object parameters receive a FormulaData and a TotalAmount.
 */
package kd.sdk.mpscmm.msrcs.formula;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 返利计算器。formulaData 为 FormulaData，totalAmount 为 TotalAmount。
 */
public abstract class AbstractCalculator implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 计算一行的返利金额
     */
    public abstract BigDecimal calculate(Object formulaData, Object totalAmount);

    /**
     * 计算器用到的变量
     */
    public abstract String[] initVar();

    /**
     * 是否尾差计算：最后一行取总返利金额减去其他行金额
     */
    public boolean isEnableTailCalc() {
        // Tail adjustment also needs calcTotalRebateAmount to return non-null, or the computed
        // amounts stay as they are.
        return false;
    }

    /**
     * 汇总到 TotalAmount 的金额变量，null 表示不汇总
     */
    public String getAmountVar() {
        return null;
    }

    /**
     * 总返利金额（尾差计算用）
     */
    public BigDecimal calcTotalRebateAmount(Object formulaData, Object totalAmount) {
        return null;
    }

    /**
     * 该行是否参与计算
     */
    public boolean isCanCalculate(Object formulaData, Object totalAmount) {
        return true;
    }
}
