/*
 * Builds the calculator's secondary screens entirely in code: a full-screen unit converter, a
 * scientific-constants browser and a tabbed settings panel, each returned as a View for the caller
 * to host. It also builds and shows two dialogs itself, a graph gallery and a calculation-mode
 * sheet. Every builder first derives its palette from skin.isLight, then assembles a fixed header
 * bar and a body that is thrown away and rebuilt whenever something changes. Converter and
 * settings state lives in local vars captured by click and text listeners, and a lateinit render
 * lambda lets those listeners redraw the body. Results leave only through caller callbacks such as
 * onInsertValue, onInsertConstant, onStateChanged and onSelectPreset.
 */
package top.drarivan.calculatorblack991.ui

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.Html
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.util.Locale
import kotlin.jvm.internal.Ref
import top.drarivan.calculatorblack991.data.engine.MathEngine
import top.drarivan.calculatorblack991.data.formulas.XenonAssetsRepository
import top.drarivan.calculatorblack991.data.updater.DrarivanAppUpdater
import top.drarivan.calculatorblack991.domain.model.AngleUnit
import top.drarivan.calculatorblack991.domain.model.AppLanguage
import top.drarivan.calculatorblack991.domain.model.CalcSkin
import top.drarivan.calculatorblack991.domain.model.NumberFormatMode
import top.drarivan.calculatorblack991.domain.model.UnitCategory

/**
 * Paneles secundarios a pantalla completa (conversor de unidades, constantes científicas y ajustes)
 * y diálogos de galería de gráficas y modo de cálculo.
 *
 * Toda la UI se construye por código y toma sus colores del skin aplicado (claro/oscuro).
 */
object SecondaryPanelsView {

    // ── Helpers de construcción ──────────────────────────────────────────────────────────────
    private fun Activity.dp(v: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics).toInt()

    /**
     * Float variant of dp for APIs that take fractional pixels, such as corner radii. Unlike dp it
     * keeps the fraction: 20dp at density 2.625 stays 52.5f.
     */
    private fun Activity.dpF(v: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics)

