/*
 * checkNormalCondition includes min and excludes max, and a max of zero means no upper bound. So
 * 100000 fits min 100 with max 0, while 99.99 does not.
 */
package kd.mpscmm.msrcs.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

public class RebateFormulaUtilTest {

    private static boolean inRange(String min, String max, String value) {
        return RebateFormulaUtil.checkNormalCondition(new BigDecimal(min), new BigDecimal(max), new BigDecimal(value));
    }

    @Test
    public void rangeIsHalfOpenAndZeroMaxIsUnbounded() {
        assertTrue(inRange("0", "100", "0"));
        assertFalse(inRange("0", "100", "100"));
        assertTrue(inRange("100", "0", "100000"));
        assertFalse(inRange("100", "0", "99.99"));
    }
}
