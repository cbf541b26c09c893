/*
 * Running sum of amounts across rows, kept twice: once for all amounts and once for positive ones
 * only.
 */
package kd.sdk.mpscmm.msrcs.formula;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 参与计算各行的金额合计
 */
public class TotalAmount implements Serializable {
    private static final long serialVersionUID = 1L;

    private BigDecimal totalAmount = BigDecimal.ZERO;

    private BigDecimal totalAmountForPositive = BigDecimal.ZERO;

    /**
     * A null amount is ignored.
     */
    public void add(BigDecimal amount) {
        if (amount == null) {
            return;
        }
        totalAmount = totalAmount.add(amount);
        // Zero and negative amounts change only the overall total: adding 100, -30 and 0 gives 70
        // overall and 100 positive.
        if (amount.compareTo(BigDecimal.ZERO) > 0) {
            totalAmountForPositive = totalAmountForPositive.add(amount);
        }
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    /**
     * 正数金额合计
     */
    public BigDecimal getTotalAmountForPositive() {
        return totalAmountForPositive;
    }
}
