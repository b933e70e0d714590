/*
 * Wraps the native calculation library in Kotlin functions, loading it when the object is first
 * used and recording success in a volatile flag. Each wrapper checks that flag and calls the
 * native routine inside runCatching, so a failed load or a thrown error becomes NaN, null, an
 * empty list or a Kotlin fallback instead of an exception. Kotlin fallbacks exist only for
 * factorial, nCr, nPr, gcd, lcm and complex ln. The integer constants are the codes passed across
 * JNI for angle modes, stack-machine instructions and complex operations.
 */
package top.drarivan.calculatorblack991.data.engine

/**
 * NDK 計算コアとの JNI ブリッジ。
 * `libcalcblack991_core.so` のロード失敗時は一部の処理を Kotlin でフォールバックする。
 */
object NativeCalcBridge {

    /** 角度単位 */
    const val ANGLE_RAD = 0
    /**
     * Passed to the native evaluators as the angleMode integer.
     */
    const val ANGLE_DEG = 1
    const val ANGLE_GRAD = 2

    /** スタック VM の OpCode（packOp で引数と合成する） */
    const val OP_PUSH_CONST = 1
    const val OP_LOAD_VAR = 2
    const val OP_ADD = 3
    const val OP_SUB = 4
    const val OP_MUL = 5
    const val OP_DIV = 6
    const val OP_MOD = 7
    const val OP_POW = 8
    const val OP_NEG = 9
    const val OP_FACT = 10
    const val OP_SIN = 11
    const val OP_COS = 12
    const val OP_TAN = 13
    const val OP_ASIN = 14
    const val OP_ACOS = 15
    const val OP_ATAN = 16
    const val OP_SINH = 17
    const val OP_COSH = 18
    const val OP_TANH = 19
    const val OP_SQRT = 20
    const val OP_CBRT = 21
    const val OP_LN = 22
    const val OP_LOG10 = 23
    const val OP_LOG_BASE = 24
    const val OP_EXP = 25
    const val OP_ABS = 26
    const val OP_FLOOR = 27
    const val OP_CEIL = 28
    const val OP_ROUND = 29
    const val OP_SIGN = 30
    const val OP_NCR = 31
    const val OP_NPR = 32
    const val OP_GCD = 33
    const val OP_LCM = 34
    const val OP_MIN = 35
    const val OP_MAX = 36
    const val OP_ATAN2 = 37
    const val OP_ASINH = 38
    const val OP_ACOSH = 39
    const val OP_ATANH = 40

    /** 複素数単項演算コード */
    const val CX_SIN = 1
    /**
     * Given as opCode to complexUnary; without the library, or when it refuses the code, only
     * CX_LN still yields a value.
     */
    const val CX_COS = 2
    const val CX_TAN = 3
    const val CX_ASIN = 4
    const val CX_ACOS = 5
    const val CX_ATAN = 6
    const val CX_SINH = 7
    const val CX_COSH = 8
    const val CX_TANH = 9
    const val CX_EXP = 10
    const val CX_LN = 11
    const val CX_LOG10 = 12
    const val CX_SQRT = 13
    const val CX_ASINH = 14
    const val CX_ACOSH = 15
    const val CX_ATANH = 16
    const val CX_INV = 17

    /**
     * Keeps only the low 8 bits of op and puts arg above them, e.g. packOp(OP_LOAD_VAR, 3) = 2 or
     * 768 = 770.
     */
    fun packOp(op: Int, arg: Int = 0): Int = (op and 0xFF) or (arg shl 8)

    /**
     * Volatile so a load done on one thread is seen by wrappers running on others.
     */
    @Volatile
    private var nativeLoaded: Boolean = false

    fun isNativeLoaded(): Boolean = nativeLoaded

    init {
        ensureLoaded()
    }

    /**
     * Returns at once after a success; any Throwable from loading is caught and leaves the flag
     * false, so a later call tries again.
     */
    fun ensureLoaded() {
        if (nativeLoaded) return
        try {
            System.loadLibrary("calcblack991_core")
            nativeLoaded = true
        } catch (_: Throwable) {
            nativeLoaded = false
        }
    }

