/*
 * Holds a complex number as two doubles, with real and finiteness checks.
 */
package top.drarivan.calculatorblack991.domain.model

import kotlin.math.abs

data class ComplexVal(val re: Double, val im: Double = 0.0) {
    /**
     * Tolerance: an imaginary part of 1e-12 still counts as real.
     */
    fun isReal(): Boolean = abs(im) < 1e-11
    /**
     * False for infinite or NaN parts, since NaN fails every comparison.
     */
    fun isFinite(): Boolean = abs(re) <= Double.MAX_VALUE && abs(im) <= Double.MAX_VALUE
}
