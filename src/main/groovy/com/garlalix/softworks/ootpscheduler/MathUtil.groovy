/*
 * Rounding helpers for the cycle-time arithmetic in Scheduler, where n/(n-1) is kept to a limited
 * number of decimals and leaves dust in its products.
 */
package com.garlalix.softworks.ootpscheduler

import java.math.RoundingMode

class MathUtil {
  /**
   * Decimals kept by closeRound; the dust of a ten-decimal quotient times a series count lies
   * below them.
   */
  static final int CLOSE_ROUND_SCALE = 6

  /**
   * Rounds to CLOSE_ROUND_SCALE decimals and drops trailing zeros, so 6 × 7/6 gives 7.
   */
  static BigDecimal closeRound(BigDecimal value) {
    BigDecimal rounded = value.setScale(CLOSE_ROUND_SCALE, RoundingMode.HALF_UP).stripTrailingZeros()
    return rounded.scale() < 0 ? rounded.setScale(0) : rounded
  }

  static boolean isWholeNumber(BigDecimal value) {
    return value.remainder(BigDecimal.ONE).signum() == 0
  }
}