    /**
     * Rounded-rectangle background shared by cards, chips, inputs and segmented controls; r and sw
     * are in dp and are converted here, so callers never pass pixels.
     */
    private fun rounded(act: Activity, fill: Int, r: Float, stroke: Int = 0, sw: Float = 0f) =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = act.dpF(r)
            setColor(fill)
            // The stroke is drawn only when both a width and a non-zero colour are given. Its
            // pixel width is floored at 1 because dp truncates: 1dp at density 0.75 gives 0.75,
            // which toInt makes 0, then coerceAtLeast brings it back to 1.
            if (sw > 0f && stroke != 0) setStroke(act.dp(sw).coerceAtLeast(1), stroke)
        }

    /** Botón de 44dp con un glifo de CalcIconDrawable centrado (barra superior y cierre de diálogos). */
    private fun iconBtn(act: Activity, glyph: CalcGlyph, color: Int, onClick: () -> Unit): View =
        FrameLayout(act).apply {
            // The 44dp square frame is the whole touch target, so the click area stays large while
            // the icon inside is only 22dp.
            layoutParams = LinearLayout.LayoutParams(act.dp(44f), act.dp(44f))
            setOnClickListener { onClick() }
            val img = ImageView(act).apply {
                // The drawable is requested at the same 22dp pixel size as the ImageView below, so
                // it is shown at its native size.
                setImageDrawable(CalcIconDrawable(glyph, color, act.dp(22f)))
            }
            // Gravity.CENTER on the frame params centres the 22dp icon in the 44dp box, leaving
            // 11dp on every side.
            addView(img, FrameLayout.LayoutParams(act.dp(22f), act.dp(22f), Gravity.CENTER))
        }

    // ════════════════════════════════════════════════════════════════════════════════════════
    // 1) CONVERSOR DE UNIDADES (panel fullscreen, paleta por skin)
    // ════════════════════════════════════════════════════════════════════════════════════════

    /**
     * Conversor de unidades a pantalla completa: menú de categorías, conversiones directas
     * CONV (01–40) y sub-páginas por categoría con chips para elegir la unidad de origen.
     */
    fun buildUnitConverter(
        act: Activity,
        skin: CalcSkin,
        isEn: Boolean,
        initialTab: Int,
        initialInput: String,
        onBack: () -> Unit,
        onInsertValue: (String) -> Unit,
    ): View {
        // Each colour is picked once from skin.isLight and captured by every row built below. A
        // skin change therefore needs a fresh call to buildUnitConverter; existing views are not
        // recoloured.
        val bg = if (skin.isLight) 0xFFF2F4F2.toInt() else 0xFF1C1E1D.toInt()
        val barBg = if (skin.isLight) Color.WHITE else 0xFF191B1A.toInt()
        val cardFill = if (skin.isLight) Color.WHITE else 0xFF0A0B0B.toInt()
        val textPri = if (skin.isLight) 0xFF1A1E22.toInt() else 0xFFE6EAE6.toInt()
        val textMuted = if (skin.isLight) 0xFF5A626A.toInt() else 0xFFA2A8A4.toInt()
        val accent = if (skin.isLight) 0xFF1F6FEB.toInt() else 0xFFD9B24C.toInt()
        val onAccent = if (skin.isLight) Color.WHITE else 0xFF141106.toInt()

        // Only initialTab == 1 opens straight into CONV; 0 and every other value start on the
        // category menu.
        var mode = if (initialTab == 1) -2 else -1   // -1 menú categorías · -2 CONV · ≥0 índice de categoría
        val unitIdx = Ref.IntRef()                   // unidad de origen seleccionada dentro de la categoría
        // A blank initial value falls back to "1", so the first render of any page already shows
        // non-trivial results.
        val input = Ref.ObjectRef<String>().apply { element = if (initialInput.isBlank()) "1" else initialInput }
        // search lives outside renderBody so the CONV filter text survives re-renders and returns
        // when the user goes back to CONV from the menu.
        val search = Ref.ObjectRef<String>().apply { element = "" }

        // root stacks the fixed header above bodyHost; only bodyHost's content changes between
        // pages.
        val root = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(bg) }
        // titleTv is kept in a val because each page in renderBody rewrites its text to the
        // current page's title.
        val titleTv = TextView(act).apply {
            text = if (isEn) "Unit Converter" else "Conversor de unidades"
            setTextColor(textPri); textSize = 19f; typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            setPadding(act.dp(10f), 0, 0, 0)
        }
        val header = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(barBg); setPadding(act.dp(4f), act.dp(4f), act.dp(12f), act.dp(4f))
        }
        // Declared lateinit because the back button, category rows and chips must call renderBody
        // before the lambda is assigned further down. Every such call happens after the final
        // renderBody() at the end of the builder, so the var is always initialised by then.
        lateinit var renderBody: () -> Unit
        // Worked cases: opened with initialTab 1, mode is -2, so back calls onBack at once. Opened
        // with any other initialTab, the menu (mode -1) exits, while CONV entered from the menu
        // (mode -2) and any category page (mode ≥ 0) return to the menu.
        header.addView(iconBtn(act, CalcGlyph.BACK, textPri) {
            // Desde el menú (o desde CONV abierto directamente) sale; desde una sub-página vuelve al menú.
            if (mode < 0 && (mode != -2 || initialTab == 1)) onBack()
            else { mode = -1; renderBody() }
        })
        // Weight 1 with zero width lets the title take all space left after the 44dp back button.
        header.addView(titleTv, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // The header has a fixed 54dp height, matching the constants and settings panels.
        root.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, act.dp(54f)))

        // bodyHost is emptied and refilled by renderBody, so any view kept from an earlier page
        // becomes detached after the next render.
        val bodyHost = FrameLayout(act)
        // Zero height with weight 1 gives the body everything below the header.
        root.addView(bodyHost, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        // Rebuilds the body from scratch for the current mode inside a new ScrollView. As a
        // result, scroll position and input focus reset on every re-render, including each chip
        // tap.
        renderBody = {
            bodyHost.removeAllViews()
            val scroll = ScrollView(act)
            val body = LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(act.dp(14f), act.dp(8f), act.dp(14f), act.dp(24f))
            }
            when (mode) {
                -1 -> {   // menú de categorías
                    // The menu restores the converter title, which a category page or CONV may
                    // have replaced.
                    titleTv.text = if (isEn) "Unit Converter" else "Conversor de unidades"
                    // Categories come from MathEngine.UNIT_CATEGORIES and are looked up by id
                    // below; the menu order is set here, not by the list order.
                    val cats = MathEngine.UNIT_CATEGORIES
                    // Local helper that appends one tappable card with a title, an optional
                    // subtitle and a trailing chevron to this render's body.
                    fun addCatRow(title: String, subtitle: String, onClick: () -> Unit) {
                        val row = LinearLayout(act).apply {
                            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                            background = rounded(act, cardFill, 10f)
                            setPadding(act.dp(16f), act.dp(15f), act.dp(14f), act.dp(15f))
                            layoutParams = LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                            ).apply { bottomMargin = act.dp(10f) }
                            setOnClickListener { onClick() }
                        }
                        val col = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
                        col.addView(TextView(act).apply {
                            text = title; setTextColor(textPri); textSize = 16f
                            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                        })
                        // The subtitle line is left out when it is empty, so a card without one is
                        // a single line high.
                        if (subtitle.isNotEmpty()) col.addView(TextView(act).apply {
                            text = subtitle
                            setTextColor(textMuted); textSize = 12f; setPadding(0, act.dp(2f), 0, 0)
                        })
                        row.addView(col, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                        row.addView(ImageView(act).apply {
                            setImageDrawable(CalcIconDrawable(CalcGlyph.CHEVRON_RIGHT, textMuted, act.dp(16f)))
                        }, LinearLayout.LayoutParams(act.dp(16f), act.dp(16f)))
                        body.addView(row)
                    }
                    // An id that is not found gives index 0 instead of -1, so the card opens the
                    // first category rather than failing on cats[-1].
                    fun catIndex(id: String) = cats.indexOfFirst { it.id == id }.coerceAtLeast(0)
                    fun addCategory(id: String) {
                        val idx = catIndex(id)
                        val c = cats[idx]
                        // The subtitle lists every unit symbol of the category joined with " · ",
                        // so the user sees which units the page converts.
                        addCatRow(if (isEn) c.nameEn else c.nameEs, c.units.joinToString(" · ") { it.symbol }) {
                            // Entering a category always resets the source unit to its first
                            // entry, because an index from another category would not match these
                            // units.
                            mode = idx; unitIdx.element = 0; renderBody()
                        }
                    }
                    // CONV 01–40 (atajo al conversor directo).
                    addCatRow("CONV (01–40)",
                        if (isEn) "40 direct conversions (in►cm, °F►°C, hp►kW...)"
                        else "40 conversiones directas (in►cm, °F►°C, hp►kW...)",
                    ) { mode = -2; renderBody() }
                    // The three section headers split the categories into fixed groups by id; a
                    // category that is not listed here is not reachable from the menu.
                    body.addView(sectionHeader(act, textMuted, if (isEn) "Dimension" else "Dimensión"))
                    listOf("length", "area", "volume").forEach { addCategory(it) }
                    body.addView(sectionHeader(act, textMuted, if (isEn) "Useful" else "Útiles"))
                    listOf("temp", "speed", "data").forEach { addCategory(it) }
                    body.addView(sectionHeader(act, textMuted, if (isEn) "Mechanics" else "Mecánica"))
                    listOf("mass", "pressure", "energy", "power").forEach { addCategory(it) }
                }
                -2 -> {   // CONV (01–40): conversiones directas; un clic inserta el resultado en el display
                    titleTv.text = "CONV (01–40)"
                    // The conversion list is loaded from XenonAssetsRepository on each CONV render
                    // and captured by both text watchers below.
                    val convs = XenonAssetsRepository.loadMetricConversions(act)
                    val pair = LinearLayout(act).apply {
                        orientation = LinearLayout.HORIZONTAL
                        setPadding(0, 0, 0, act.dp(10f))
                    }
                    // content is created before the watchers so their renderConvs calls refill it
                    // in place, leaving the two EditTexts and their focus untouched while typing.
                    val content = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
                    // setText runs before the watcher is attached, so filling the field with the
                    // stored input does not trigger a render; the explicit renderConvs at the end
                    // of this branch does the first fill.
                    val et = EditText(act).apply {
                        setText(input.element); hint = "1"; setTextColor(textPri); setHintTextColor(textMuted)
                        textSize = 15f; typeface = Typeface.MONOSPACE
                        // The number keyboard allows a sign and a decimal point. Anything that
                        // still does not parse is handled by renderConvs, which falls back to 1.0.
                        inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                                android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL or
                                android.text.InputType.TYPE_NUMBER_FLAG_SIGNED
                        background = rounded(act, cardFill, 8f, Color.argb(55, 160, 165, 160), 1f)
                        setPadding(act.dp(10f), act.dp(9f), act.dp(10f), act.dp(9f))
                        // Each edit stores the raw text in the shared input holder before
                        // redrawing, so the value is kept when the user leaves CONV.
                        addTextChangedListener(ConvListValueWatcher(input, content, search, convs,
                            act, cardFill, onInsertValue, onAccent, accent, textPri, textMuted))
                    }
                    val searchEt = EditText(act).apply {
                        setText(search.element)
                        hint = if (isEn) "Filter (km, °F, lb)..." else "Filtrar (km, °F, lb)..."
                        setTextColor(textPri); setHintTextColor(textMuted); textSize = 14f
                        isSingleLine = true
                        background = rounded(act, cardFill, 8f, Color.argb(55, 160, 165, 160), 1f)
                        setPadding(act.dp(10f), act.dp(9f), act.dp(10f), act.dp(9f))
                        // Filter edits update the shared search holder and redraw only the
                        // conversion rows, keeping the value field as it is.
                        addTextChangedListener(ConvSearchWatcher(search, content, input, convs,
                            act, cardFill, onInsertValue, onAccent, accent, textPri, textMuted))
                    }
                    // The value box has a fixed 96dp width and the filter field takes the rest
                    // through weight 1.
                    pair.addView(et, LinearLayout.LayoutParams(act.dp(96f), ViewGroup.LayoutParams.WRAP_CONTENT)
                        .apply { rightMargin = act.dp(8f) })
                    pair.addView(searchEt, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    body.addView(pair)
                    body.addView(content)
                    // First fill of the list, needed because setText ran before the watchers were
                    // attached.
                    buildUnitConverterRenderConvs(content, input, search, convs, act, cardFill, onInsertValue, onAccent, accent, textPri, textMuted)
                }
                else -> {  // sub-página de una categoría con chips de unidad de origen
                    val cats = MathEngine.UNIT_CATEGORIES
                    // mode is clamped into the category indices, so an out-of-range mode shows the
                    // nearest end of the list instead of throwing.
                    val cat = cats[mode.coerceIn(cats.indices)]
                    titleTv.text = if (isEn) cat.nameEn else cat.nameEs

                    val chipScroll = HorizontalScrollView(act).apply { isHorizontalScrollBarEnabled = false }
                    val chipRow = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
                    // One chip per unit; the chip whose index equals unitIdx is drawn with the
                    // accent fill and onAccent text.
                    cat.units.forEachIndexed { idx, u ->
                        val sel = idx == unitIdx.element
                        val chip = TextView(act).apply {
                            text = u.symbol; setTextColor(if (sel) onAccent else textPri); textSize = 13f
                            typeface = Typeface.DEFAULT_BOLD
                            background = rounded(act, if (sel) accent else cardFill, 8f)
                            setPadding(act.dp(14f), act.dp(8f), act.dp(14f), act.dp(8f))
                            // A chip tap re-renders the whole page. The value survives because
                            // updateRes has already copied it into the shared input var.
                            setOnClickListener { unitIdx.element = idx; renderBody() }
                        }
                        chipRow.addView(chip, LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ).apply { rightMargin = act.dp(6f) })
                    }
                    chipScroll.addView(chipRow)
                    body.addView(chipScroll, LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ).apply { bottomMargin = act.dp(10f) })

                    // resView is created before valInput so the watcher's updateRes calls redraw
                    // only the result rows and do not recreate the field being edited.
                    val resView = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
                    // As in CONV, setText runs before the watcher is attached, so restoring the
                    // stored value does not trigger an early update.
                    val valInput = EditText(act).apply {
                        setText(input.element); hint = "0"; setTextColor(textPri); setHintTextColor(textMuted)
                        textSize = 20f; typeface = Typeface.MONOSPACE
                        inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                                android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL or
                                android.text.InputType.TYPE_NUMBER_FLAG_SIGNED
                        background = rounded(act, cardFill, 8f, Color.argb(60, 160, 165, 160), 1f)
                        setPadding(act.dp(14f), act.dp(12f), act.dp(14f), act.dp(12f))
                        // A null Editable becomes "", which updateRes turns into 0.0.
                        addTextChangedListener(ConverterValueWatcher(input, resView, cat, unitIdx,
                            act, cardFill, isEn, onInsertValue, accent, textMuted, textPri))
                    }
                    body.addView(valInput, LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ).apply { bottomMargin = act.dp(10f) })
                    body.addView(resView)
                    // Initial fill of the result rows for the current value and source unit.
                    buildUnitConverterUpdateRes(input, resView, cat, unitIdx, act, cardFill, isEn, onInsertValue, accent, textMuted, textPri, input.element)
                }
            }
            scroll.addView(body)
            bodyHost.addView(scroll, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }

        // The first render has to happen before root is returned, so the caller always receives a
        // populated view.
        renderBody()
        return root
    }

    // ── conversión numérica de una categoría ──────────────────────────────
    fun buildUnitConverterUpdateRes(
        input: Ref.ObjectRef<String>, resView: LinearLayout, cat: UnitCategory, unitIdx: Ref.IntRef, act: Activity,
        cardFill: Int, isEn: Boolean, onInsertValue: (String) -> Unit, accent: Int, textMuted: Int, textPri: Int, inp: String,
    ) {
        // Fills resView with one row per unit of cat and also writes inp back into the shared
        // input var. That write is what carries a typed value from a category page to CONV or
        // to another category.
        input.element = inp
        resView.removeAllViews()
        // Text that does not parse, such as "", "-" or "1e", is treated as 0.0, so every row
        // then shows the formatted zero rather than an error.
        val v = inp.toDoubleOrNull() ?: 0.0
        // The typed value is passed through toBase of the selected source unit. unitIdx is
        // clamped into the unit indices, so the category must have at least one unit. Example:
        // with 3 units and unitIdx 5, the clamp uses index 2.
        val base = cat.units[unitIdx.element.coerceIn(cat.units.indices)].toBase(v)
        // Every unit, the source included, gets a row, each obtained by fromBase on the same
        // base value and formatted through MathEngine.formatReal.
        for (def in cat.units) {
            val out = MathEngine.formatReal(def.fromBase(base))
            val row = LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                background = rounded(act, cardFill, 8f)
                setPadding(act.dp(14f), act.dp(12f), act.dp(14f), act.dp(12f))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { bottomMargin = act.dp(6f) }
            }
            // Clic: copia al portapapeles; pulsación larga: inserta el valor en el display.
            row.setOnClickListener {
                // Copies the same formatted string the row shows, without the unit symbol; the
                // toast adds the symbol only for display.
                val cm = act.getSystemService(Activity.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("Unit", out))
                Toast.makeText(act, if (isEn) "Copied: $out ${def.symbol}" else "Copiado: $out ${def.symbol}", Toast.LENGTH_SHORT).show()
            }
            // Returning true consumes the long press, so the click listener does not also copy
            // the value when the finger lifts.
            row.setOnLongClickListener { onInsertValue(out); true }
            val colLabel = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
            colLabel.addView(TextView(act).apply {
                text = def.symbol; setTextColor(accent); textSize = 15f; typeface = Typeface.DEFAULT_BOLD
            })
            colLabel.addView(TextView(act).apply {
                text = if (isEn) def.labelEn else def.labelEs
                setTextColor(textMuted); textSize = 11.5f
            })
            // Weight 1 on the label column pushes the monospace result to the right edge of
            // the row.
            row.addView(colLabel, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(TextView(act).apply {
                text = out; setTextColor(textPri); textSize = 16.5f; typeface = Typeface.MONOSPACE
            })
            resView.addView(row)
        }
    }

    /** Lista de conversiones directas filtrada por orden, símbolo o descripción; clic inserta el resultado. */
    fun buildUnitConverterRenderConvs(
        content: LinearLayout,
        input: Ref.ObjectRef<String>,
        search: Ref.ObjectRef<String>,
        convs: List<XenonAssetsRepository.MetricConvEntry>,
        act: Activity,
        cardFill: Int,
        onInsertValue: (String) -> Unit,
        onAccent: Int,
        accent: Int,
        textPri: Int,
        textMuted: Int,
    ) {
        // Redraws the CONV rows from scratch on every keystroke in either field.
        content.removeAllViews()
        // Unlike the category pages, unparsable input falls back to 1.0 here. An empty box
        // therefore shows each conversion of one unit, matching the "1" hint.
        val v = input.element.toDoubleOrNull() ?: 1.0
        // Lowercasing with Locale.US keeps the match independent of the device locale; for
        // example, "I" does not turn into a dotless i under a Turkish locale.
        val q = search.element.trim().lowercase(Locale.US)
        for (entry in convs) {
            // An empty query shows every entry. Otherwise an entry stays if the query occurs in
            // its order, symbol or description. The order string is compared without lowercasing,
            // while symbol and description are lowercased first.
            if (q.isNotEmpty()
                && !entry.order.contains(q)
                && !entry.symbol.lowercase(Locale.US).contains(q)
                && !entry.desc.lowercase(Locale.US).contains(q)
            ) continue
            val r = XenonAssetsRepository.applyMetricConversion(entry, v)
            // A result that is infinite or NaN shows "—". Tapping that row inserts the dash string
            // itself through onInsertValue.
            val out = if (r.isFinite()) MathEngine.formatReal(r) else "—"
            val row = LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                background = rounded(act, cardFill, 8f)
                setPadding(act.dp(12f), act.dp(10f), act.dp(12f), act.dp(10f))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { bottomMargin = act.dp(6f) }
                // Unlike the category pages, a single tap here inserts the formatted result; there
                // is no copy-to-clipboard action.
                setOnClickListener { onInsertValue(out) }
            }
            // The order badge has a fixed 32dp width so the symbol columns of all rows line up.
            row.addView(TextView(act).apply {
                text = entry.order; setTextColor(onAccent); textSize = 11.5f
                typeface = Typeface.MONOSPACE; gravity = Gravity.CENTER
                background = rounded(act, accent, 5f)
                setPadding(act.dp(6f), act.dp(3f), act.dp(6f), act.dp(3f))
            }, LinearLayout.LayoutParams(act.dp(32f), ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = act.dp(10f) })
            val col = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
            col.addView(TextView(act).apply {
                text = entry.symbol; setTextColor(textPri); textSize = 14.5f; typeface = Typeface.DEFAULT_BOLD
            })
            col.addView(TextView(act).apply {
                text = entry.desc; setTextColor(textMuted); textSize = 11.5f
                // Long descriptions are cut to one line with an ellipsis so every row keeps the
                // same height.
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            })
            row.addView(col, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(TextView(act).apply {
                text = out; setTextColor(accent); textSize = 14.5f; typeface = Typeface.MONOSPACE
                setPadding(act.dp(8f), 0, 0, 0)
            })
            content.addView(row)
        }
    }

    /**
     * Muted bold label placed between category cards on the converter menu, with extra top padding
     * to separate the groups.
     */
    private fun sectionHeader(act: Activity, color: Int, text: String): View =
        TextView(act).apply {
            this.text = text; setTextColor(color); textSize = 14.5f
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            setPadding(act.dp(2f), act.dp(12f), act.dp(2f), act.dp(8f))
        }

    // ════════════════════════════════════════════════════════════════════════════════════════
    // 2) CONSTANTES CIENTÍFICAS
    // ════════════════════════════════════════════════════════════════════════════════════════

    /**
     * Buscador de constantes científicas agrupadas por grupo, filtrables por nombre, símbolo o grupo;
     * un clic inserta el valor de la constante.
     */
    fun buildConstantsBrowser(
        act: Activity,
        skin: CalcSkin,
        isEn: Boolean,
        onBack: () -> Unit,
        onInsertConstant: (Double, String) -> Unit,
    ): View {
        // Palette picked once from skin.isLight. The constant cards use a different dark fill from
        // the converter cards.
        val bg = if (skin.isLight) 0xFFF2F4F2.toInt() else 0xFF1C1E1D.toInt()
        val cardFill = if (skin.isLight) Color.WHITE else 0xFF131514.toInt()
        val textPri = if (skin.isLight) 0xFF1A1E22.toInt() else 0xFFE6EAE6.toInt()
        val textMuted = if (skin.isLight) 0xFF5A626A.toInt() else 0xFFA2A8A4.toInt()
        val accent = if (skin.isLight) 0xFF1F6FEB.toInt() else 0xFFD9B24C.toInt()

        // Constants are loaded once per build. The filter below only changes which of them are
        // drawn, never the list itself.
        val consts = XenonAssetsRepository.loadConstants(act)

        val root = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(bg) }
        // Barra superior.
        val header = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(if (skin.isLight) Color.WHITE else 0xFF191B1A.toInt())
            setPadding(act.dp(4f), act.dp(4f), act.dp(12f), act.dp(4f))
        }
        header.addView(iconBtn(act, CalcGlyph.BACK, textPri, onBack))
        header.addView(TextView(act).apply {
            // The count in the title is the full list size and does not change while filtering.
            text = if (isEn) "Scientific Constants (${consts.size})"
            else "Constantes científicas (${consts.size})"
            setTextColor(textPri); textSize = 18f
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            setPadding(act.dp(8f), 0, 0, 0)
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, act.dp(54f)))

        val content = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(act.dp(12f), act.dp(4f), act.dp(12f), act.dp(24f))
        }
        // The search field sits outside the ScrollView, so it stays visible while the results
        // scroll.
        val search = EditText(act).apply {
            hint = if (isEn) "Search constant (Planck, c, Avogadro)..."
            else "Buscar constante (Planck, c, Avogadro)..."
            setTextColor(textPri); setHintTextColor(textMuted); textSize = 14f
            isSingleLine = true
            background = rounded(act, cardFill, 8f, Color.argb(55, 160, 165, 160), 1f)
            setPadding(act.dp(12f), act.dp(9f), act.dp(12f), act.dp(9f))
        }
        val searchLp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            leftMargin = act.dp(12f); rightMargin = act.dp(12f); topMargin = act.dp(8f); bottomMargin = act.dp(4f)
        }
        root.addView(search, searchLp)

        val scroll = ScrollView(act)
        scroll.addView(content)
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        // Every edit reruns buildConstantsBrowserRenderList with the full current text.
        search.addTextChangedListener(ConstantsSearchWatcher(content, consts, act, accent, cardFill, onInsertConstant, textPri, textMuted))
        // An empty query draws the complete grouped list before the view is returned.
        buildConstantsBrowserRenderList(content, consts, act, accent, cardFill, onInsertConstant, textPri, textMuted, "")
        return root
    }

    // Redraws the whole list for a query and inserts a group header whenever the group differs
    // from the previous drawn constant. A group split into several runs in the list order
    // therefore gets one header per run.
    fun buildConstantsBrowserRenderList(
        content: LinearLayout, consts: List<XenonAssetsRepository.SciConstantEntry>, act: Activity, accent: Int,
        cardFill: Int, onInsertConstant: (Double, String) -> Unit, textPri: Int, textMuted: Int, query: String,
    ) {
        content.removeAllViews()
        // Same normalisation as the CONV filter: trimmed and lowercased with Locale.US before
        // matching name, symbol or group.
        val q = query.trim().lowercase(Locale.US)
        // Reset on each call, so the first drawn constant always gets a header, even when the
        // filter hides earlier members of its group.
        var currentGroup = ""
        consts.forEach { c ->
            if (q.isNotEmpty()
                && !c.name.lowercase(Locale.US).contains(q)
                && !c.symbol.lowercase(Locale.US).contains(q)
                && !c.group.lowercase(Locale.US).contains(q)
            ) return@forEach
            // Groups are compared only against the last drawn one. For example, groups A, A,
            // B, A produce the headers A, B and A.
            if (c.group != currentGroup) {
                currentGroup = c.group
                content.addView(TextView(act).apply {
                    text = currentGroup; setTextColor(accent); textSize = 13f
                    typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                    setPadding(act.dp(4f), act.dp(10f), act.dp(4f), act.dp(6f))
                })
            }
            val row = LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                background = rounded(act, cardFill, 8f)
                setPadding(act.dp(12f), act.dp(10f), act.dp(12f), act.dp(10f))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { bottomMargin = act.dp(6f) }
                // Passes the numeric value and the symbol, so the caller can insert either
                // one.
                setOnClickListener { onInsertConstant(c.value, c.symbol) }
            }
            row.addView(TextView(act).apply {
                text = c.symbol; setTextColor(accent); textSize = 16.5f
                typeface = Typeface.create("serif", Typeface.BOLD_ITALIC)
            }, LinearLayout.LayoutParams(act.dp(48f), ViewGroup.LayoutParams.WRAP_CONTENT))
            row.addView(LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }.also { col ->
                col.addView(TextView(act).apply { text = c.name; setTextColor(textPri); textSize = 13.8f })
                col.addView(TextView(act).apply {
                    // The value is printed through Double's own toString and then run through
                    // Html.fromHtml together with unitHtml, so markup in the unit string, such
                    // as superscripts, is rendered.
                    text = Html.fromHtml("${c.value}  ${c.unitHtml}", Html.FROM_HTML_MODE_COMPACT)
                    setTextColor(textMuted); textSize = 11.8f; typeface = Typeface.MONOSPACE
                })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            content.addView(row)
        }
    }

    // ════════════════════════════════════════════════════════════════════════════════════════
    // 3) AJUSTES / MENÚ UNIFICADO (tabs, paleta por skin, pantalla fullscreen)
    // ════════════════════════════════════════════════════════════════════════════════════════

    /** Estado consultable/actualizable del panel de ajustes. */
    data class SettingsState(
        val angleUnit: AngleUnit,
        val formatMode: NumberFormatMode,
        val language: AppLanguage,
        val hapticsEnabled: Boolean,
        val soundEnabled: Boolean,
        val pocketKeyboard: Boolean,
        val showExactDefault: Boolean,
        /** Precedencia de la multiplicación implícita: true = 1/2π=1/(2*π); false = 1/2π=1/2*π. */
        val impliedHighPrecedence: Boolean = false,
        /** Cálculo de %: true = aditivo (100+20%=120), false = 100+20%=100.2. */
        val pctAdditive: Boolean = true,
    )

    /**
     * Panel de ajustes con tabs y paleta por skin: Común / App / Pantalla / Teclado /
     * Formato / Acerca de. Cada cambio se notifica inmediatamente vía [onStateChanged].
     */
    fun buildTabbedSettings(
        act: Activity,
        skin: CalcSkin,
        state: SettingsState,
        isEn: Boolean,
        onBack: () -> Unit,
        onOpenThemes: () -> Unit,
        initialTab: Int = 0,
        onStateChanged: (SettingsState) -> Unit,
    ): View {
        val bg = if (skin.isLight) 0xFFF4F5F4.toInt() else 0xFF1C1E1D.toInt()
        val barBg = if (skin.isLight) Color.WHITE else 0xFF191B1A.toInt()
        val cardFill = if (skin.isLight) 0xFFE3E6E4.toInt() else 0xFF2B2D2C.toInt()
        val dividerCol = if (skin.isLight) 0xFFDADEDA.toInt() else 0xFF2B2E2C.toInt()
        val textPri = if (skin.isLight) 0xFF1A1E22.toInt() else 0xFFE6EAE6.toInt()
        val textMuted = if (skin.isLight) 0xFF5A626A.toInt() else 0xFFA2A8A4.toInt()
        val accent = if (skin.isLight) 0xFF1F6FEB.toInt() else 0xFFD9B24C.toInt()
        val onAccent = if (skin.isLight) Color.WHITE else 0xFF141106.toInt()

        /**
         * st holds the latest settings. Each change replaces it with a copy and sends the whole
         * new state to onStateChanged, so the caller never receives a partial update.
         */
        var st = state
        /**
         * Index of the selected tab, shared by the tab strip and the body renderer; it must stay
         * in step with the order of the tabs list.
         */
        var tab = initialTab
        val root = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(bg) }

        val header = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(barBg); setPadding(act.dp(4f), act.dp(4f), act.dp(12f), act.dp(4f))
        }
        header.addView(iconBtn(act, CalcGlyph.BACK, textPri, onBack))
        header.addView(TextView(act).apply {
            text = if (isEn) "Settings" else "Ajustes"
            setTextColor(textPri); textSize = 20f
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            setPadding(act.dp(10f), 0, 0, 0)
        })
        root.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, act.dp(54f)))

        // Tabs (scroll horizontal).
        val tabsScroll = HorizontalScrollView(act).apply { isHorizontalScrollBarEnabled = false; setBackgroundColor(barBg) }
        /**
         * The row sits inside a HorizontalScrollView, so tabs that do not fit the width can be
         * scrolled sideways.
         */
        val tabsRow = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; setPadding(act.dp(4f), 0, act.dp(4f), 0) }
        tabsScroll.addView(tabsRow)
        root.addView(tabsScroll)
        root.addView(View(act).apply { setBackgroundColor(dividerCol) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, act.dp(1f)))

        val bodyHost = FrameLayout(act)
        root.addView(bodyHost, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        /**
         * Labels in display order. Their indices are the values that the when in renderTabBody
         * switches on.
         */
        val tabs = listOf(
            if (isEn) "Common" else "Común",
            "App",
            if (isEn) "Display" else "Pantalla",
            if (isEn) "Keyboard" else "Teclado",
            if (isEn) "Format" else "Formato",
            if (isEn) "About" else "Acerca de",
        )
        /**
         * lateinit for the same reason as in the converter: tab clicks and option callbacks
         * created before the assignment call it.
         */
        lateinit var renderTabBody: () -> Unit

        /**
         * Rebuilds every tab so that exactly one, the one at index tab, gets the accent text and
         * the accent underline.
         */
        fun rebuildTabs() {
            tabsRow.removeAllViews()
            tabs.forEachIndexed { i, label ->
                val sel = i == tab
                val tv = TextView(act).apply {
                    text = label; setTextColor(if (sel) accent else textMuted); textSize = 15.5f
                    typeface = Typeface.create("sans-serif", Typeface.NORMAL)
                    maxLines = 1
                }
                val col = LinearLayout(act).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                    setPadding(act.dp(14f), act.dp(10f), act.dp(14f), 0)
                    // Both the strip and the body must be rebuilt: the strip moves the highlight
                    // and the body shows the new tab's rows.
                    setOnClickListener { tab = i; rebuildTabs(); renderTabBody() }
                }
                col.addView(tv)
                // Unselected tabs keep a transparent 2.5dp bar, so all labels sit at the same
                // height whether selected or not.
                col.addView(View(act).apply { setBackgroundColor(if (sel) accent else Color.TRANSPARENT) },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, act.dp(2.5f)).apply { topMargin = act.dp(10f) })
                tabsRow.addView(col)
            }
        }

        /**
         * Rebuilds the current tab's rows from st. Segmented callbacks call it again after each
         * change to move the highlight, and each rebuild creates a new ScrollView, which resets
         * the scroll position.
         */
        renderTabBody = {
            bodyHost.removeAllViews()
            val scroll = ScrollView(act)
            val body = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
            when (tab) {
                0 -> {   // Común
                    // The option labels must stay in AngleUnit's declaration order, because both
                    // selected and the callback map positions straight to AngleUnit.entries.
                    addSegmentedBlock(act, textPri, textMuted, cardFill, accent, onAccent, dividerCol, body,
                        title = if (isEn) "Angle unit" else "Unidad angular",
                        subtitle = null,
                        options = listOf(
                            if (isEn) "DEGREE" else "GRADOS",
                            if (isEn) "RADIAN" else "RADIANES",
                            if (isEn) "GRADIAN" else "GRADIANES",
                        ),
                        selected = AngleUnit.entries.indexOf(st.angleUnit),
                    ) { st = st.copy(angleUnit = AngleUnit.entries[it]); onStateChanged(st); renderTabBody() }
                    // Fraction is position 0 and maps to showExactDefault true. The Display tab's
                    // switch edits the same field, and each tab reads st when it is drawn.
                    addSegmentedBlock(act, textPri, textMuted, cardFill, accent, onAccent, dividerCol, body,
                        title = if (isEn) "Default output" else "Salida predeterminada",
                        subtitle = null,
                        options = listOf(if (isEn) "Fraction" else "Fracción", "Decimal"),
                        selected = if (st.showExactDefault) 0 else 1,
                    ) { st = st.copy(showExactDefault = it == 0); onStateChanged(st); renderTabBody() }
                    // Position 1 means impliedHighPrecedence true, as in the SettingsState example
                    // 1/2π = 1/(2*π).
                    addSegmentedBlock(act, textPri, textMuted, cardFill, accent, onAccent, dividerCol, body,
                        title = if (isEn) "Implied multiplication" else "Multiplicación implícita",
                        subtitle = if (isEn) "Determines the priority of implied multiplication in calculations and whether " +
                                "it has higher precedence than explicit multiplication and division."
                        else "Determina la prioridad de la multiplicación implícita frente a la multiplicación y división explícitas.",
                        options = listOf("1/2π = 1/2*π", "1/2π = 1/(2*π)"),
                        selected = if (st.impliedHighPrecedence) 1 else 0,
                    ) { st = st.copy(impliedHighPrecedence = it == 1); onStateChanged(st); renderTabBody() }
                    // Opens the Format tab (index 4) in place, without leaving the panel; the
                    // subtitle shows the current mode's badge.
                    addChevronRow(act, textPri, textMuted, dividerCol, body,
                        title = if (isEn) "Decimal number format" else "Formato de número decimal",
                        subtitle = if (isEn) "Fixed, ENG, and SCI modes; Decimal precision (${st.formatMode.badge})"
                        else "Modos Fixed, ENG y SCI; precisión decimal (${st.formatMode.badge})",
                    ) { tab = 4; rebuildTabs(); renderTabBody() }
                    // Position 1, labelled 100 + 20% = 120, sets pctAdditive true, the additive
                    // mode described on SettingsState.
                    addSegmentedBlock(act, textPri, textMuted, cardFill, accent, onAccent, dividerCol, body,
                        title = if (isEn) "Percentage calculation type" else "Tipo de cálculo de porcentaje",
                        subtitle = if (isEn) "Choose how percentages are calculated with addition and subtraction operators."
                        else "Elige cómo se calculan los porcentajes con operadores de suma y resta.",
                        options = listOf("100 + 20% = 100.2", "100 + 20% = 120"),
                        selected = if (st.pctAdditive) 1 else 0,
                    ) { st = st.copy(pctAdditive = it == 1); onStateChanged(st); renderTabBody() }
                }
                1 -> {   // App
                    // selected and the callback map positions both ways: 0 for ES, 1 for EN, 2 for
                    // SYSTEM. Any index other than 0 or 1 falls through to SYSTEM.
                    addSegmentedBlock(act, textPri, textMuted, cardFill, accent, onAccent, dividerCol, body,
                        title = if (isEn) "Language" else "Idioma",
                        subtitle = null,
                        options = listOf("Español", "English", if (isEn) "System" else "Sistema"),
                        selected = when (st.language) {
                            AppLanguage.ES -> 0
                            AppLanguage.EN -> 1
                            AppLanguage.SYSTEM -> 2
                        },
                    ) { i ->
                        st = st.copy(language = when (i) {
                            0 -> AppLanguage.ES
                            1 -> AppLanguage.EN
                            else -> AppLanguage.SYSTEM
                        })
                        onStateChanged(st)
                        renderTabBody()
                    }
                    // Theme choice is handed to the caller through onOpenThemes. The subtitle
                    // names the current skin and the number of CalcSkin entries.
                    addChevronRow(act, textPri, textMuted, dividerCol, body,
                        title = if (isEn) "Calculator skin" else "Tema de la calculadora",
                        subtitle = "${if (isEn) skin.titleEn else skin.titleEs} (${CalcSkin.entries.size} ${if (isEn) "skins" else "temas"})",
                    ) { onOpenThemes() }
                    // Starts an update check through DrarivanAppUpdater with false as its second
                    // argument, and passes isEn so any messages from the updater match the panel
                    // language.
                    addChevronRow(act, textPri, textMuted, dividerCol, body,
                        title = if (isEn) "Check for OTA update" else "Buscar actualización OTA",
                        subtitle = if (isEn) "Check SHA-256 signed updates on vendor.example"
                        else "Verifica actualizaciones firmadas SHA-256 en vendor.example",
                    ) { DrarivanAppUpdater.checkForUpdate(act, false, isEn) }
                }
                // Both the skin row and the exact-fraction switch also appear on other tabs; they
                // read and write the same st.
                2 -> {   // Pantalla
                    addChevronRow(act, textPri, textMuted, dividerCol, body,
                        title = if (isEn) "Calculator skin" else "Tema de la calculadora",
                        subtitle = "${if (isEn) skin.titleEn else skin.titleEs} · ${CalcSkin.entries.size} ${if (isEn) "hardware skins" else "skins hardware"}",
                    ) { onOpenThemes() }
                    // Switch rows do not re-render the tab, because the Switch already shows its
                    // new position; only st and the caller are updated.
                    addSwitchRow(act, textPri, textMuted, dividerCol, body,
                        title = if (isEn) "Prefer exact fractions" else "Priorizar fracciones exactas",
                        subtitle = if (isEn) "Show p/q by default when evaluating (S⇌D)"
                        else "Muestra p/q por defecto al evaluar (S⇌D)",
                        checked = st.showExactDefault,
                    ) { st = st.copy(showExactDefault = it); onStateChanged(st) }
                }
                3 -> {   // Teclado
                    // Each keyboard switch copies one Boolean into st and notifies the caller on
                    // every toggle.
                    addSwitchRow(act, textPri, textMuted, dividerCol, body,
                        title = if (isEn) "Vibrate on keypress" else "Vibración al pulsar teclas",
                        subtitle = if (isEn) "Haptic tactile feedback on keypad and D-Pad"
                        else "Respuesta háptica en el teclado y D-Pad",
                        checked = st.hapticsEnabled,
                    ) { st = st.copy(hapticsEnabled = it); onStateChanged(st) }
                    addSwitchRow(act, textPri, textMuted, dividerCol, body,
                        title = if (isEn) "Sound on keypress" else "Sonido de teclado",
                        subtitle = if (isEn) "Play click sound when pressing buttons"
                        else "Reproduce sonido de clic al pulsar botones",
                        checked = st.soundEnabled,
                    ) { st = st.copy(soundEnabled = it); onStateChanged(st) }
                    addSwitchRow(act, textPri, textMuted, dividerCol, body,
                        title = if (isEn) "Pocket keyboard" else "Teclado bolsillo",
                        subtitle = if (isEn) "Compact layout with larger number keys"
                        else "Disposición compacta con teclas numéricas grandes",
                        checked = st.pocketKeyboard,
                    ) { st = st.copy(pocketKeyboard = it); onStateChanged(st) }
                }
                4 -> {   // Formato
                    // The options are the badges of NumberFormatMode.entries, so a new enum value
                    // adds a segment automatically, and indices map straight back to entries.
                    addSegmentedBlock(act, textPri, textMuted, cardFill, accent, onAccent, dividerCol, body,
                        title = if (isEn) "Number format mode" else "Modo de formato numérico",
                        subtitle = if (isEn) "Controls how results are displayed on the LCD."
                        else "Controla la visualización de resultados en la pantalla LCD.",
                        options = NumberFormatMode.entries.map { it.badge },
                        selected = NumberFormatMode.entries.indexOf(st.formatMode),
                    ) { i -> st = st.copy(formatMode = NumberFormatMode.entries[i]); onStateChanged(st); renderTabBody() }
                    // Second editor for the angle unit with short labels. It writes the same
                    // st.angleUnit as the Common tab, so the two always agree.
                    addSegmentedBlock(act, textPri, textMuted, cardFill, accent, onAccent, dividerCol, body,
                        title = if (isEn) "Angle unit" else "Unidad angular",
                        subtitle = null,
                        options = listOf("DEG", "RAD", "GRA"),
                        selected = AngleUnit.entries.indexOf(st.angleUnit),
                    ) { st = st.copy(angleUnit = AngleUnit.entries[it]); onStateChanged(st); renderTabBody() }
                }
                5 -> {   // Acerca de
                    // Any failure while reading package info is caught and gives null, and the
                    // title then uses a hard-coded fallback version name.
                    val info = try { act.packageManager.getPackageInfo(act.packageName, 0) } catch (_: Throwable) { null }
                    // Tapping the version row starts the same update check as the row below it.
                    addChevronRow(act, textPri, textMuted, dividerCol, body,
                        title = "CalculatorBlack991 v${info?.versionName ?: "0.0.7"}",
                        subtitle = "100% Kotlin 2.3 + Rust 16 KB (arm64-v8a + armeabi-v7a)",
                    ) { DrarivanAppUpdater.checkForUpdate(act, false, isEn) }
                    addChevronRow(act, textPri, textMuted, dividerCol, body,
                        title = if (isEn) "Check OTA update" else "Buscar actualización OTA",
                        subtitle = "https://vendor.example/calculatorblack991/",
                    ) { DrarivanAppUpdater.checkForUpdate(act, false, isEn) }
                    addChevronRow(act, textPri, textMuted, dividerCol, body,
                        title = if (isEn) "Support" else "Soporte",
                        subtitle = "https://vendor.example/soporte/",
                    ) {
                        // Opening the support page is wrapped in try/catch, so a device without an
                        // app for ACTION_VIEW ignores the tap instead of crashing.
                        try { act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/soporte/"))) } catch (_: Throwable) {}
                    }
                }
            }
            scroll.addView(body)
            bodyHost.addView(scroll, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }

        /**
         * The strip and the first tab (index 0) are drawn once before returning; after that, only
         * clicks redraw them.
         */
        rebuildTabs()
        renderTabBody()
        return root
    }

    /**
     * 1dp full-width rule appended after every settings block and row to separate entries.
     */
    private fun addDivider(act: Activity, dividerCol: Int, body: LinearLayout) {
        body.addView(View(act).apply { setBackgroundColor(dividerCol) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, act.dp(1f)))
    }

    /** Bloque con título, subtítulo opcional y control segmentado. */
    private fun addSegmentedBlock(
        act: Activity, textPri: Int, textMuted: Int, cardFill: Int, accent: Int, onAccent: Int,
        dividerCol: Int, body: LinearLayout,
        title: String, subtitle: String?, options: List<String>, selected: Int, onSelect: (Int) -> Unit,
    ) {
        // Block layout: title, then either the subtitle or a fixed 10dp spacer, then the segmented
        // control, then a divider.
        val block = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(act.dp(16f), act.dp(14f), act.dp(16f), act.dp(14f))
        }
        block.addView(TextView(act).apply {
            text = title; setTextColor(textPri); textSize = 16.5f
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        })
        // Without a subtitle, a 1×10dp empty view keeps the same gap above the control that the
        // subtitle's bottom padding would give.
        if (!subtitle.isNullOrEmpty()) {
            block.addView(TextView(act).apply {
                text = subtitle; setTextColor(textMuted); textSize = 13.5f
                setPadding(0, act.dp(4f), 0, act.dp(10f))
            })
        } else block.addView(View(act), LinearLayout.LayoutParams(1, act.dp(10f)))
        // The 2dp inner padding leaves a rim of cardFill visible around the highlighted cell.
        val seg = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            background = rounded(act, cardFill, 10f)
            setPadding(act.dp(2f), act.dp(2f), act.dp(2f), act.dp(2f))
        }
        // A selected index outside the options, such as -1 from indexOf, highlights no cell.
        options.forEachIndexed { i, o ->
            val sel = i == selected
            val cell = TextView(act).apply {
                text = o; setTextColor(if (sel) onAccent else textPri); textSize = 13.8f
                typeface = Typeface.create("sans-serif", Typeface.NORMAL)
                gravity = Gravity.CENTER; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                // Only the selected cell has a background; the others show through to the track's
                // cardFill.
                background = if (sel) rounded(act, accent, 8f) else null
                setPadding(act.dp(6f), act.dp(10f), act.dp(6f), act.dp(10f))
                // The callback receives the position only; mapping it back to a value and
                // re-rendering is left to the caller.
                setOnClickListener { onSelect(i) }
            }
            // Zero width with weight 1 makes all cells equal width. Text that does not fit is cut
            // with an ellipsis instead of widening its cell.
            seg.addView(cell, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        block.addView(seg, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        body.addView(block)
        addDivider(act, dividerCol, body)
    }

    /** Fila con título/subtítulo a la izquierda y chevron a la derecha. */
    private fun addChevronRow(
        act: Activity, textPri: Int, textMuted: Int, dividerCol: Int, body: LinearLayout,
        title: String, subtitle: String, onClick: () -> Unit,
    ) {
        // The whole row is clickable, not just the chevron.
        val row = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(act.dp(16f), act.dp(14f), act.dp(14f), act.dp(14f))
            setOnClickListener { onClick() }
        }
        val col = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        col.addView(TextView(act).apply {
            text = title; setTextColor(textPri); textSize = 16.5f
        })
        col.addView(TextView(act).apply {
            text = subtitle; setTextColor(textMuted); textSize = 13.5f
            setPadding(0, act.dp(3f), 0, 0)
        })
        row.addView(col, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // The chevron is drawn at 16dp in the muted colour, the same as on the converter menu
        // cards.
        row.addView(ImageView(act).apply {
            setImageDrawable(CalcIconDrawable(CalcGlyph.CHEVRON_RIGHT, textMuted, act.dp(16f)))
        }, LinearLayout.LayoutParams(act.dp(16f), act.dp(16f)))
        body.addView(row)
        addDivider(act, dividerCol, body)
    }

    /** Fila con título/subtítulo y switch a la derecha (cambia un ajuste en vivo). */
    private fun addSwitchRow(
        act: Activity, textPri: Int, textMuted: Int, dividerCol: Int, body: LinearLayout,
        title: String, subtitle: String, checked: Boolean, onChecked: (Boolean) -> Unit,
    ) {
        // Unlike the chevron row, the row itself has no click listener; only the Switch reacts.
        val row = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(act.dp(16f), act.dp(14f), act.dp(16f), act.dp(14f))
        }
        val col = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        col.addView(TextView(act).apply { text = title; setTextColor(textPri); textSize = 16.5f })
        col.addView(TextView(act).apply {
            text = subtitle; setTextColor(textMuted); textSize = 13.5f
            setPadding(0, act.dp(3f), 0, 0)
        })
        row.addView(col, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            .apply { rightMargin = act.dp(12f) })
        // isChecked is set before the listener is attached, so building the row does not fire
        // onChecked with the initial value.
        row.addView(Switch(act).apply {
            isChecked = checked
            // Every user toggle reports the new Boolean at once; there is no separate confirm
            // step.
            setOnCheckedChangeListener { _, v -> onChecked(v) }
        })
        body.addView(row)
        addDivider(act, dividerCol, body)
    }

    // ════════════════════════════════════════════════════════════════════════════════════════
    // 4) GALERÍA DE GRÁFICAS
    // ════════════════════════════════════════════════════════════════════════════════════════

    /**
     * Diálogo de la galería de gráficas: lista los presets agrupados por categoría; al elegir uno
     * lo carga y lo entrega a [onSelectPreset].
     */
    fun showGraphGalleryDialog(
        act: Activity,
        skin: CalcSkin,
        isEn: Boolean,
        onSelectPreset: (XenonAssetsRepository.LoadedGraphPreset) -> Unit,
    ) {
        // Palette for the gallery dialog, chosen from skin.isLight as in the panels.
        val bg = if (skin.isLight) 0xFFF5F6F5.toInt() else 0xFF1C1E1D.toInt()
        val cardFill = if (skin.isLight) Color.WHITE else 0xFF131514.toInt()
        val textPri = if (skin.isLight) 0xFF1A1E22.toInt() else 0xFFE6EAE6.toInt()
        val textMuted = if (skin.isLight) 0xFF5A626A.toInt() else 0xFFA2A8A4.toInt()
        val accent = if (skin.isLight) 0xFF1F6FEB.toInt() else 0xFFD9B24C.toInt()

        // A plain Dialog without a title bar; the transparent window background lets the rounded
        // root drawable define the visible corners.
        val dialog = Dialog(act)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // root's rounded background is the only visible frame, because the window itself was made
        // transparent.
        val root = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            background = rounded(act, bg, 12f)
            setPadding(act.dp(14f), act.dp(12f), act.dp(14f), act.dp(12f))
        }
        val header = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        header.addView(TextView(act).apply {
            // The count in the title is a fixed string and is not derived from the loaded index.
            text = if (isEn) "Graph Gallery (22)" else "Galería de gráficas (22)"
            setTextColor(textPri); textSize = 17f
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // The close button only dismisses; no preset is delivered.
        header.addView(iconBtn(act, CalcGlyph.CLOSE, textPri) { dialog.dismiss() })
        root.addView(header)

        val scroll = ScrollView(act)
        val body = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(0, act.dp(4f), 0, act.dp(8f)) }
        var currentCat = ""
        // Entries are drawn in index order, and a category header is added whenever the category
        // differs from the previous entry, as in the constants list.
        XenonAssetsRepository.loadGraphGalleryIndex(act).forEach { item ->
            if (item.category != currentCat) {
                currentCat = item.category
                body.addView(TextView(act).apply {
                    text = currentCat; setTextColor(accent)
                    textSize = 12.5f; typeface = Typeface.DEFAULT_BOLD
                    setPadding(act.dp(2f), act.dp(10f), act.dp(2f), act.dp(5f))
                })
            }
            val card = LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL
                background = rounded(act, cardFill, 8f)
                setPadding(act.dp(12f), act.dp(10f), act.dp(12f), act.dp(10f))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { bottomMargin = act.dp(6f) }
                // The preset is loaded before the dialog is dismissed and then passed to
                // onSelectPreset. If loadGraphPreset throws, the dialog stays open and the
                // callback is not reached.
                setOnClickListener {
                    val preset = XenonAssetsRepository.loadGraphPreset(act, item)
                    dialog.dismiss()
                    onSelectPreset(preset)
                }
            }
            card.addView(TextView(act).apply {
                text = item.title; setTextColor(textPri); textSize = 14f
                typeface = Typeface.DEFAULT_BOLD
            })
            card.addView(TextView(act).apply {
                text = item.description; setTextColor(textMuted); textSize = 11.8f
                setPadding(0, act.dp(2f), 0, 0)
            })
            body.addView(card)
        }
        scroll.addView(body)
        // The list gets a fixed 65% of the screen height, so the dialog keeps a stable size and
        // scrolls long indexes.
        root.addView(scroll, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, (act.resources.displayMetrics.heightPixels * 0.65f).toInt(),
        ))
        dialog.setContentView(root)
        // setLayout runs after setContentView and sets the window to 92% of the screen width,
        // overriding the Dialog's default width.
        dialog.window?.setLayout((act.resources.displayMetrics.widthPixels * 0.92f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }

    // ════════════════════════════════════════════════════════════════════════════════════════
    // 5) DIÁLOGO "MODO DE CÁLCULO"
    // ════════════════════════════════════════════════════════════════════════════════════════

    /**
     * Hoja inferior con la lista de modos: glifo (o «01» para BASE-N), código, etiqueta y un
     * icono de ayuda por fila. Elegir una fila cierra el diálogo y ejecuta su acción.
     */
    data class ModeTile(
        val num: String,
        val code: String,
        val label: String,
        val glyph: CalcGlyph,
        val active: Boolean,
        val onClick: () -> Unit,
    )

    /**
     * Shows the mode list as a bottom sheet; each row's click runs the action carried by its
     * ModeTile.
     */
    fun showModeGridDialog(
        act: Activity,
        skin: CalcSkin,
        isEn: Boolean,
        tiles: List<ModeTile>,
    ) {
        val bg = if (skin.isLight) 0xFFF5F6F5.toInt() else 0xFF1F2124.toInt()
        val divider = if (skin.isLight) 0xFFDCDEDF.toInt() else 0xFF2F3236.toInt()
        val cellBg = if (skin.isLight) 0xFFE5E8EB.toInt() else 0xFF2D3035.toInt()
        val textPri = if (skin.isLight) 0xFF1A1E22.toInt() else 0xFFECEFF1.toInt()
        val textMuted = if (skin.isLight) 0xFF5A626A.toInt() else 0xFFA5ABB2.toInt()
        val accent = if (skin.isLight) 0xFF1F6FEB.toInt() else 0xFFD9B24C.toInt()

        /**
         * Same dialog setup as the gallery: no title, transparent window, with the shape coming
         * from the sheet drawable.
         */
        val dialog = Dialog(act)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        /**
         * The radius is kept in pixels because cornerRadii takes raw values, not dp.
         */
        val radius = act.dpF(20f)
        val sheet = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(bg)
            // The eight values are x/y radius pairs clockwise from top-left: the two top corners
            // are rounded and the two bottom corners are square, so the sheet sits flush against
            // the bottom edge.
            cornerRadii = floatArrayOf(
                radius, radius, radius, radius, 0f, 0f, 0f, 0f,
            )
        }
        val root = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; background = sheet }

        // Cabecera: "Modo de cálculo" + cerrar.
        val header = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(act.dp(20f), act.dp(14f), act.dp(12f), act.dp(12f))
        }
        header.addView(TextView(act).apply {
            text = if (isEn) "Calculation mode" else "Modo de cálculo"
            setTextColor(textPri); textSize = 18.5f
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        /**
         * Closing from the header dismisses without running any tile action.
         */
        header.addView(iconBtn(act, CalcGlyph.CLOSE, textPri) { dialog.dismiss() })
        root.addView(header)
        root.addView(View(act).apply { setBackgroundColor(divider) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, act.dp(1f)))

        val scroll = ScrollView(act)
        val list = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(0, 0, 0, act.dp(16f)) }
        /**
         * One row plus a divider per tile, in the order of tiles.
         */
        tiles.forEach { tile ->
            val row = LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                // The active mode gets an accent tint at alpha 26 of 255, about 10%; other rows
                // keep no background.
                if (tile.active) setBackgroundColor(Color.argb(26, Color.red(accent), Color.green(accent), Color.blue(accent)))
                setPadding(act.dp(16f), act.dp(14f), act.dp(14f), act.dp(14f))
                // The dialog is dismissed before the tile's action runs, so an action that opens
                // another screen or dialog does not have this sheet left on top.
                setOnClickListener { dialog.dismiss(); tile.onClick() }
            }
            // celda con el glifo del modo.
            val cell = FrameLayout(act)
            // The choice is made by the exact code string "BASE-N"; for that tile, glyph is
            // ignored and the text «01» is drawn instead.
            if (tile.code == "BASE-N") {
                // BASE-N muestra el texto «01» en lugar de un glifo.
                cell.addView(TextView(act).apply {
                    text = "01"; setTextColor(if (tile.active) accent else textPri)
                    textSize = 16.5f
                    typeface = Typeface.MONOSPACE
                    gravity = Gravity.CENTER
                }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            } else {
                // The glyph is tinted with the accent when active and the primary text colour
                // otherwise, matching the code label below.
                cell.addView(ImageView(act).apply {
                    setImageDrawable(CalcIconDrawable(tile.glyph, if (tile.active) accent else textPri, act.dp(24f)))
                }, FrameLayout.LayoutParams(act.dp(24f), act.dp(24f), Gravity.CENTER))
            }
            // A fixed 36dp cell keeps the text columns aligned, whether it holds the «01» text or
            // a 24dp glyph.
            row.addView(cell, LinearLayout.LayoutParams(act.dp(36f), act.dp(36f)).apply { rightMargin = act.dp(14f) })
            // textos.
            row.addView(LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }.also { col ->
                col.addView(TextView(act).apply {
                    text = tile.code; setTextColor(if (tile.active) accent else textPri)
                    textSize = 16f; typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                })
                col.addView(TextView(act).apply {
                    text = tile.label; setTextColor(textMuted); textSize = 13.5f
                    setPadding(0, act.dp(2f), 0, 0)
                })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = act.dp(8f) })
            // icono de ayuda por modo.
            row.addView(FrameLayout(act).apply {
                // A 36dp square with an 18dp corner radius, so the help badge is drawn as a circle
                // behind the 18dp icon.
                background = rounded(act, cellBg, 18f)
                addView(ImageView(act).apply {
                    setImageDrawable(CalcIconDrawable(CalcGlyph.HELP, textMuted, act.dp(18f)))
                }, FrameLayout.LayoutParams(act.dp(18f), act.dp(18f), Gravity.CENTER))
            }, LinearLayout.LayoutParams(act.dp(36f), act.dp(36f)))
            list.addView(row, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ))
            list.addView(View(act).apply { setBackgroundColor(divider) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, act.dp(1f)))
        }
        scroll.addView(list)
        /**
         * The list gets a fixed 78% of the screen height, so the header stays on screen and long
         * tile lists scroll.
         */
        root.addView(scroll, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, (act.resources.displayMetrics.heightPixels * 0.78f).toInt(),
        ))

        dialog.setContentView(root)
        /**
         * Gravity.BOTTOM anchors the window to the bottom edge, which matches the square bottom
         * corners of the sheet.
         */
        dialog.window?.setGravity(Gravity.BOTTOM)
        /**
         * The full screen width lets the sheet span edge to edge, with the height set by its
         * content.
         */
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }

}