    /** 階乗（フォールバックは Kotlin で計算、範囲外は NaN） */
    fun factorial(x: Double): Double {
        if (nativeLoaded) {
            return runCatching { nativeFactorial(x) }.getOrDefault(Double.NaN)
        }
        // Fallback: negatives and values above 170 give NaN, since 171! exceeds the largest finite
        // Double; fractions are truncated, so 5.7 gives 5! = 120, and [0, 2) gives 1.
        if (x < 0 || x > 170) return Double.NaN
        val n = x.toInt()
        var result = 1.0
        for (i in 2..n) result *= i
        return result
    }

    /** 組み合わせ nCr */
    fun nCr(n: Long, r: Long): Double {
        if (nativeLoaded) {
            return runCatching { nativeCombinationNcr(n, r) }.getOrDefault(Double.NaN)
        }
        // Out-of-range r gives 0, not NaN; otherwise n!/(r!(n-r)!) in Doubles, e.g. n=5, r=2 gives
        // 120/(2·6) = 10, and n above 170 gives NaN.
        if (r < 0 || r > n) return 0.0
        val a = factorial(n.toDouble())
        val b = factorial(r.toDouble())
        val c = factorial((n - r).toDouble())
        return a / (b * c)
    }

    /** 順列 nPr */
    fun nPr(n: Long, r: Long): Double {
        if (nativeLoaded) {
            return runCatching { nativePermutationNpr(n, r) }.getOrDefault(Double.NaN)
        }
        // Same range rule; n=5, r=2 gives 120/6 = 20.
        if (r < 0 || r > n) return 0.0
        val a = factorial(n.toDouble())
        val b = factorial((n - r).toDouble())
        return a / b
    }

    fun gcd(a: Long, b: Long): Long {
        if (nativeLoaded) {
            // A native error falls back to Euclid instead of a sentinel.
            return runCatching { nativeGcd64(a, b) }.getOrElse { fallbackGcd(a, b) }
        }
        return fallbackGcd(a, b)
    }

    fun lcm(a: Long, b: Long): Long {
        if (nativeLoaded) {
            return runCatching { nativeLcm64(a, b) }.getOrElse {
                val g = fallbackGcd(a, b)
                // Divides before multiplying to keep the product smaller, e.g. 4 and 6 give 4/2·6
                // = 12; g is 0 only when both inputs are 0.
                if (g == 0L) 0L else kotlin.math.abs(a / g * b)
            }
        }
        val g = fallbackGcd(a, b)
        if (g == 0L) return 0L
        return kotlin.math.abs(a / g * b)
    }

    /** 有理近似。ネイティブ未ロード時や失敗時は null。 */
    fun bestRational(value: Double, maxDenom: Long = 10_000L): Pair<Long, Long>? {
        if (!kotlin.math.abs(value).isFinite()) return null
        if (nativeLoaded) {
            val out = LongArray(2)
            val ok = runCatching { nativeBestRational(value, maxDenom, out) }.getOrDefault(false)
            // Accepted only on native success with a positive denominator in out[1]; there is no
            // Kotlin fallback, so all other cases give null.
            if (ok && out[1] > 0) return out[0] to out[1]
        }
        return null
    }

    fun primeFactorize(n: Long): List<Pair<Long, Long>> {
        if (n < 2) return emptyList()
        if (nativeLoaded) {
            // Pair i is read from slots 2i and 2i+1, so 64 Longs hold at most 32 pairs; a zero
            // count or a thrown error gives an empty list.
            val buf = LongArray(64)
            val count = runCatching { nativePrimeFactorize64(n, buf) }.getOrDefault(0)
            if (count > 0) {
                return List(count) { i -> buf[i * 2] to buf[i * 2 + 1] }
            }
        }
        return emptyList()
    }

    /** 多項式の根を (実部, 虚部) の組で返す。 */
    fun solvePolynomial(coeffs: DoubleArray): List<Pair<Double, Double>> {
        if (coeffs.size < 2) return emptyList()
        if (nativeLoaded) {
            // Roots arrive as consecutive (real, imaginary) Doubles, so at most 32 fit; fewer than
            // two coefficients or no library give an empty list.
            val buf = DoubleArray(64)
            val count = runCatching { nativeSolvePolynomial(coeffs, buf) }.getOrDefault(0)
            if (count > 0) {
                return List(count) { i -> buf[i * 2] to buf[i * 2 + 1] }
            }
        }
        return emptyList()
    }

