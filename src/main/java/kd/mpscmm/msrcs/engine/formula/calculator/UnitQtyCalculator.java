package kd.mpscmm.msrcs.engine.formula.calculator;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.mpscmm.msrcs.formula.AbstractCalculator;
import kd.sdk.mpscmm.msrcs.formula.FormulaData;

/**
 * Computes a quantity-based rebate as the line quantity times the per-unit rebate, rounded half-up
 * to the data's amount precision. A missing quantity or unit rebate counts as zero.
 */
public class UnitQtyCalculator extends AbstractCalculator {
	private static Log logger = LogFactory.getLog(UnitQtyCalculator.class);
	private static final long serialVersionUID = 3718256515171362410L;
	private static final String VAR_QTY = "lineqty";
	private static final String VAR_PERUNITREBATEAMOUNT = "unitRebate";

	@Override
	public BigDecimal calculate(Object formulaData, Object totalAmount) {
		FormulaData data = (FormulaData) formulaData;
		BigDecimal qty = data.get(VAR_QTY) == null ? BigDecimal.ZERO : data.get(VAR_QTY);
		BigDecimal perUnitRebateAmount = data.get(VAR_PERUNITREBATEAMOUNT) == null ? BigDecimal.ZERO
				: data.get(VAR_PERUNITREBATEAMOUNT);
		logger.error("qty=" + qty + ",perUnitRebateAmount=" + perUnitRebateAmount+",precision="+data.getAmtPrecision());
		// For a quantity of 3 and a unit rebate of 1.255 at precision 2, the product is 3.765,
		// which rounds to 3.77.
		return qty.multiply(perUnitRebateAmount).setScale(data.getAmtPrecision(), RoundingMode.HALF_UP);
	}

	/**
	 * These are the variable names this calculator reads from FormulaData.
	 */
	public String[] initVar() {
		return new String[] { VAR_QTY, VAR_PERUNITREBATEAMOUNT };
	}

}
