/*
 * Builds the pages of the TABLE and VECTOR modes in code, as TablePanelLambda and
 * VectorPanelLambda ask for them: each call fills the given container with the page of one tab.
 * Fields are read through MathEngine.evaluate, so an empty or malformed field shows the engine's
 * own error text instead of a result.
 */
package top.drarivan.calculatorblack991.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import top.drarivan.calculatorblack991.data.engine.MathEngine
import top.drarivan.calculatorblack991.domain.model.AngleUnit
import top.drarivan.calculatorblack991.domain.model.CalcSkin

object ScientificModesView {

    /** Colours of a mode page, picked from skin.isLight as in SecondaryPanelsView. */
    data class Palette(val bg: Int, val card: Int, val ink: Int, val subInk: Int, val accent: Int) {
        companion object {
            fun of(skin: CalcSkin) = if (skin.isLight)
                Palette(0xFFF2F4F2.toInt(), Color.WHITE, 0xFF1A1E22.toInt(), 0xFF5A626A.toInt(), 0xFF1F6FEB.toInt())
            else Palette(0xFF1C1E1D.toInt(), 0xFF0A0B0B.toInt(), 0xFFE6EAE6.toInt(), 0xFFA2A8A4.toInt(), 0xFFD9B24C.toInt())
        }
    }

    private fun Activity.dp(v: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics).toInt()

    /** A real number from a field through the engine, or the engine's error text. */
    private fun num(text: String, angleUnit: AngleUnit): Pair<Double?, String?> {
        val out = MathEngine.evaluate(text, angleUnit, emptyMap())
        val c = out.complex
        return if (out.error != null || c == null) null to (out.error ?: "Math ERROR") else c.re to null
    }

    private fun field(act: Activity, p: Palette, hint: String, value: String) = EditText(act).apply {
        this.hint = hint; setText(value); setTextColor(p.ink); setHintTextColor(p.subInk)
        typeface = Typeface.MONOSPACE; textSize = 15f; isSingleLine = true
    }

    private fun line(act: Activity, p: Palette, text: String, color: Int = p.ink) = TextView(act).apply {
        this.text = text; setTextColor(color); textSize = 15f; typeface = Typeface.MONOSPACE
        setPadding(act.dp(4f), act.dp(4f), act.dp(4f), act.dp(4f))
    }

    /**
     * Tab 0 lists x and f(x) over range "start:end[:step]" (step 1 when left out); tab 1 edits both
     * and hands them to callback, which rebuilds the panel.
     */
    fun buildTablePanel(
        act: Activity, p: Palette, fStr: String, range: String, skin: CalcSkin, isEn: Boolean,
        angleUnit: AngleUnit, callback: (String, String) -> Unit, index: Int, container: LinearLayout,
    ) {
        container.setBackgroundColor(p.bg)
        if (index == 1) {
            val f = field(act, p, "f(x)", fStr)
            val r = field(act, p, if (isEn) "start:end:step" else "inicio:fin:paso", range)
            container.addView(f); container.addView(r)
            container.addView(Button(act).apply {
                text = if (isEn) "Table" else "Tabla"
                setOnClickListener { callback(f.text.toString(), r.text.toString()) }
            })
            return
        }
        container.addView(line(act, p, "f(x) = $fStr", p.accent))
        val bounds = range.split(':').map { num(it, angleUnit) }
        val err = bounds.firstOrNull { it.second != null }?.second
            ?: if (bounds.size !in 2..3) "Syntax ERROR" else null
        if (err != null) { container.addView(line(act, p, err, skin.lcdInk)); return }
        val start = bounds[0].first!!
        val end = bounds[1].first!!
        val step = bounds.getOrNull(2)?.first ?: 1.0
        if (step <= 0.0 || (end - start) / step > 200) { container.addView(line(act, p, "Range ERROR", skin.lcdInk)); return }
        var i = 0
        while (start + i * step <= end + step * 1e-9) {
            val x = start + i * step
            val y = MathEngine.evaluate(fStr, angleUnit, mapOf("x" to x))
            container.addView(line(act, p, "${MathEngine.formatReal(x)}\t${y.error ?: y.formattedDecimal}"))
            i++
        }
    }

    /**
     * Tab 0 edits vectors A and B in place; its button calls callback(1) once every field reads as
     * a number. Tab 1 shows MathEngine.analyzeVector3D of the two.
     */
    fun buildVectorPanel(
        act: Activity, p: Palette, vectorA: DoubleArray, vectorB: DoubleArray, skin: CalcSkin, isEn: Boolean,
        angleUnit: AngleUnit, callback: (Int) -> Unit, index: Int, container: LinearLayout,
    ) {
        container.setBackgroundColor(p.bg)
        fun vec(v: DoubleArray?) = v?.joinToString(", ", "(", ")") { MathEngine.formatReal(it) } ?: "—"
        if (index == 1) {
            val r = MathEngine.analyzeVector3D(vectorA, vectorB, angleUnit)
            listOf(
                "A = ${vec(vectorA)}", "B = ${vec(vectorB)}", "A+B = ${vec(r.sum)}", "A−B = ${vec(r.diff)}",
                "A·B = ${MathEngine.formatReal(r.dot)}", "A×B = ${vec(r.cross)}",
                "|A| = ${MathEngine.formatReal(r.normU)}", "|B| = ${MathEngine.formatReal(r.normV)}",
                "∠(A,B) = ${if (r.angleInUnit.isNaN()) "Math ERROR" else MathEngine.formatReal(r.angleInUnit)}",
                "proj(A→B) = ${vec(r.projUonV)}",
            ).forEach { container.addView(line(act, p, it)) }
            container.addView(Button(act).apply { text = if (isEn) "Edit" else "Editar"; setOnClickListener { callback(0) } })
            return
        }
        val fields = listOf(vectorA, vectorB).flatMapIndexed { vi, v ->
            v.indices.map { k -> field(act, p, "${"AB"[vi]}${"xyz"[k]}", MathEngine.formatReal(v[k])) }
        }
        fields.chunked(3).forEach { row ->
            container.addView(LinearLayout(act).apply {
                row.forEach { addView(it, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)) }
            })
        }
        val msg = line(act, p, "", skin.lcdInk)
        container.addView(Button(act).apply {
            text = if (isEn) "Calculate" else "Calcular"
            setOnClickListener {
                val read = fields.map { num(it.text.toString(), angleUnit) }
                val err = read.firstOrNull { it.second != null }?.second
                if (err != null) { msg.text = err; return@setOnClickListener }
                read.forEachIndexed { k, (x, _) -> (if (k < 3) vectorA else vectorB)[k % 3] = x!! }
                callback(1)
            }
        })
        container.addView(msg)
    }
}
