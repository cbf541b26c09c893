/*
 * Computes an amount-based rebate as the line amount times the "per" percentage, rounded half-up
 * to the data's amount precision. A missing line amount or rate is taken as zero, which makes the
 * result zero.
 */
package kd.mpscmm.msrcs.engine.formula.calculator;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.mpscmm.msrcs.formula.AbstractCalculator;
import kd.sdk.mpscmm.msrcs.formula.FormulaData;

/**
 * 金额反利计算器
 */
public class AmountCalculator extends AbstractCalculator {
    private static Log logger = LogFactory.getLog(AmountCalculator.class);
    private static final long serialVersionUID = -7405213604226141313L;
    private static final String VAR_AMOUNT = "lineamount";
    private static final String VAR_PROFITRATE = "per";

    @Override
    public BigDecimal calculate(Object formulaData, Object totalAmount) {
        FormulaData data = (FormulaData) formulaData;
        BigDecimal lineAmount = data.get(VAR_AMOUNT) == null ? BigDecimal.ZERO : data.get(VAR_AMOUNT);
        // If getPercent yields 0.05 for a line amount of 200.00 at precision 2, the result is
        // 10.00.
        BigDecimal profitRate = data.getPercent(VAR_PROFITRATE) == null ? BigDecimal.ZERO : data.getPercent(VAR_PROFITRATE);
        logger.error("lineAmount=" + lineAmount + ",profitRate=" + profitRate + ",precision="+data.getAmtPrecision());
        return lineAmount.multiply(profitRate).setScale(data.getAmtPrecision(), RoundingMode.HALF_UP);
    }

    /**
     * These are the variable names this calculator reads from FormulaData.
     */
    public String[] initVar() {
        return new String[] { VAR_AMOUNT, VAR_PROFITRATE };
    }

}