    /** 複素数単項演算。unsupported 時は null。 */
    fun complexUnary(opCode: Int, re: Double, im: Double): Pair<Double, Double>? {
        if (nativeLoaded) {
            val out = DoubleArray(2)
            val ok = runCatching { nativeComplexUnary(opCode, re, im, out) }.getOrDefault(false)
            if (ok) return out[0] to out[1]
        }
        // ln のみ Kotlin 側で計算: ln|z| + i·arg(z)
        if (opCode == CX_LN) {
            val mod = kotlin.math.hypot(re, im)
            return kotlin.math.ln(mod) to kotlin.math.atan2(im, re)
        }
        return null
    }

    private fun fallbackGcd(a: Long, b: Long): Long {
        // Uses absolute values, so gcd(-12, 18) steps (12,18)→(18,12)→(12,6)→(6,0) and returns 6;
        // gcd(0, 0) returns 0.
        var x = kotlin.math.abs(a)
        var y = kotlin.math.abs(b)
        while (y != 0L) {
            val t = x % y
            x = y
            y = t
        }
        return x
    }

    // MARK: - External

    @JvmStatic
    external fun nativeLnGamma(z: Double): Double

    @JvmStatic
    external fun nativeFactorial(x: Double): Double

    @JvmStatic
    external fun nativeCombinationNcr(n: Long, r: Long): Double

    @JvmStatic
    external fun nativePermutationNpr(n: Long, r: Long): Double

    /**
     * Unwrapped externals like this skip the flag check and throw UnsatisfiedLinkError if the
     * library failed to load, so test isNativeLoaded first.
     */
    @JvmStatic
    external fun nativeEvalBatch1D(
        opcodes: IntArray,
        consts: DoubleArray,
        xMin: Double,
        xMax: Double,
        samples: Int,
        angleMode: Int,
        vars10: DoubleArray,
        outY: DoubleArray
    ): Int

    @JvmStatic
    external fun nativeEvalMesh3D(
        opcodes: IntArray,
        consts: DoubleArray,
        xMin: Double,
        xMax: Double,
        yMin: Double,
        yMax: Double,
        gridN: Int,
        angleMode: Int,
        outZ: DoubleArray
    ): Int

    @JvmStatic
    external fun nativeFindRootsBrent(
        opcodes: IntArray,
        consts: DoubleArray,
        minX: Double,
        maxX: Double,
        angleMode: Int,
        vars10: DoubleArray,
        outRoots: DoubleArray
    ): Int

    @JvmStatic
    external fun nativeIntegrateGK15(
        opcodes: IntArray,
        consts: DoubleArray,
        a: Double,
        b: Double,
        angleMode: Int,
        vars10: DoubleArray
    ): Double

    @JvmStatic
    external fun nativeGcd64(a: Long, b: Long): Long

    @JvmStatic
    external fun nativeLcm64(a: Long, b: Long): Long

    @JvmStatic
    external fun nativeBestRational(value: Double, maxDenom: Long, outNumDen: LongArray): Boolean

    @JvmStatic
    external fun nativePrimeFactorize64(n: Long, outPairs: LongArray): Int

    @JvmStatic
    external fun nativeSolvePolynomial(coeffs: DoubleArray, outReIm: DoubleArray): Int

    @JvmStatic
    external fun nativeComplexUnary(opCode: Int, re: Double, im: Double, outReIm: DoubleArray): Boolean

    @JvmStatic
    external fun nativeComplexPow(
        re1: Double, im1: Double, re2: Double, im2: Double, outReIm: DoubleArray
    ): Boolean

    @JvmStatic
    external fun nativeProjectMesh3D(
        zGrid: DoubleArray,
        gridN: Int,
        xMin: Double,
        xMax: Double,
        yMin: Double,
        yMax: Double,
        yaw: Float,
        pitch: Float,
        cx: Float,
        cy: Float,
        scale: Float,
        outXy: FloatArray
    ): Int
}
