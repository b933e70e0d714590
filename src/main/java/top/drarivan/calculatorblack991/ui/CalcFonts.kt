/*
 * Loads four typefaces from the app's assets only when first needed, and spaces out digit groups
 * in number strings for display. Each getter first reads its @Volatile cache field without
 * locking, then checks it again inside synchronized(this), so each typeface is created at most
 * once even across threads. If an asset cannot be loaded, a system typeface is cached in its
 * place. The italic face is built from the mono face, and groupNumberDisplay is a pure string
 * function that does not touch the caches.
 */
package top.drarivan.calculatorblack991.ui

import android.content.Context
import android.graphics.Typeface

/** Шрифти калькулятора (з кешем) і форматування чисел для показу. */
internal object CalcFonts {

    @Volatile
    private var monoCache: Typeface? = null

    @Volatile
    private var monoItalicCache: Typeface? = null

    @Volatile
    private var slabCache: Typeface? = null

    @Volatile
    private var codeCache: Typeface? = null

    fun lcdMono(ctx: Context): Typeface =
        monoCache ?: synchronized(this) {
            // runCatching turns an asset load failure into the fallback face, and that fallback is
            // cached too, so a failed load is never retried.
            monoCache ?: runCatching {
                Typeface.createFromAsset(ctx.assets, "fonts/RobotoMono-Regular.ttf")
            }.getOrElse { Typeface.MONOSPACE }.also { monoCache = it }
        }

    fun lcdItalic(ctx: Context): Typeface =
        monoItalicCache ?: synchronized(this) {
            // lcdMono takes the same monitor again from inside this lock, which is fine because
            // JVM monitors are reentrant.
            monoItalicCache ?: Typeface.create(lcdMono(ctx), Typeface.ITALIC).also { monoItalicCache = it }
        }

    fun slab(ctx: Context): Typeface =
        slabCache ?: synchronized(this) {
            slabCache ?: runCatching {
                Typeface.createFromAsset(ctx.assets, "fonts/RobotoSlab-Regular.ttf")
            }.getOrElse { Typeface.SERIF }.also { slabCache = it }
        }

    fun code(ctx: Context): Typeface =
        codeCache ?: synchronized(this) {
            codeCache ?: runCatching {
                Typeface.createFromAsset(ctx.assets, "fonts/CourierPrimeCode.ttf")
            }.getOrElse { Typeface.MONOSPACE }.also { codeCache = it }
        }

    /** Групує цифри пробілами: цілу частину по три справа, дробову по три зліва. */
    fun groupNumberDisplay(raw: String): String {
        val s = raw.trim()
        // Input that cannot be grouped is returned trimmed but otherwise unchanged: empty text,
        // fractions, values with 'i', already spaced text, errors and × forms.
        if (s.isEmpty() || s.contains('/') || s.contains('i') || s.contains(' ') ||
            s.contains("ERROR") || s.contains('×')
        ) {
            return s
        }
        // Only the part before the exponent is grouped, e.g. "12345.6789E10" splits into mantissa
        // "12345.6789" and exp "E10".
        val eIdx = s.indexOfAny(charArrayOf('E', 'e'))
        val mantissa = if (eIdx >= 0) s.substring(0, eIdx) else s
        val exp = if (eIdx >= 0) s.substring(eIdx) else ""

        // Either an ASCII hyphen or U+2212 is accepted as the sign, but output always uses U+2212.
        val neg = mantissa.startsWith("-") || mantissa.startsWith("−")
        val body = if (neg) mantissa.substring(1) else mantissa
        val dot = body.indexOf('.')
        val intPart = if (dot >= 0) body.substring(0, dot) else body
        val frac = if (dot >= 0) body.substring(dot + 1) else ""
        // Any other non-digit, e.g. "1,5", makes the whole string come back unchanged; an empty
        // integer part such as ".5" still passes.
        if (intPart.any { !it.isDigit() } || frac.any { !it.isDigit() }) return s

        // Grouping counts from the right through off = length % 3: "1234567" gives off 1, so
        // spaces go before indexes 1 and 4, making "1 234 567". Four-digit integers stay
        // ungrouped.
        val groupedInt = if (intPart.length >= 5) {
            buildString {
                val off = intPart.length % 3
                intPart.forEachIndexed { i, ch ->
                    if (i > 0 && (i - off) % 3 == 0) append(' ')
                    append(ch)
                }
            }
        } else {
            intPart
        }
        // The fraction is grouped from the left, and only from four digits up: "12345" becomes
        // "123 45".
        val groupedFrac = if (frac.length >= 4) {
            buildString {
                frac.forEachIndexed { i, ch ->
                    if (i > 0 && i % 3 == 0) append(' ')
                    append(ch)
                }
            }
        } else {
            frac
        }
        return buildString {
            if (neg) append('−')
            append(groupedInt)
            // The dot is kept even with an empty fraction, so "5." stays "5.".
            if (dot >= 0) {
                append('.')
                append(groupedFrac)
            }
            append(exp)
        }
    }
}
