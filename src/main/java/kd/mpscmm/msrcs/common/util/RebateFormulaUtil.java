/*
 * Tests whether a value lies in the half-open range [min, max), where a max of zero means no upper
 * bound; e.g. min 10, max 0, value 50 passes.
 */
package kd.mpscmm.msrcs.common.util;

import java.math.BigDecimal;

/**
 * 返利计算过程中公用类
 * 
 *
 */
public class RebateFormulaUtil {
  public static boolean checkNormalCondition(BigDecimal minDecimal, BigDecimal maxDecimal, BigDecimal compareDecimal) {
    return (minDecimal.compareTo(compareDecimal) <= 0) && (maxDecimal.compareTo(BigDecimal.ZERO) == 0 || maxDecimal.compareTo(compareDecimal) > 0);
  }
}
