/*
 * Calls MathEngine.evaluate in radians with no variables, and NativeCalcBridge directly, once the
 * native library is loaded. The checks cover exact fractions, prime factors, complex results,
 * integrals, curve and polynomial roots, and best rationals.
 */
package top.drarivan.calculatorblack991

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.drarivan.calculatorblack991.data.engine.MathEngine
import top.drarivan.calculatorblack991.data.engine.NativeCalcBridge
import top.drarivan.calculatorblack991.domain.model.AngleUnit

/** The native core as MathEngine calls it. */
@RunWith(RobolectricTestRunner::class)
class NativeCoreTest {
    private fun eval(s: String) = MathEngine.evaluate(s, AngleUnit.RAD, emptyMap())

    @Test fun exactFormFactorsAndComplex() {
        // Checked first, so a missing native library is reported before any numeric check fails.
        assertTrue(NativeCalcBridge.isNativeLoaded())
        assertEquals("3/4", eval("0.75").formattedExact)
        assertEquals("2^3 × 3^2 × 5", eval("360").formattedFactors)
        // sin(i) = i·sinh 1, so the real part is 0 and the imaginary part is 1.1752011936.
        val s = eval("sin(i)").complex!!
        assertEquals(0.0, s.re, 1e-12); assertEquals(1.1752011936, s.im, 1e-9)
        assertEquals(1.0 / 3, eval("int(x^2,0,1)").complex!!.re, 1e-12)
        assertEquals(-8.0, eval("(-2)^3").complex!!.re, 1e-12)
    }

    @Test fun rootsOfCurveAndPolynomial() {
        val (_, roots) = MathEngine.evaluateCurve2D("sin(x)", -6.5, 6.5, 200, AngleUnit.RAD)
        val pi = Math.PI
        // Exactly five roots must be found, in ascending order, each within 1e-9.
        assertEquals(listOf(-2 * pi, -pi, 0.0, pi, 2 * pi).size, roots.size)
        listOf(-2 * pi, -pi, 0.0, pi, 2 * pi).zip(roots).forEach { (e, r) -> assertEquals(e, r, 1e-9) }
        // The roots of x² + 1 are ±i, given as (re, im) pairs and compared as sets, so their order
        // does not matter.
        assertEquals(setOf(0.0 to 1.0, 0.0 to -1.0), NativeCalcBridge.solvePolynomial(doubleArrayOf(1.0, 0.0, 1.0)).toSet())
        assertEquals(emptyList<Pair<Long, Long>>(), NativeCalcBridge.primeFactorize(1))
        // Factorizing 1 gives an empty list, and π gets no best rational.
        assertEquals(null, NativeCalcBridge.bestRational(Math.PI))
    }
}
