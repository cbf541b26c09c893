/*
 * Spreads a fixed rebate over lines in proportion to each line's amount against the positive
 * total. calcTotalRebateAmount reports the whole fixed amount. isCanCalculate excludes lines whose
 * amount is missing or not positive, and calculate returns zero for them. The class tells the base
 * class that lineamount is its amount variable and that tail calculation is on.
 */
package kd.mpscmm.msrcs.engine.formula.calculator;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.mpscmm.msrcs.formula.AbstractCalculator;
import kd.sdk.mpscmm.msrcs.formula.FormulaData;
import kd.sdk.mpscmm.msrcs.formula.TotalAmount;

public class FixAmountCalculator extends AbstractCalculator {
	private static Log logger = LogFactory.getLog(FixAmountCalculator.class);
	private static final long serialVersionUID = 4697754702098294485L;
	private static final String VAR_FIXEDAMOUNT = "fixedrebate";
	private static final String VAR_AMOUNT = "lineamount";

	@Override
	public boolean isEnableTailCalc(){
		return true;
	}
	@Override
	public String getAmountVar() {
		return VAR_AMOUNT;
	}

	/**
	 * 计算固定金额
	 */
	@Override
	public BigDecimal calcTotalRebateAmount(Object formulaData, Object totalAmount) {
		FormulaData data = (FormulaData) formulaData;
		return data.get(VAR_FIXEDAMOUNT);
	}

	@Override
	public boolean isCanCalculate(Object formulaData, Object totalAmount) {
		FormulaData data = (FormulaData) formulaData;
		BigDecimal amount = data.get(VAR_AMOUNT);
		// Zero, negative or missing line amounts get no share of the fixed rebate.
		if (amount == null || amount.compareTo(BigDecimal.ZERO) <= 0) {
			return false;
		}
		return true;
	}

	@Override
	public BigDecimal calculate(Object formulaData, Object totalAmount) {
		FormulaData data = (FormulaData) formulaData;
		TotalAmount tAmount= (TotalAmount)totalAmount;
		BigDecimal fixedAmount = data.get(VAR_FIXEDAMOUNT) == null ? BigDecimal.ZERO : data.get(VAR_FIXEDAMOUNT);
		BigDecimal amount = data.get(VAR_AMOUNT) == null ? BigDecimal.ZERO : data.get(VAR_AMOUNT);
		logger.error("fixedAmount=" + fixedAmount + ",amount=" + amount + ",totalamount=" + tAmount.getTotalAmount() + ",precision="+data.getAmtPrecision());
		// The line is checked after logging; an excluded line returns zero without dividing.
		if(!isCanCalculate(formulaData,totalAmount))return BigDecimal.ZERO;
		// Multiplied before dividing, so only the result is rounded. E.g. 30.00 of 90.00 with a
		// fixed rebate of 1000 gives 333.33.
		return fixedAmount.multiply(amount)
				.divide(tAmount.getTotalAmountForPositive(), data.getAmtPrecision(), RoundingMode.HALF_UP);
	}

	public String[] initVar() {
		return new String[] { VAR_FIXEDAMOUNT, VAR_AMOUNT };
	}

}
