/*
 * Runs the engine for rebate object 1001 with target 6001 switched to other rebate types, and
 * compares customer 1001's per-line amounts. It also checks the fixed-amount calculator directly
 * on a line with a negative amount.
 */
package kd.mpscmm.msrcs.engine.formula.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.Row;
import kd.mpscmm.msrcs.RebateTestData;
import kd.sdk.mpscmm.msrcs.formula.FormulaData;
import kd.sdk.mpscmm.msrcs.formula.TotalAmount;

public class CalculatorTest {

    @Before
    public void setUp() throws Exception {
        RebateTestData.load();
    }

    /**
     * Amounts are kept as text so their scale is compared too, in the engine's row order.
     */
    private static List<String> amountsOfFirstCustomer() {
        List<String> amounts = new ArrayList<>();
        for (Row row : RebateTestData.run(1001L)) {
            if (Long.valueOf(1001L).equals(row.get("customer"))) {
                amounts.add(row.get("custom_calcresult").toString());
            }
        }
        return amounts;
    }

    @Test
    public void fixedAmountIsSpreadByLineAmountWithTheTailOnTheLastLine() {
        RebateTestData.update(RebateTestData.TARGET, 6001L, "nrebatetype", 5403L);
        RebateTestData.update(RebateTestData.TARGET, 6001L, "fixedamount", new BigDecimal("1000"));
        // 300, 250 and 100 of 650: 461.54 and 384.62 of 1000, the last line takes the rest
        assertEquals("[461.54, 384.62, 153.84]", amountsOfFirstCustomer().toString());
    }

    @Test
    public void quantityTimesUnitRebate() {
        RebateTestData.update(RebateTestData.TARGET, 6001L, "nrebatetype", 5404L);
        // 30, 20 and 10 at 1.255, rounded half up to the currency's 2 places
        assertEquals("[37.65, 25.10, 12.55]", amountsOfFirstCustomer().toString());
    }

    @Test
    public void fixedAmountGivesNothingToLinesWithoutPositiveAmount() {
        // A line amount of −5, against a total built from 50 and −5, cannot take a share.
        // calculate must then return exactly BigDecimal.ZERO.
        FormulaData data = new FormulaData();
        data.put("fixedrebate", new BigDecimal("100"));
        data.put("lineamount", new BigDecimal("-5"));
        TotalAmount total = new TotalAmount();
        total.add(new BigDecimal("50"));
        total.add(new BigDecimal("-5"));
        FixAmountCalculator calculator = new FixAmountCalculator();
        assertFalse(calculator.isCanCalculate(data, total));
        assertEquals(BigDecimal.ZERO, calculator.calculate(data, total));
    }
}
