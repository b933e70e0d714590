/*
 * Builds a calculator keypad as nested, weighted LinearLayouts and replaces every child view
 * whenever the skin, preview, second-page or pocket setting changes. Each key is a stack of two
 * views: a legend row of TextViews for its SHIFT and ALPHA labels, and a custom-drawn
 * HardwareKeyView below it for the key face. Taps on a key reach onKeyClick with the KeyDef id,
 * and taps on the diamond pad reach onDpadClick with a direction word. SHIFT/ALPHA lighting is
 * held in shiftActive/alphaActive and copied onto the key views that the latest rebuild
 * registered. A companion factory makes the tiled chassis background.
 */
package top.drarivan.calculatorblack991.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.SoundEffectConstants
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import top.drarivan.calculatorblack991.domain.model.CalcSkin

/**
 * The key views and the pad consume every touch themselves through onTouchEvent overrides, not
 * through click listeners, which is why the clickable-view lint warning is suppressed.
 */
@SuppressLint("ClickableViewAccessibility")
class CalcKeypadView(context: Context) : LinearLayout(context) {

    /**
     * Converts a dp value to whole pixels by truncation, using the current display metrics at each
     * call. For example, 3.5dp at density 2.0 gives 7px, and 1dp at density 1.5 gives 1px.
     */
    private val dp = { v: Float -> TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics).toInt() }

    /**
     * The skin is copied into each HardwareKeyView and the pad when they are created, so the views
     * cannot follow a change on their own. The setter therefore rebuilds every time, even when the
     * same skin is assigned again.
     */
    var skin: CalcSkin = CalcSkin.BLACK_991_CARBON
        set(value) { field = value; rebuild() }

    /**
     * Setting either modifier only relights the SHIFT/ALPHA keys already on screen, through
     * updateModifierState. No views are rebuilt.
     */
    var shiftActive: Boolean = false
        set(value) { field = value; updateModifierState() }
    var alphaActive: Boolean = false
        set(value) { field = value; updateModifierState() }

    /** プレビュー用の縮小表示（2nd ページは使わず、凡例を 80% に縮める）。 */
    var compactPreview: Boolean = false
        set(value) {
            // Rebuilds only on a real change, so assigning the current value again is cheap. The
            // same guard is used by secondPageActive and pocketMode.
            if (field != value) {
                field = value
                rebuild()
            }
        }

    /**
     * When true, rebuild shows the CAS page from buildSecondCasPage instead of the normal layout.
     * compactPreview takes priority and keeps the normal layout.
     */
    var secondPageActive: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                rebuild()
            }
        }

    /** SHIFT/ALPHA の点灯を反映するためキーを参照保持する */
    private var shiftBtnView: HardwareKeyView? = null
    /**
     * makeBareKey fills these whenever it creates a key whose id is SHIFT or ALPHA. The last key
     * created with that id wins. Each of the three rebuild paths ends with updateModifierState, so
     * the lit frame is restored on the new views.
     */
    private var alphaBtnView: HardwareKeyView? = null

    /** ポケットモード: キー配列を 6 列コンパクトに変更 */
    var pocketMode: Boolean = false
        set(value) {
            // Like the other layout switches, a changed value triggers a full rebuild. In pocket
            // mode the control area becomes two rows of six keys with no direction pad.
            if (field != value) {
                field = value
                rebuild()
            }
        }

    /**
     * Receives KeyDef.id strings such as "SIN", "7" or "DPAD_LEFT". The second page's arrow keys
     * also arrive here, not through onDpadClick.
     */
    var onKeyClick: ((keyId: String) -> Unit)? = null
    /**
     * Receives "UP", "DOWN", "LEFT" or "RIGHT" from the pad's detectDir. The pad exists only in
     * the normal layout.
     */
    var onDpadClick: ((dir: String) -> Unit)? = null

    /** キー押下時のバイブレーション有効化 */
    var hapticsEnabled: Boolean = true

    /** キー押下時のクリック音 */
    var soundEnabled: Boolean = false

    /**
     * weightSum 100 makes the lpH weights of the top-level sections act as percentages. The splits
     * are 49/51 for the normal layout, 28/72 for pocket mode and 52/48 for the CAS page.
     */
    init {
        orientation = VERTICAL
        weightSum = 100f
        setPadding(dp(3.5f), dp(1f), dp(3.5f), dp(4f))
        // Builds the initial layout from the default property values. This works because the
        // layout properties declared above are already initialized when the init block runs.
        rebuild()
    }

    // ── KeyDef & style ────────────────────────────────────────────────────────

    enum class KeyStyle { SHIFT, ALPHA, FN, NUM, OP, DEL_AC, EQUALS }

    /** キー面に線画で描く記号 */
    enum class KeyGlyph {
        /**
         * NONE makes HardwareKeyView draw the primary text with drawPrimaryText. Every other value
         * is drawn by drawMathGlyph.
         */
        NONE,
        FRAC_XY,
        SQRT_X,
        X_SQ,
        X_POW_Y,
        X_INV,
        INT_DX,
        LOG_XY,
        BACKSPACE,
        ITALIC_2ND,
        SD,
        DMS,
    }

    /**
     * id is what onKeyClick reports and what some drawing choices test. primary is drawn on the
     * key face. shiftLegend and alphaLegend go into the legend cell above the key, and an empty
     * string means that label is absent. Many call sites pass these fields by position, in this
     * order.
     */
    data class KeyDef(
        val id: String,
        val primary: String,
        val shiftLegend: String = "",
        val alphaLegend: String = "",
        val style: KeyStyle = KeyStyle.FN,
        val glyph: KeyGlyph = KeyGlyph.NONE,
    )

    // ── ビルドロジック ────────────────────────────────────────────────────────

    private fun rebuild() {
        /**
         * All previous key views are dropped together with their click lambdas. New views are
         * created from the current property values, so nothing from the old layout survives except
         * the shiftBtnView/alphaBtnView references until they are reassigned.
         */
        removeAllViews()
        setBackgroundColor(Color.TRANSPARENT)

        /**
         * The new SHIFT/ALPHA views start untoggled, so updateModifierState runs before the early
         * return to relight them.
         */
        if (secondPageActive && !compactPreview) {
            buildSecondCasPage()
            updateModifierState()
            return
        }

        if (pocketMode) {
            // weightSum 2 holds two rows. Each row is split 0.3 for legends and 0.7 for keys, so
            // each row takes half the control column.
            val controlColumn = LinearLayout(context).apply { orientation = VERTICAL; weightSum = 2f }
            // Six keys per row, two rows. These pocket definitions carry no ALPHA legends, so each
            // legend cell shows only the SHIFT text, or nothing.
            val controlRows = listOf(
                listOf(
                    KeyDef("SHIFT", "SHIFT", style = KeyStyle.SHIFT),
                    KeyDef("MODE", "MODE"),
                    KeyDef("FRAC", "x/y", "x y/z", "", KeyStyle.FN, KeyGlyph.FRAC_XY),
                    KeyDef("SQRT", "√x", "³√x", "", KeyStyle.FN, KeyGlyph.SQRT_X),
                    KeyDef("SQ", "x²", "x³", "", KeyStyle.FN, KeyGlyph.X_SQ),
                    KeyDef("POW", "xʸ", "ˣ√y", "", KeyStyle.FN, KeyGlyph.X_POW_Y),
                ),
                listOf(
                    KeyDef("SIN", "Sin", "Sin⁻¹"), KeyDef("COS", "Cos", "Cos⁻¹"),
                    KeyDef("TAN", "Tan", "Tan⁻¹"), KeyDef("LOG", "Log", "10ˣ"),
                    KeyDef("LPAR", "(", "%"), KeyDef("RPAR", ")", "x"),
                ),
            )
            // Each row's legend cells and key views are added in step, so column N of the legend
            // row always sits above column N of the key row.
            controlRows.forEach { keys ->
                val legendRow = LinearLayout(context).apply { orientation = HORIZONTAL }
                val actionRow = LinearLayout(context).apply { orientation = HORIZONTAL }
                keys.forEach { def ->
                    legendRow.addView(makeLegendCell(def.shiftLegend, def.alphaLegend, compact = true), lpW(1f))
                    actionRow.addView(makeBareKey(def, compact = true), lpW(1f))
                }
                controlColumn.addView(legendRow, lpH(0.3f))
                controlColumn.addView(actionRow, lpH(0.7f))
            }
            // Control rows take 28 of the 100 weight units and the shared numeric half takes 72.
            addView(controlColumn, lpH(28f))
            addView(buildNumpadHalf(), lpH(72f))
            updateModifierState()
            return
        }

        /**
         * weightSum 4.68 matches the children: a 1.68 control band plus three rows of 0.32 legend
         * and 0.68 key, so 1.68 + 3 × 1.0 = 4.68.
         */
        val topSection = LinearLayout(context).apply { orientation = VERTICAL; weightSum = 4.68f }
        /**
         * Three equal columns: the left key pairs, the direction pad in the middle and the right
         * key pairs.
         */
        val controlBand = LinearLayout(context).apply {
            orientation = HORIZONTAL
            weightSum = 3f
        }

        // col 1: SHIFT/ALPHA/CALC/∫dx
        val col1 = LinearLayout(context).apply { orientation = VERTICAL; weightSum = 1.68f }
        /**
         * The left column's weightSum 1.68 matches its bands: 0.68 keys, 0.32 legends and 0.68
         * keys. Its legend band therefore sits between the two key bands, not above both.
         */
        col1.addView(LinearLayout(context).apply { orientation = HORIZONTAL
            // SHIFT / ALPHA — equal halves of one band
            addView(makeBareKey(KeyDef("SHIFT", "SHIFT", style = KeyStyle.SHIFT), compact = true), lpW(1f))
            addView(makeBareKey(KeyDef("ALPHA", "ALPHA", style = KeyStyle.ALPHA), compact = true), lpW(1f))
        }, lpH(0.68f))
        col1.addView(LinearLayout(context).apply { orientation = HORIZONTAL
            // These legend cells label the CALC and ∫dx keys below them, not the SHIFT/ALPHA keys
            // above.
            addView(makeLegendCell("SOLVE", "=", compact = true), lpW(1f))
            addView(makeLegendCell("d/dx", ";", compact = true), lpW(1f))
        }, lpH(0.32f))
        col1.addView(LinearLayout(context).apply { orientation = HORIZONTAL
            addView(makeBareKey(KeyDef("CALC", "CALC"), compact = true), lpW(1f))
            addView(makeBareKey(KeyDef("INT", "∫dx", glyph = KeyGlyph.INT_DX), compact = true), lpW(1f))
        }, lpH(0.68f))
        controlBand.addView(col1, lpW(1f))

        // d パッド：左右のキー列の間
        val dpadCell = PointedEyeDpadView(context).apply {
            // The pad takes the current skin at build time. A later skin change reaches it only
            // through the rebuild that the skin setter triggers.
            skin = this@CalcKeypadView.skin
            // Pad presses give haptic feedback when enabled but play no click sound, unlike the
            // keys built by makeBareKey.
            onDir = { dir ->
                if (hapticsEnabled) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                onDpadClick?.invoke(dir)
            }
        }
        controlBand.addView(
            dpadCell,
            LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply {
                // A 1dp gap on both sides keeps the pad's stroked outline clear of the
                // neighbouring key columns.
                setMargins(dp(1f), 0, dp(1f), 0)
            },
        )

        // col 2: MODE/2nd/x⁻¹/Logₓy
        val col2 = LinearLayout(context).apply { orientation = VERTICAL; weightSum = 1.68f }
        /**
         * The right column mirrors the left one: two keys, a legend band for the keys beneath,
         * then two more keys. It uses the same 0.68/0.32/0.68 weights.
         */
        col2.addView(LinearLayout(context).apply { orientation = HORIZONTAL
            addView(makeBareKey(KeyDef("MODE", "MODE"), compact = true), lpW(1f))
            // ITALIC_2ND draws def.primary in the serif italic paint, so this key shows "2nd". The
            // CAS page reuses the id SECOND with the text "1st".
            addView(makeBareKey(KeyDef("SECOND", "2nd", glyph = KeyGlyph.ITALIC_2ND), compact = true), lpW(1f))
        }, lpH(0.68f))
        col2.addView(LinearLayout(context).apply { orientation = HORIZONTAL
            // Only this cell asks for the serif italic SHIFT label.
            addView(makeLegendCell("x!", "><=", compact = true, italicShift = true), lpW(1f))
            addView(makeLegendCell("Σ", "Π", compact = true), lpW(1f))
        }, lpH(0.32f))
        col2.addView(LinearLayout(context).apply { orientation = HORIZONTAL
            addView(makeBareKey(KeyDef("INV", "x⁻¹", glyph = KeyGlyph.X_INV), compact = true), lpW(1f))
            addView(makeBareKey(KeyDef("LOGB", "Logₓy", glyph = KeyGlyph.LOG_XY), compact = true), lpW(1f))
        }, lpH(0.68f))
        controlBand.addView(col2, lpW(1f))
        /**
         * The control band takes 1.68 of the section's 4.68 weight. That is about 36% of the top
         * 49%.
         */
        topSection.addView(controlBand, lpH(1.68f))

        // row1: FRAC/√/²/ˣ/LOG/LN
        val row1 = LinearLayout(context).apply { orientation = HORIZONTAL }

        /**
         * Positional fields are id, primary, shiftLegend, alphaLegend, style and glyph. Five of
         * these keys carry a glyph, so their faces are drawn as math figures. LOG uses plain text.
         */
        val row1Keys = listOf(
            KeyDef("FRAC", "x/y", "x y/z", "÷R", KeyStyle.FN, KeyGlyph.FRAC_XY),
            KeyDef("SQRT", "√x", "³√x", "mod", KeyStyle.FN, KeyGlyph.SQRT_X),
            KeyDef("SQ", "x²", "x³", "¯", KeyStyle.FN, KeyGlyph.X_SQ),
            KeyDef("POW", "xʸ", "ˣ√y", "", KeyStyle.FN, KeyGlyph.X_POW_Y),
            KeyDef("LOG", "Log", "10ˣ", "", KeyStyle.FN),
            KeyDef("LN", "Ln", "eˣ", "t", KeyStyle.FN)
        )

        val row1ActionRow = LinearLayout(context).apply { orientation = HORIZONTAL }
        /**
         * Of the listed strings, only "x³" and "eˣ" occur among this row's SHIFT legends, so only
         * those two labels are set in serif italic.
         */
        row1Keys.forEach { def ->
            val topItalic = def.shiftLegend in setOf("x³", "eˣ", "x!")
            row1.addView(makeLegendCell(def.shiftLegend, def.alphaLegend, compact = true, italicShift = topItalic), lpW(1f))
            row1ActionRow.addView(makeBareKey(def, compact = true), lpW(1f))
        }
        topSection.addView(row1, lpH(0.32f))
        /**
         * Legend and key rows keep the same 0.32 : 0.68 split as the control band.
         */
        topSection.addView(row1ActionRow, lpH(0.68f))

        // row2: (−)/°’”/hyp/sin/cos/tan
        val row2Keys = listOf(
            KeyDef("NEG", "(−)", "∠", "a"),
            KeyDef("DMS", "° ′ ″", "FACT", "b", KeyStyle.FN, KeyGlyph.DMS),
            KeyDef("HYP", "hyp", "|x|", "c"),
            KeyDef("SIN", "Sin", "Sin⁻¹", "d"),
            KeyDef("COS", "Cos", "Cos⁻¹", "e"),
            KeyDef("TAN", "Tan", "Tan⁻¹", "f")
        )

        /**
         * Legend cells here use the default upright SHIFT style. The single-letter ALPHA labels a
         * to f still become right-aligned serif italic inside makeLegendCell.
         */
        val row2 = LinearLayout(context).apply { orientation = HORIZONTAL }
        val row2ActionRow = LinearLayout(context).apply { orientation = HORIZONTAL }
        row2Keys.forEach { def ->
            row2.addView(makeLegendCell(def.shiftLegend, def.alphaLegend, compact = true), lpW(1f))
            row2ActionRow.addView(makeBareKey(def, compact = true), lpW(1f))
        }
        topSection.addView(row2, lpH(0.32f))
        topSection.addView(row2ActionRow, lpH(0.68f))

        // row3: RCL/ENG/(/)/S⇌D/M+/M−
        val row3Keys = listOf(
            KeyDef("RCL", "RCL", "STO", "CLRv"),
            KeyDef("ENG", "ENG", "i", "Cot"),
            KeyDef("LPAR", "(", "%", "Cot⁻¹"),
            KeyDef("RPAR", ")", ",", "x"),
            KeyDef("SD", "S⇌D", "x/y→xʸ⁄z", "y", KeyStyle.FN, KeyGlyph.SD),
            KeyDef("MPLUS", "M+", "M−", "m")
        )

        val row3 = LinearLayout(context).apply { orientation = HORIZONTAL }
        val row3ActionRow = LinearLayout(context).apply { orientation = HORIZONTAL }
        /**
         * Among this row's SHIFT legends, only "i" appears in the italic set built in the loop.
         * The ALPHA labels "x", "y" and "m" are italic because they are one character long.
         */
        row3Keys.forEach { def ->
            val italicShift = def.shiftLegend in setOf("i", "eˣ", "x³", "x!")
            row3.addView(makeLegendCell(def.shiftLegend, def.alphaLegend, compact = true, italicShift = italicShift), lpW(1f))
            row3ActionRow.addView(makeBareKey(def, compact = true), lpW(1f))
        }
        topSection.addView(row3, lpH(0.32f))
        topSection.addView(row3ActionRow, lpH(0.68f))

        /**
         * The whole upper part takes 49 of 100 units. The numeric half added next takes the other
         * 51.
         */
        addView(topSection, lpH(49f))

        // ── numpad half ──────────────────────────────────────────────────────
        addView(buildNumpadHalf(), lpH(51f))
        /**
         * Relights the SHIFT/ALPHA keys just created, because new HardwareKeyViews start with
         * isToggledActive false.
         */
        updateModifierState()
    }

    /**
     * Builds the CAS page that replaces the whole keypad: a row of modifier and navigation keys, a
     * row of CAS actions, three symbol rows with legends, a wide search/delete/clear row and three
     * rows of category keys. Every key still reports its id through onKeyClick.
     */
    private fun buildSecondCasPage() {
        // 1行目：SHIFT / ALPHA / ← / → / SPACE / 1st
        val topSection = LinearLayout(context).apply { orientation = VERTICAL; weightSum = 4.9f }
        // DPAD_LEFT and DPAD_RIGHT are ordinary keys here. Their presses go to onKeyClick with
        // those ids, not to onDpadClick.
        val first = LinearLayout(context).apply { orientation = HORIZONTAL }
        listOf(
            KeyDef("SHIFT", "SHIFT", style = KeyStyle.SHIFT),
            KeyDef("ALPHA", "ALPHA", style = KeyStyle.ALPHA),
            KeyDef("DPAD_LEFT", "◀"),
            KeyDef("DPAD_RIGHT", "▶"),
            KeyDef("2ND_SPACE", " "),
            KeyDef("SECOND", "1st", glyph = KeyGlyph.ITALIC_2ND),
        ).forEach { first.addView(makeBareKey(it, compact = true), lpW(1f)) }
        // Both unlabelled top rows take 0.75 each. The three symbol rows that follow use a 0.32
        // legend and 0.81 key split.
        topSection.addView(first, lpH(0.75f))
        val row1 = LinearLayout(context).apply {
            orientation = HORIZONTAL
            setPadding(0, dp(3f), 0, 0)
        }
        listOf(
            KeyDef("CAS_FACTOR", "FACTOR"),
            KeyDef("CAS_EXPAND", "EXPAND"),
            KeyDef("CAS_SIMPLY", "SIMPLY"),
            KeyDef("GRAPH", "GRAPH"),
            KeyDef("INT", "∫dx", glyph = KeyGlyph.INT_DX),
            KeyDef("CAS_DERIV", "d/dx"),
        ).forEach { row1.addView(makeBareKey(it, compact = true), lpW(1f)) }
        // The 3dp top padding on this row separates the action keys from the modifier row above.
        topSection.addView(row1, lpH(0.75f))
        listOf(
            listOf(
                KeyDef("VAR_T", "t", "s", "r"),
                KeyDef("VAR_X", "x", "v", "w"),
                KeyDef("VAR_Y", "y", "u", "z"),
                KeyDef("LBRACE", "{", "("),
                KeyDef("RBRACE", "}", ")"),
                KeyDef("COMMA", ","),
            ),
            listOf(
                KeyDef("SYM_EQ", "=", "≠", "and"),
                KeyDef("SYM_LT", "<", "≤", "or"),
                KeyDef("SYM_GT", ">", "≥", "xor"),
                KeyDef("SYM_TRUE", "True", "False", "¬"),
                KeyDef("SYM_ARROW", "→", "∈", "∉"),
                KeyDef("SYM_ASSIGN", ":=", "/."),
            ),
            listOf(
                KeyDef("LA_MAT", "[⋮]", "v2", "v3"),
                KeyDef("LA_DOT", "·", "Cross"),
                KeyDef("LA_DET", "Det", "Transpose"),
                KeyDef("LA_RANK", "Rank", "Trace"),
                KeyDef("LA_INV", "[ ]⁻¹", "RowReduce"),
                KeyDef("LA_EIG", "EiVal", "EiVec"),
            ),
        ).forEach { defs ->
            val legend = LinearLayout(context).apply { orientation = HORIZONTAL }
            val action = LinearLayout(context).apply { orientation = HORIZONTAL }
            defs.forEach { def ->
                legend.addView(makeLegendCell(def.shiftLegend, def.alphaLegend, compact = true), lpW(1f))
                action.addView(makeBareKey(def, compact = true), lpW(1f))
            }
            topSection.addView(legend, lpH(0.32f))
            topSection.addView(action, lpH(0.81f))
        }
        // The upper CAS block takes 52 of the 100 units and the bottom block takes 48.
        addView(topSection, lpH(52f))

        val bottom = LinearLayout(context).apply {
            orientation = VERTICAL
            // 3.9 matches the children: a 0.75 tool row plus three rows of 0.3 legend and 0.75 key
            // gives 0.75 + 3 × 1.05 = 3.9.
            weightSum = 3.9f
            setPadding(0, dp(4f), 0, 0)
        }
        // Weights 3, 1 and 1 of 5 make the search key three times as wide as DEL or CLR.
        val toolRow = LinearLayout(context).apply { orientation = HORIZONTAL; weightSum = 5f }
        toolRow.addView(makeBareKey(KeyDef("FN_SEARCH", "🔍"), compact = false), lpW(3f))
        toolRow.addView(makeBareKey(KeyDef("DEL", "⌫", style = KeyStyle.DEL_AC, glyph = KeyGlyph.BACKSPACE), compact = false), lpW(1f))
        toolRow.addView(makeBareKey(KeyDef("AC", "CLR", style = KeyStyle.DEL_AC), compact = false), lpW(1f))
        bottom.addView(toolRow, lpH(0.75f))
        // Four wider keys per row. The legend cells use the larger non-compact text size, while
        // the keys stay compact.
        listOf(
            listOf(
                KeyDef("CAT_ARITH", "arith", "constant"),
                KeyDef("CAT_ALGEBRA", "algebra", "domain"),
                KeyDef("CAT_SOLVER", "solver"),
                KeyDef("CAT_CALCULUS", "calculus"),
            ),
            listOf(
                KeyDef("CAT_LIST", "list"),
                KeyDef("CAT_LINALG", "linear alg", "clustering"),
                KeyDef("CAT_COMB", "combinat"),
                KeyDef("CAT_STAT", "stat dist", "random"),
            ),
            listOf(
                KeyDef("CAT_NUMBER", "number"),
                KeyDef("CAT_BOOL", "boolean", "predicate"),
                KeyDef("CAT_SPECIAL", "special"),
                KeyDef("CAT_OTHERS", "others"),
            ),
        ).forEach { defs ->
            val legend = LinearLayout(context).apply { orientation = HORIZONTAL }
            val action = LinearLayout(context).apply { orientation = HORIZONTAL }
            defs.forEach { def ->
                legend.addView(makeLegendCell(def.shiftLegend, def.alphaLegend, compact = false), lpW(1f))
                action.addView(makeBareKey(def, compact = true), lpW(1f))
            }
            bottom.addView(legend, lpH(0.3f))
            bottom.addView(action, lpH(0.75f))
        }
        addView(bottom, lpH(48f))
    }

    /**
     * Builds the four-row, five-column digit and operator block shared by the normal and pocket
     * layouts. weightSum 4 fits four rows that each use 0.3 legend plus 0.7 key weight.
     */
    private fun buildNumpadHalf(): LinearLayout {
        val numSection = LinearLayout(context).apply { orientation = VERTICAL; weightSum = 4f; setPadding(0, dp(2f), 0, 0) }

        // 数値キー：4 行 × 5 列
        val rows = listOf(
            listOf(
                KeyDef("7", "7", "CONST", "", KeyStyle.NUM),
                KeyDef("8", "8", "CONV", "SI", KeyStyle.NUM),
                KeyDef("9", "9", "Limit", "∞", KeyStyle.NUM),
                KeyDef("DEL", "⌫", glyph = KeyGlyph.BACKSPACE, style = KeyStyle.DEL_AC),
                KeyDef("AC", "AC", "CLR ALL", style = KeyStyle.DEL_AC),
            ),
            listOf(
                KeyDef("4", "4", "MATRIX", "⊞", KeyStyle.NUM), KeyDef("5", "5", "VECTOR", "", KeyStyle.NUM),
                KeyDef("6", "6", "FUNC", "HELP", KeyStyle.NUM), KeyDef("MUL", "×", "nPr", "GCD", KeyStyle.OP),
                KeyDef("DIV", "÷", "nCr", "LCM", KeyStyle.OP)
            ),
            listOf(
                KeyDef("1", "1", "STAT", "", KeyStyle.NUM), KeyDef("2", "2", "CMPLX", "", KeyStyle.NUM),
                KeyDef("3", "3", "DISTR", "", KeyStyle.NUM), KeyDef("ADD", "+", "Pol", "Ceil", KeyStyle.OP),
                KeyDef("SUB", "−", "Rec", "Floor", KeyStyle.OP)
            ),
            listOf(
                KeyDef("0", "0", "COPY", "PASTE", KeyStyle.NUM), KeyDef("DOT", ".", "Ran#", "RanInt", KeyStyle.NUM),
                KeyDef("EXP10", "Exp", "π", "e", KeyStyle.NUM), KeyDef("ANS", "Ans", "", "PreAns", KeyStyle.NUM),
                KeyDef("EQ", "=", "History", "", KeyStyle.EQUALS)
            )
        )

        rows.forEach { row ->
            val legendRow = LinearLayout(context).apply { orientation = HORIZONTAL }
            val actionRow = LinearLayout(context).apply { orientation = HORIZONTAL }
            row.forEach { def ->
                val isPi = def.shiftLegend == "π"
                val isE = def.alphaLegend == "e"
                legendRow.addView(
                    makeLegendCell(
                        def.shiftLegend,
                        def.alphaLegend,
                        compact = false,
                        italicShift = isPi,
                        italicAlpha = isE,
                    ),
                    lpW(1f),
                )
                // Numeric keys are non-compact, so they get the larger corner radii in
                // HardwareKeyView.
                actionRow.addView(makeBareKey(def, compact = false), lpW(1f))
            }
            numSection.addView(legendRow, lpH(0.3f))
            numSection.addView(actionRow, lpH(0.7f))
        }

        return numSection
    }

    // ── セル構築 ─────────────────────────────────────────────────────────────

    private fun lpW(weight: Float) = LayoutParams(0, LayoutParams.MATCH_PARENT, weight)
    private fun lpH(weight: Float) = LayoutParams(LayoutParams.MATCH_PARENT, 0, weight)

    /**
     * キー上の凡例セル：SHIFT 凡例（左）と ALPHA 凡例（右）。
     * 片方だけのときは 1 つの TextView で描く。
     */
    private fun makeLegendCell(
        shiftText: String,
        alphaText: String,
        compact: Boolean,
        italicShift: Boolean = false,
        italicAlpha: Boolean = false,
    ): View {
        // Chooses among three arrangements. A SHIFT label alone is centred. An ALPHA label alone
        // is centred, or right-aligned when it is one character. Both labels together put SHIFT at
        // the left, taking the spare width, and ALPHA at the right. When both are empty the cell
        // stays empty and acts as a spacer.
        val pad = dp(if (compact) 2f else 3f)
        val cell = LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            setPadding(pad, 0, pad, dp(1f))
        }
        // プレビュー時は 80% に縮める
        val fontScale = if (compactPreview) 0.8f else 1f
        // Sizes are in sp, because TextView.textSize assignment uses scaled pixels. Compact cells
        // start at 11.4sp and others at 12.6sp, and both are multiplied by 0.8 in preview mode.
        val baseSize = (if (compact) 11.4f else 12.6f) * fontScale
        // Both typefaces are recreated for every legend cell. The medium sans face is the default,
        // and bold serif italic is used for the italic-flagged and single-letter labels.
        val boldSans = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        val serifItalic = Typeface.create("serif", Typeface.BOLD_ITALIC)

        if (shiftText.isNotEmpty() && alphaText.isEmpty()) {
            // Long lone SHIFT labels shrink. Above 7 characters the size drops by 1.4sp, at 6 or 7
            // characters by 0.5sp, otherwise not at all. For example, "CLR ALL" has 7 characters,
            // so 12.6 − 0.5 = 12.1sp.
            val shrinkShift = when {
                shiftText.length > 7 -> 1.4f
                shiftText.length > 5 -> 0.5f
                else -> 0f
            }
            val shiftView = TextView(context).apply {
                text = shiftText
                setTextColor(skin.shiftLegend)
                textSize = baseSize - shrinkShift
                typeface = if (italicShift) serifItalic else boldSans
                maxLines = 1
                includeFontPadding = false
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            }
            cell.addView(shiftView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        } else if (shiftText.isEmpty() && alphaText.isNotEmpty()) {
            val alphaView = TextView(context).apply {
                text = alphaText
                setTextColor(skin.alphaLegend)
                textSize = baseSize
                // A one-character ALPHA label such as "a" or "x" is always serif italic and hugs
                // the right edge. Longer ALPHA labels stay upright sans and centred.
                typeface = if (italicAlpha || alphaText.length == 1) serifItalic else boldSans
                maxLines = 1
                includeFontPadding = false
                gravity = if (alphaText.length == 1) Gravity.END or Gravity.BOTTOM else Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            }
            cell.addView(alphaView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        } else if (shiftText.isNotEmpty() && alphaText.isNotEmpty()) {
            // Paired labels shrink by their combined length. "x/y→xʸ⁄z" plus "y" is 8 + 1 = 9
            // characters, which falls in the 8 or more band, so a compact cell becomes 11.4 − 1.5
            // = 9.9sp.
            val combined = shiftText.length + alphaText.length
            // Bands are checked in order: 10 or more subtracts 2.3, 8 or 9 subtracts 1.5, under 6
            // subtracts 0.2, and exactly 6 or 7 subtracts 0.8.
            val shrinkBothPair = when {
                combined >= 10 -> 2.3f
                combined >= 8 -> 1.5f
                combined < 6 -> 0.2f
                else -> 0.8f
            }
            val pairSize = baseSize - shrinkBothPair
            val shiftView = TextView(context).apply {
                text = shiftText
                setTextColor(skin.shiftLegend)
                textSize = pairSize
                typeface = if (italicShift) serifItalic else boldSans
                maxLines = 1
                includeFontPadding = false
                gravity = Gravity.START or Gravity.BOTTOM
            }
            // Width 0 with weight 1 lets the SHIFT label absorb all width the ALPHA label does not
            // wrap, which pushes ALPHA to the right edge.
            cell.addView(shiftView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

            val alphaView = TextView(context).apply {
                text = alphaText
                setTextColor(skin.alphaLegend)
                textSize = pairSize
                typeface = if (italicAlpha || alphaText.length == 1) serifItalic else boldSans
                maxLines = 1
                includeFontPadding = false
                gravity = Gravity.END or Gravity.BOTTOM
            }
            cell.addView(alphaView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
        return cell
    }

    /** 立体／フラット／ワイヤーフレームの各スキンで描く 1 個のキー。 */
    private class HardwareKeyView(
        context: Context,
        private val def: KeyDef,
        private val skin: CalcSkin,
        private val compact: Boolean,
    ) : View(context) {
        /**
         * Raw density in px per dp, used to multiply hard-coded dp lengths in drawing.
         */
        private val dp = resources.displayMetrics.density
        /**
         * The scaled density follows the user's font-size setting, so key text caps in
         * drawPrimaryText and drawMathGlyph grow with it.
         */
        private val sp = resources.displayMetrics.scaledDensity
        /**
         * Set by makeBareKey. onTouchEvent calls it only when a press is released inside the view.
         */
        var onClick: (() -> Unit)? = null

        /** SHIFT / ALPHA のトグル状態。外部から true を渡すと枠が点灯する。 */
        var isToggledActive: Boolean = false
            set(value) { field = value; invalidate() }

        /**
         * True between ACTION_DOWN and the matching UP or CANCEL. onDraw draws the key sunk while
         * it is true.
         */
        private var pressedDown = false
        private val outerRect = RectF()
        private val faceRect = RectF()
        private val wellPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val facePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val specPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        private val sansPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        }
        private val serifItalicPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create("serif", Typeface.BOLD_ITALIC)
        }
        private val mathStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        private val mathFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        private val path = Path()

        /**
         * The gradients depend on the view's height, so they are rebuilt in onSizeChanged. They
         * stay null for non-3D skins, and a null shader gives a flat fill.
         */
        private var wellGrad: LinearGradient? = null
        private var faceGrad: LinearGradient? = null

        /**
         * Maps the key style to its face colours. OP and EQUALS share the operator colours and use
         * the numeric ink.
         */
        private fun colors(): Quad = when (def.style) {
            KeyStyle.SHIFT -> Quad(skin.shiftKeyTop, skin.shiftKeyBot, skin.shiftKeyPressed, skin.shiftKeyInk)
            KeyStyle.ALPHA -> Quad(skin.alphaKeyTop, skin.alphaKeyBot, skin.alphaKeyPressed, skin.alphaKeyInk)
            KeyStyle.FN -> Quad(skin.fnKeyTop, skin.fnKeyBot, skin.fnKeyPressed, skin.fnKeyInk)
            KeyStyle.NUM -> Quad(skin.numKeyTop, skin.numKeyBot, skin.numKeyPressed, skin.numKeyInk)
            KeyStyle.OP, KeyStyle.EQUALS -> Quad(skin.opKeyTop, skin.opKeyBot, skin.opKeyPressed, skin.numKeyInk)
            KeyStyle.DEL_AC -> Quad(skin.delAcTop, skin.delAcBot, skin.delAcPressed, skin.delAcInk)
        }

        /**
         * Top and bottom face colours, the pressed fill and the ink for labels and glyphs.
         */
        private data class Quad(val top: Int, val bot: Int, val pressed: Int, val ink: Int)

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            /**
             * Only the top and bottom colours are needed here, for the face gradient. The pressed
             * and ink colours are read in onDraw.
             */
            val colors = colors()
            val top = colors.top
            val bot = colors.bot

            /**
             * Insets the key 2dp from each side and 0.6dp from top and bottom. For example, a 100
             * × 60 px view at density 2 gets outerRect (4, 1.2) to (96, 58.8).
             */
            val capX = 2f * dp
            val capY = 0.6f * dp
            outerRect.set(capX, capY, w - capX, h - capY)

            if (skin.is3DHardware) {
                // The well runs from skin.keyShadow at the top to near-black at 90% of its height,
                // then lightens over the last 10%. That light strip shows as a lit bottom lip.
                wellGrad = LinearGradient(
                    0f, outerRect.top, 0f, outerRect.bottom,
                    intArrayOf(
                        skin.keyShadow,
                        Color.argb(255, 4, 5, 4),
                        Color.argb(255, 28, 32, 31),
                    ),
                    floatArrayOf(0f, 0.9f, 1f),
                    Shader.TileMode.CLAMP,
                )
                val faceInset = 1.5f * dp
                // The face gradient spans from 1.5dp below the well's top to 3.5dp above its
                // bottom, roughly where the raised face sits. The stops are top colour, a 35%
                // blend at 38%, and the bottom colour.
                faceGrad = LinearGradient(
                    0f, outerRect.top + faceInset, 0f, outerRect.bottom - 3.5f * dp,
                    intArrayOf(top, blend(top, bot, 0.35f), bot),
                    floatArrayOf(0f, 0.38f, 1f),
                    Shader.TileMode.CLAMP,
                )
            } else {
                wellGrad = null
                faceGrad = null
            }
        }

        /**
         * Linear per-channel mix where t = 0 gives c1 and t = 1 gives c2. Alpha is dropped, so the
         * result is opaque. With red 200 and 100 at t = 0.35, the result is 200 × 0.65 + 100 ×
         * 0.35 = 165.
         */
        private fun blend(c1: Int, c2: Int, t: Float): Int {
            val r = (Color.red(c1) * (1f - t) + Color.red(c2) * t).toInt()
            val g = (Color.green(c1) * (1f - t) + Color.green(c2) * t).toInt()
            val b = (Color.blue(c1) * (1f - t) + Color.blue(c2) * t).toInt()
            return Color.rgb(r, g, b)
        }

        /**
         * Drawing order is well, face, optional highlight, optional toggle ring, then glyph or
         * text centred on the face. Pressing and a lit toggle both render the key as down.
         */
        override fun onDraw(canvas: Canvas) {
            val colors = colors()
            val top = colors.top
            val pressedC = colors.pressed
            val ink = colors.ink

            // A lit SHIFT/ALPHA key is drawn sunk just like a held key, so a toggle reads as
            // latched down.
            val up = !pressedDown && !isToggledActive
            // Compact keys get slightly smaller radii for both the well and the face.
            val corner = if (compact) 6.5f * dp else 7.2f * dp
            val faceRadius = if (compact) 5.0f * dp else 5.6f * dp

            if (skin.is3DHardware) {
                // Outer well
                wellPaint.shader = if (up) wellGrad else null
                // While down, the well has no shader and is painted flat in keyShadow.
                wellPaint.color = skin.keyShadow
                canvas.drawRoundRect(outerRect, corner, corner, wellPaint)

                // Raised keycap — sinks into the well while pressed
                val faceMarginX = 1.5f * dp
                // Up, the face leaves 1.4dp above and 3.4dp below inside the well, and the thicker
                // bottom band reads as the cap's side. Down, the margins become 2.8dp and 1.8dp,
                // so the face drops about 1.4 to 1.6dp.
                val faceMarginHigh = 1.4f * dp
                val faceMarginLow = 3.4f * dp
                val pressedFaceTop = 2.8f * dp
                val pressedFaceBot = 1.8f * dp
                val targetTop = if (up) faceMarginHigh else pressedFaceTop
                val targetBot = if (up) faceMarginLow else pressedFaceBot

                faceRect.set(
                    outerRect.left + faceMarginX,
                    outerRect.top + targetTop,
                    outerRect.right - faceMarginX,
                    outerRect.bottom - targetBot
                )

                // Only an up key uses the face gradient. A down key is a flat fill in the pressed
                // colour.
                facePaint.shader = if (up) faceGrad else null
                facePaint.color = if (up) top else pressedC
                canvas.drawRoundRect(faceRect, faceRadius, faceRadius, facePaint)

                if (up) {
                    // Specular highlight along the top edge
                    specPaint.color = Color.argb(if (skin.isLight) 110 else 34, 255, 255, 255)
                    // A thin line just under the face's top edge, inset by 80% of the corner
                    // radius at each end. Its white alpha is 110 on light skins and 34 on dark
                    // skins.
                    specPaint.strokeWidth = 0.85f * dp
                    canvas.drawLine(
                        faceRect.left + faceRadius * 0.8f, faceRect.top + 0.55f * dp,
                        faceRect.right - faceRadius * 0.8f, faceRect.top + 0.55f * dp, specPaint
                    )
                }
            } else {
                // Flat fallback for wireframe / token skins with flat fills
                if (skin.isWireframe) {
                    // Wireframe keys inset the face by 0.5dp so the 1dp outline stays inside the
                    // view bounds.
                    val r = if (compact) 4.5f * dp else 5.5f * dp
                    faceRect.set(outerRect.left + 0.5f*dp, outerRect.top + 0.5f*dp, outerRect.right - 0.5f*dp, outerRect.bottom - 0.5f*dp)
                    facePaint.shader = null
                    facePaint.color = if (pressedDown || isToggledActive) pressedC else top
                    canvas.drawRoundRect(faceRect, r, r, facePaint)
                    // The outline uses the ink colour for SHIFT, ALPHA and DEL/AC keys, and the
                    // shadow colour for all others.
                    specPaint.color = if (def.style == KeyStyle.SHIFT || def.style == KeyStyle.ALPHA || def.style == KeyStyle.DEL_AC) ink else skin.keyShadow
                    specPaint.strokeWidth = 1.0f * dp
                    canvas.drawRoundRect(faceRect, r, r, specPaint)
                } else {
                    val r = if (compact) 5.0f * dp else 6.0f * dp
                    // Plain flat skins fill the full outer rectangle with no outline.
                    faceRect.set(outerRect)
                    facePaint.shader = null
                    facePaint.color = if (pressedDown || isToggledActive) pressedC else top
                    canvas.drawRoundRect(faceRect, r, r, facePaint)
                }
            }

            // Toggle active emphasis (SHIFT/ALPHA)
            if (isToggledActive) {
                // A white 1.5dp ring around faceRect marks the latched SHIFT/ALPHA key. It is
                // drawn on top of any of the three skin styles.
                specPaint.color = Color.WHITE
                specPaint.strokeWidth = 1.5f * dp
                canvas.drawRoundRect(faceRect, 5f * dp, 5f * dp, specPaint)
            }

            val cx = faceRect.centerX()
            // On 3D skins a down key's label moves 0.5dp lower along with the sunk face.
            val cy = faceRect.centerY() + (if (!up && skin.is3DHardware) 0.5f * dp else 0f)

            // Glyph keys ignore the text path. ITALIC_2ND still prints def.primary, but with its
            // own serif italic sizing.
            if (def.glyph != KeyGlyph.NONE) {
                drawMathGlyph(canvas, cx, cy, faceRect.width(), faceRect.height(), ink)
            } else {
                drawPrimaryText(canvas, cx, cy, faceRect.width(), faceRect.height(), ink)
            }
        }

        /**
         * Picks a starting size from the key type, capped in sp: Ans/Exp, DEL/AC, numbers and
         * operators, SHIFT/ALPHA, then other keys by text length. It then shrinks to fit the face
         * width.
         */
        private fun drawPrimaryText(canvas: Canvas, cx: Float, cy: Float, fw: Float, fh: Float, inkC: Int) {
            sansPaint.color = inkC
            val hero = def.style == KeyStyle.NUM || def.style == KeyStyle.OP || def.style == KeyStyle.EQUALS
            // Each size is a fraction of face height capped by an sp limit. With fh 60px and sp 2,
            // a digit gets min(40.8, 49) = 40.8px, and "FACTOR" gets min(26.4, 24.4) = 24.4px.
            var size = when {
                def.id == "ANS" || def.id == "EXP10" -> min(fh * 0.64f, 22f * sp)
                def.style == KeyStyle.DEL_AC -> min(fh * 0.62f, 21.5f * sp)
                hero -> min(fh * 0.68f, 24.5f * sp)
                def.style == KeyStyle.SHIFT || def.style == KeyStyle.ALPHA -> min(fh * 0.52f, 14.5f * sp)
                else -> when {
                    def.primary.length >= 6 -> min(fh * 0.44f, 12.2f * sp)
                    def.primary.length >= 4 -> min(fh * 0.48f, 13.5f * sp)
                    else -> min(fh * 0.56f, 15.2f * sp)
                }
            }
            sansPaint.textSize = size
            // Usable width is the face width minus 5.5dp of padding, but never below 12px, so very
            // narrow faces still get a positive limit.
            val maxW = (fw - 5.5f * dp).coerceAtLeast(12f)
            // Steps down by 0.8sp until the text fits. The loop stops once the size is 8.5sp or
            // less, so overlong text may still overflow rather than shrink further.
            while (sansPaint.measureText(def.primary) > maxW && size > 8.5f * sp) {
                size -= 0.8f * sp
                sansPaint.textSize = size
            }
            val fm = sansPaint.fontMetrics
            // ascent is negative and descent positive, so this places the text's vertical middle
            // on cy. For example, ascent −30 and descent 8 give a baseline at cy + 11.
            val base = cy - (fm.ascent + fm.descent) * 0.5f
            canvas.drawText(def.primary, cx, base, sansPaint)
        }

        /**
         * All glyphs share one paint colour set here. Shapes are sized from cell, a box of 72% of
         * the face width or 78% of its height, whichever is smaller.
         */
        private fun drawMathGlyph(canvas: Canvas, cx: Float, cy: Float, fw: Float, fh: Float, inkC: Int) {
            mathStroke.color = inkC
            mathFill.color = inkC
            sansPaint.color = inkC
            serifItalicPaint.color = inkC
            val cell = min(fw * 0.72f, fh * 0.78f)
            // Stroke width follows density but never drops below 1.5px.
            mathStroke.strokeWidth = maxOf(1.5f, 1.35f * dp)

            when (def.glyph) {
                KeyGlyph.FRAC_XY -> {
                    // A stacked fraction: italic x above, a horizontal bar through cy spanning 48%
                    // of cell, and italic y below.
                    serifItalicPaint.textSize = (cell * 0.52f).coerceIn(10f * sp, 13.5f * sp)
                    canvas.drawText("x", cx, cy - cell * 0.14f, serifItalicPaint)
                    canvas.drawLine(cx - cell * 0.24f, cy, cx + cell * 0.24f, cy, mathStroke)
                    canvas.drawText("y", cx, cy + cell * 0.44f, serifItalicPaint)
                }
                // The radical is a short tick, a long rise and a top bar across the glyph width,
                // drawn as one stroked path. The x sits under the bar to the right of centre.
                KeyGlyph.SQRT_X -> {
                    val by = cell * 0.62f
                    val side = cell * 0.88f
                    val x0 = cx - side * 0.5f
                    path.reset()
                    path.moveTo(x0, cy + by * 0.06f)
                    path.lineTo(x0 + cell * 0.15f, cy + by * 0.48f)
                    path.lineTo(x0 + cell * 0.34f, cy - by * 0.48f)
                    path.lineTo(cx + side * 0.5f, cy - by * 0.48f)
                    canvas.drawPath(path, mathStroke)
                    serifItalicPaint.textSize = (cell * 0.64f).coerceIn(11f * sp, 16f * sp)
                    val fm = serifItalicPaint.fontMetrics
                    canvas.drawText("x", cx + cell * 0.14f, cy - (fm.ascent + fm.descent) * 0.42f, serifItalicPaint)
                }
                // x², xʸ and x⁻¹ all use drawItalicSup. Only xʸ gets an italic superscript, while
                // 2 and −1 use the upright sans paint.
                KeyGlyph.X_SQ -> drawItalicSup(canvas, cx, cy, cell, "x", "2", italicSup = false)
                KeyGlyph.X_POW_Y -> drawItalicSup(canvas, cx, cy, cell, "x", "y", italicSup = true)
                KeyGlyph.X_INV -> drawItalicSup(canvas, cx, cy, cell, "x", "−1", italicSup = false)
                // One cubic curve from upper right to lower left forms the integral sign left of
                // centre, and "dx" is drawn to its right.
                KeyGlyph.INT_DX -> {
                    val h = cell * 0.78f
                    val hw = cell * 0.34f
                    val ox = cx - hw
                    path.reset()
                    path.moveTo(ox + cell * 0.10f, cy - h * 0.46f)
                    path.cubicTo(
                        ox - cell * 0.04f, cy - h * 0.48f,
                        ox + cell * 0.04f, cy + h * 0.48f,
                        ox - cell * 0.10f, cy + h * 0.46f,
                    )
                    canvas.drawPath(path, mathStroke)
                    // The coerceIn bounds keep glyph text between 10sp and 14.5sp whatever the key
                    // size.
                    sansPaint.textSize = (cell * 0.56f).coerceIn(10f * sp, 14.5f * sp)
                    val fm = sansPaint.fontMetrics
                    canvas.drawText("dx", cx + cell * 0.16f, cy - (fm.ascent + fm.descent) * 0.5f, sansPaint)
                }
                // Lays out "Log", a lowered small italic x and an upright y left to right. The
                // three measured widths centre the whole group on cx.
                KeyGlyph.LOG_XY -> {
                    sansPaint.textSize = (cell * 0.54f).coerceIn(10f * sp, 14f * sp)
                    val fm = sansPaint.fontMetrics
                    val base = cy - (fm.ascent + fm.descent) * 0.5f
                    // sansPaint and serifItalicPaint are shared with the other glyph and text
                    // draws, so their alignment is switched to LEFT here and restored to CENTER at
                    // the end.
                    sansPaint.textAlign = Paint.Align.LEFT
                    val wLog = sansPaint.measureText("Log")
                    serifItalicPaint.textSize = (cell * 0.44f).coerceIn(8.5f * sp, 11.5f * sp)
                    val wX = serifItalicPaint.measureText("x")
                    val wY = sansPaint.measureText("y")
                    val x0 = cx - (wLog + wX + wY) * 0.5f
                    canvas.drawText("Log", x0, base, sansPaint)
                    serifItalicPaint.textAlign = Paint.Align.LEFT
                    // The base x is lowered by 18% of cell below the Log baseline, which makes it
                    // a subscript.
                    canvas.drawText("x", x0 + wLog, base + cell * 0.18f, serifItalicPaint)
                    canvas.drawText("y", x0 + wLog + wX, base, sansPaint)
                    sansPaint.textAlign = Paint.Align.CENTER
                    serifItalicPaint.textAlign = Paint.Align.CENTER
                }
                KeyGlyph.SD -> {
                    sansPaint.textSize = (cell * 0.54f).coerceIn(10f * sp, 14f * sp)
                    val fm = sansPaint.fontMetrics
                    canvas.drawText("S⇌D", cx, cy - (fm.ascent + fm.descent) * 0.5f, sansPaint)
                }
                KeyGlyph.DMS -> {
                    sansPaint.textSize = (cell * 0.56f).coerceIn(10f * sp, 14.5f * sp)
                    val fm = sansPaint.fontMetrics
                    canvas.drawText("° ′ ″", cx, cy - (fm.ascent + fm.descent) * 0.5f, sansPaint)
                }
                // Draws the key's own primary text, "2nd" or "1st", in serif italic. It is sized
                // from face height and capped at 15sp.
                KeyGlyph.ITALIC_2ND -> {
                    serifItalicPaint.textSize = min(fh * 0.52f, 15f * sp)
                    val fm = serifItalicPaint.fontMetrics
                    canvas.drawText(def.primary, cx, cy - (fm.ascent + fm.descent) * 0.5f, serifItalicPaint)
                }
                KeyGlyph.BACKSPACE -> {
                    // The backspace outline is a filled pentagon pointing left. Its body is 70% as
                    // tall as it is wide, and the point's shoulders sit 28% of the width from the
                    // tip.
                    val bw = min(fw * 0.44f, fh * 0.58f)
                    val bh = bw * 0.70f
                    val lx = cx - bw * 0.52f
                    val rx = cx + bw * 0.48f
                    val ty = cy - bh * 0.5f
                    val by = cy + bh * 0.5f
                    val apex = lx + bw * 0.28f
                    path.reset()
                    path.moveTo(lx, cy)
                    path.lineTo(apex, ty)
                    path.lineTo(rx, ty)
                    path.lineTo(rx, by)
                    path.lineTo(apex, by)
                    path.close()
                    canvas.drawPath(path, mathFill)
                    // The cross is stroked in the DEL/AC face colour over the ink-filled shape, so
                    // it reads as cut out of it. This Paint is allocated on every draw of the key.
                    val crossPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = skin.delAcTop
                        style = Paint.Style.STROKE
                        strokeWidth = max(2f, 1.9f * dp)
                        strokeCap = Paint.Cap.ROUND
                    }
                    // The cross is centred on the rectangular part of the shape, between the
                    // shoulder and the right edge. Each arm reaches 21% of the shape's height from
                    // that centre.
                    val xcx = (apex + rx) * 0.5f
                    val arm = bh * 0.21f
                    canvas.drawLine(xcx - arm, cy - arm, xcx + arm, cy + arm, crossPaint)
                    canvas.drawLine(xcx + arm, cy - arm, xcx - arm, cy + arm, crossPaint)
                }
                KeyGlyph.NONE -> {}
            }
        }

        /**
         * Draws a base letter with a smaller superscript to its upper right and centres the pair
         * on cx. The superscript baseline is 26% of cell above the base baseline.
         */
        private fun drawItalicSup(canvas: Canvas, cx: Float, cy: Float, cell: Float, base: String, sup: String, italicSup: Boolean) {
            // ベース文字の右上に上付き文字を並べ、全体を中央に寄せる
            serifItalicPaint.textSize = (cell * 0.72f).coerceIn(12f * sp, 16.5f * sp)
            // The base's baseline places 40% of the font box above cy rather than 50%, which
            // leaves room for the superscript above.
            val fm = serifItalicPaint.fontMetrics
            val baseY = cy - (fm.ascent + fm.descent) * 0.4f
            val w1 = serifItalicPaint.measureText(base)
            // When italicSup is true, supP is the same object as serifItalicPaint. w1 is measured
            // before supP is resized, and the base size is reassigned before drawing for the same
            // reason.
            val supP = if (italicSup) serifItalicPaint else sansPaint
            supP.textSize = (cell * 0.48f).coerceIn(9f * sp, 12f * sp)
            val w2 = supP.measureText(sup)
            val gap = 1.5f * dp
            // The pair's total width is the base width, a 1.5dp gap and the superscript width.
            // Half of it left of cx gives the left edge of the group.
            val left = cx - (w1 + w2 + gap) * 0.5f
            serifItalicPaint.textAlign = Paint.Align.LEFT
            serifItalicPaint.textSize = (cell * 0.72f).coerceIn(12f * sp, 16.5f * sp)
            canvas.drawText(base, left, baseY, serifItalicPaint)
            supP.textAlign = Paint.Align.LEFT
            supP.textSize = (cell * 0.48f).coerceIn(9f * sp, 12f * sp)
            canvas.drawText(sup, left + w1 + gap, baseY - cell * 0.26f, supP)
            // Both shared paints go back to CENTER alignment, which drawPrimaryText and the other
            // glyph cases rely on.
            serifItalicPaint.textAlign = Paint.Align.CENTER
            sansPaint.textAlign = Paint.Align.CENTER
        }

        /**
         * A key clicks on release, not on press. ACTION_DOWN returns true so later events in the
         * gesture keep arriving here. Moving out does not clear the pressed look, but a release
         * outside the view skips onClick.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    pressedDown = true
                    invalidate()
                    return true
                }
                MotionEvent.ACTION_UP -> {
                    // Event coordinates are view-local, so the test compares them with the view's
                    // own width and height.
                    val inside = event.x in 0f..width.toFloat() && event.y in 0f..height.toFloat()
                    pressedDown = false
                    invalidate()
                    if (inside) onClick?.invoke()
                    return true
                }
                // A cancelled gesture, for example one taken over by a parent, restores the up
                // look without clicking.
                MotionEvent.ACTION_CANCEL -> {
                    pressedDown = false
                    invalidate()
                    return true
                }
            }
            // Other actions, such as ACTION_MOVE, go to the standard View handling.
            return super.onTouchEvent(event)
        }
    }

    /**
     * 4 方向パッド：頂点が真上・真右・真下・真左の菱形（辺は弧）。
     * 各方向は三層（台座 → 影 → 上面）で描く。
     */
    private class PointedEyeDpadView(context: Context) : View(context) {
        /**
         * The skin is drawn live from this field in onDraw, so a change only needs a redraw.
         */
        var skin: CalcSkin = CalcSkin.BLACK_991_CARBON
            set(value) { field = value; invalidate() }
        /**
         * Called with "UP", "DOWN", "LEFT" or "RIGHT" when a gesture that started on the pad ends
         * with ACTION_UP.
         */
        var onDir: ((String) -> Unit)? = null

        /**
         * The direction chosen at ACTION_DOWN, or null when idle. onDraw darkens only the petal
         * for this direction.
         */
        private var pressedDir: String? = null
        private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }

        // 描画座標系 133×95 の中心 (66.5, 47.5)
        private val cx = 66.5f
        /**
         * cx and cy are in the 133 × 95 drawing units, not pixels. onDraw scales these units to
         * the view.
         */
        private val cy = 47.5f
        private val tmpPath = Path()
        private val arcOval = RectF()

        /**
         * Turns an SVG-style elliptical arc (end point, radii, large-arc and sweep flags, no
         * rotation) into Path.arcTo's oval, start angle and sweep. It continues from the path's
         * current point, which must equal (x1, y1).
         */
        private fun svgArcTo(
            p: Path,
            x1: Float,
            y1: Float,
            rx0: Float,
            ry0: Float,
            largeArc: Boolean,
            sweep: Boolean,
            x2: Float,
            y2: Float,
        ) {
            val abRx = abs(rx0.toDouble())
            val abRy = abs(ry0.toDouble())
            // A zero radius or identical end points cannot define an arc, so a straight segment is
            // drawn instead.
            if (abRx < 1e-4 || abRy < 1e-4 || (x1 == x2 && y1 == y2)) {
                p.lineTo(x2, y2)
                return
            }
            var r1 = abRx
            var r2 = abRy
            // l measures how far the half-chord exceeds the radii. From (0,0) to (10,0) with r =
            // 4, l = 25 / 16 = 1.5625, so both radii scale by 1.25 to 5 and the arc becomes a
            // semicircle.
            val l = ((x1 - x2).toDouble() / 2.0) * ((x1 - x2).toDouble() / 2.0) / (r1 * r1) +
                ((y1 - y2).toDouble() / 2.0) * ((y1 - y2).toDouble() / 2.0) / (r2 * r2)
            if (l > 1.0) { val x = sqrt(l); r1 *= x; r2 *= x }

            // Signed angle in radians from u to v. acos gives the magnitude and the sign of the
            // cross product gives the direction. The cosine is clamped to [−1, 1] against
            // rounding, and the length is floored against division by zero.
            fun vecAngle(ux: Double, uy: Double, vx: Double, vy: Double): Double {
                val dot = ux * vx + uy * vy
                val len = sqrt((ux * ux + uy * uy) * (vx * vx + vy * vy))
                val c = (dot / len.coerceAtLeast(1e-9)).coerceIn(-1.0, 1.0)
                var a = acos(c)
                val cross = ux * vy - uy * vx
                if (cross < 0) a = -a
                return a
            }

            val hdx = (x1 - x2).toDouble() / 2.0
            val hdy = (y1 - y2).toDouble() / 2.0
            // Two centres fit the end points. The factor's sign picks one: negative when the
            // large-arc and sweep flags are equal, positive when they differ.
            var sn = if (largeArc == sweep) -1.0 else 1.0
            val top = r1 * r1 * r2 * r2 - r1 * r1 * hdy * hdy - r2 * r2 * hdx * hdx
            val bot = r1 * r1 * hdy * hdy + r2 * r2 * hdx * hdx
            // top is clamped at zero, so after radius scaling the root is 0 and the centre lands
            // on the chord midpoint.
            sn *= sqrt((top.coerceAtLeast(0.0)) / bot.coerceAtLeast(1e-9))
            val cxp = sn * (r1 * hdy / r2)
            val cyp = sn * (-r2 * hdx / r1)
            // The centre is the chord midpoint plus the offset. Without rotation the offset needs
            // no un-rotating.
            val ccx = (x1 + x2).toDouble() / 2.0 + cxp
            val ccy = (y1 + y2).toDouble() / 2.0 + cyp

            // Start and end vectors are measured from the centre and normalized by the radii, so
            // their angles are in the unit-circle frame that arcTo's oval uses.
            val ax = (hdx - cxp) / r1
            val ay = (hdy - cyp) / r2
            val bx = (-hdx - cxp) / r1
            val by = (-hdy - cyp) / r2
            val start = Math.toDegrees(vecAngle(1.0, 0.0, ax, ay))
            var sweepDeg = Math.toDegrees(vecAngle(ax, ay, bx, by))
            // The raw angle may point the wrong way. A clockwise arc, sweep true, needs a positive
            // sweep in canvas terms, with y pointing down, and a counter-clockwise arc needs a
            // negative one, so 360° is added or removed as needed.
            if (!sweep && sweepDeg > 0) sweepDeg -= 360.0
            else if (sweep && sweepDeg < 0) sweepDeg += 360.0
            arcOval.set(
                (ccx - r1).toFloat(), (ccy - r2).toFloat(),
                (ccx + r1).toFloat(), (ccy + r2).toFloat(),
            )
            // forceMoveTo false makes arcTo draw a line from the current point to the arc start,
            // which keeps each petal and diamond one connected outline.
            p.arcTo(arcOval, start.toFloat(), sweepDeg.toFloat(), false)
        }

        /**
         * Traces a closed diamond clockwise through its top (cx, sum), right (xe, cy), bottom (cx,
         * ye) and left (xw, cy) vertices. The four sides are arcs of radius br rather than
         * straight edges.
         */
        private fun buildDiamond(p: Path, br: Float, sum: Float, xe: Float, ye: Float, xw: Float) {
            p.reset()
            p.moveTo(cx, sum)                                           // 頂点：中心の真上
            svgArcTo(p, cx, sum, br, br, false, true, xe, cy)         // 右上弧
            svgArcTo(p, xe, cy, br, br, false, true, cx, ye)          // 下弧
            svgArcTo(p, cx, ye, br, br, false, true, xw, cy)          // 左弧
            svgArcTo(p, xw, cy, br, br, false, true, cx, sum)         // 上弧
            p.close()
        }

        // SVG の M x0 y0 A r1 r1 0 0 1 xm ym A r1 r1 0 0 1 x1 y1 ... のような扇形を再現
        private fun buildPetal(
            p: Path, x0: Float, y0: Float,
            xm: Float, ym: Float, x1: Float, y1: Float,
            rOuter: Float,
            xi1: Float, yi1: Float,
            xi2: Float, yi2: Float,
            rInner: Float,
        ) {
            // A petal has two outer arcs through the tip point (xm, ym), a straight edge inward,
            // and a counter-clockwise inner arc. close() draws the final line back to the start.
            p.reset()
            p.moveTo(x0, y0)
            svgArcTo(p, x0, y0, rOuter, rOuter, false, true, xm, ym)               // 外弧 pt0→ptMid
            svgArcTo(p, xm, ym, rOuter, rOuter, false, true, x1, y1)               // 外弧 ptMid→pt1
            p.lineTo(xi1, yi1)                                                       // 直線 pt1→pt2
            // sweep false bends the inner edge the other way from the outer arcs, which leaves a
            // concave notch around the pad's centre.
            svgArcTo(p, xi1, yi1, rInner, rInner, false, false, xi2, yi2)          // 内弧 pt2→pt3 (反時計回り)
            p.close()
        }

        /**
         * Filling and then stroking in the same colour grows the shape by sw/2 on each side with
         * rounded corners. sw is in drawing units, so it scales with the pad.
         */
        private fun fillAndStroke(canvas: Canvas, p: Path, fill: Int, sw: Float = 5f) {
            fillPaint.color = fill
            canvas.drawPath(p, fillPaint)
            // Passing sw = 0 gives a plain fill with no stroke.
            if (sw > 0f) {
                strokePaint.color = fill
                strokePaint.strokeWidth = sw
                canvas.drawPath(p, strokePaint)
            }
        }

        /**
         * Adds the same amount to each channel, clamped to 0 to 255, and returns an opaque colour.
         */
        private fun brighten(c: Int, amt: Int): Int = Color.rgb(
            (Color.red(c) + amt).coerceIn(0, 255),
            (Color.green(c) + amt).coerceIn(0, 255),
            (Color.blue(c) + amt).coerceIn(0, 255),
        )
        /**
         * Multiplies each channel by factor and truncates. For example, 200 × 0.72 = 144. Alpha is
         * dropped.
         */
        private fun darken(c: Int, factor: Float): Int = Color.rgb(
            (Color.red(c) * factor).toInt(),
            (Color.green(c) * factor).toInt(),
            (Color.blue(c) * factor).toInt(),
        )

        /**
         * Paints in back-to-front order: outer frame, optional 3D rim, well, then each petal as
         * base, optional shadow and top face, and finally the four arrows. Every later layer
         * partly covers the one before.
         */
        override fun onDraw(canvas: Canvas) {
            val rawW = width.toFloat()
            val rawH = height.toFloat()
            // Views 4px or smaller in either dimension draw nothing.
            if (rawW <= 4f || rawH <= 4f) return

            // 133×95 の座標系を縦横比を保って中央に収める
            val vbW = 133f; val vbH = 95f
            // Fits the 133 × 95 artwork inside the view without distortion. In a 266 × 95 px view,
            // s = min(2, 1) = 1, so the artwork is shifted right by (266 − 133) / 2 = 66.5px and
            // centred.
            val s = min(rawW / vbW, rawH / vbH)   // u → px の倍率
            val tx = (rawW - vbW * s) * 0.5f
            val ty = (rawH - vbH * s) * 0.5f

            // The translate and scale are undone by the restore at the end of onDraw.
            canvas.save()
            canvas.translate(tx, ty)
            canvas.scale(s, s)

            // ── 4 方向の上面色（dpadTopFace / dpadMidFace / dpadBotFace）────
            // 立体感を出すため、押下時は各レイヤーを暗くする
            val colTop  = if (pressedDir == "UP")    darken(skin.dpadTopFace, 0.72f) else skin.dpadTopFace
            val colMid  = if (pressedDir == "LEFT")  darken(skin.dpadMidFace, 0.72f) else skin.dpadMidFace
            val colMidR = if (pressedDir == "RIGHT") darken(skin.dpadMidFace, 0.72f) else skin.dpadMidFace
            val colBot  = if (pressedDir == "DOWN")  darken(skin.dpadBotFace, 0.72f) else skin.dpadBotFace

            // 影 = ベース色を明るくしたトーン（押下時は暗くする）
            val shaUp    = if (pressedDir == "UP")    darken(skin.dpadTopFace, 0.8f) else brighten(skin.dpadTopFace, 16)
            val shaLeft  = if (pressedDir == "LEFT")  darken(skin.dpadMidFace, 0.8f) else brighten(skin.dpadMidFace, 16)
            val shaRight = if (pressedDir == "RIGHT") darken(skin.dpadMidFace, 0.8f) else brighten(skin.dpadMidFace, 16)
            val shaDown  = if (pressedDir == "DOWN")  darken(skin.dpadBotFace, 0.8f) else brighten(skin.dpadBotFace, 16)

            // ════ 1. アウタフレーム菱形 ═══════════════════════════════════════════
            buildDiamond(tmpPath, br=105.85f, sum=2.57f,  xe=130.03f, ye=92.43f, xw=2.97f)
            // Each layer below the rim is a slightly smaller diamond inside the previous one,
            // giving a frame and a recessed well.
            fillAndStroke(canvas, tmpPath, skin.dpadOuter, sw = 5f)

            if (skin.is3DHardware) {
                // On 3D skins a thin, slightly larger outline is drawn on the outer diamond as a
                // white highlight. Its alpha is 90 on light skins and 38 on dark skins.
                buildDiamond(tmpPath, br=107.15f, sum=1.23f, xe=131.58f, ye=93.77f, xw=1.42f)
                strokePaint.color = Color.argb(if (skin.isLight) 90 else 38, 255, 255, 255)
                strokePaint.strokeWidth = 1.2f
                canvas.drawPath(tmpPath, strokePaint)
            }

            // ════ 2. 本体菱形 ═════════════════════════════════════════════════════
            buildDiamond(tmpPath, br=101.85f, sum=6.69f,  xe=125.21f, ye=88.31f, xw=7.79f)
            // The well diamond sits inside the frame, and the four petals are drawn on it.
            fillAndStroke(canvas, tmpPath, skin.dpadWell, sw = 5f)

            // ════ 3. UP petal ─ 3レイヤー (dpadTopFace) ══════════════════════════
            // 台座レイヤー（fill=dpadOuter）
            buildPetal(tmpPath,
                x0=36.32f, y0=21.76f, xm=66.5f,   ym=8.35f,   x1=96.68f, y1=21.76f,
                rOuter=100.25f, xi1=71.74f, yi1=39.58f, xi2=61.26f, yi2=39.58f, rInner=9.50f)
            // The base layer uses the outer frame colour so each petal has a rim. On 3D skins the
            // shadow and top layers are drawn inward from it.
            fillAndStroke(canvas, tmpPath, skin.dpadOuter, sw = 5f)

            // 影レイヤー
            if (skin.is3DHardware) {
                // The shadow layer is drawn only on 3D skins, so flat skins show just the base and
                // top faces.
                buildPetal(tmpPath,
                    x0=38.99f, y0=20.33f, xm=66.5f,   ym=8.4f,    x1=94.01f, y1=20.33f,
                    rOuter=98.75f, xi1=71.67f, yi1=36.29f, xi2=61.33f, yi2=36.29f, rInner=11.0f)
                fillAndStroke(canvas, tmpPath, shaUp, sw = 5f)
            }

            // 上面レイヤー（dpadTopFace）
            buildPetal(tmpPath,
                x0=41.34f, y0=21.71f, xm=66.5f,   ym=11.04f,  x1=91.66f, y1=21.71f,
                rOuter=97.45f, xi1=71.54f, yi1=36.08f, xi2=61.46f, yi2=36.08f, rInner=12.30f)
            fillAndStroke(canvas, tmpPath, colTop, sw = 5f)
            // Wireframe skins outline each petal's top face in the frame colour at 1.4 units wide.
            // LEFT, RIGHT and DOWN repeat the same outline.
            if (skin.isWireframe) {
                strokePaint.color = skin.dpadOuter; strokePaint.strokeWidth = 1.4f
                canvas.drawPath(tmpPath, strokePaint)
            }

            // ════ 4. LEFT petal (dpadMidFace) ════════════════════════════════════
            // 台座レイヤー（fill=dpadOuter）
            buildPetal(tmpPath,
                x0=30.46f, y0=69.06f, xm=9.74f,  ym=47.5f,  x1=30.46f, y1=25.94f,
                rOuter=100.25f, xi1=57.31f, yi1=45.11f, xi2=57.31f, yi2=49.89f, rInner=9.50f)
            fillAndStroke(canvas, tmpPath, skin.dpadOuter, sw = 5f)

            // 影レイヤー
            if (skin.is3DHardware) {
                buildPetal(tmpPath,
                    x0=30.50f, y0=65.69f, xm=11.59f, ym=46f,    x1=30.50f, y1=26.31f,
                    rOuter=98.75f, xi1=55.64f, yi1=44.26f, xi2=55.64f, yi2=47.74f, rInner=11.0f)
                fillAndStroke(canvas, tmpPath, shaLeft, sw = 5f)
            }

            // 上面レイヤー
            buildPetal(tmpPath,
                x0=30.55f, y0=65.36f, xm=13.2f,  ym=47.3f,  x1=30.55f, y1=29.24f,
                rOuter=97.45f, xi1=54.25f, yi1=46.17f, xi2=54.25f, yi2=48.43f, rInner=12.30f)
            fillAndStroke(canvas, tmpPath, colMid, sw = 5f)
            if (skin.isWireframe) {
                strokePaint.color = skin.dpadOuter; strokePaint.strokeWidth = 1.4f
                canvas.drawPath(tmpPath, strokePaint)
            }

            // ════ 5. RIGHT petal (dpadMidFace) ══════════════════════════════════
            // 台座レイヤー（fill=dpadOuter）、LEFT の左右ミラー
            buildPetal(tmpPath,
                x0=102.54f, y0=25.94f, xm=123.26f, ym=47.5f,  x1=102.54f, y1=69.06f,
                rOuter=100.25f, xi1=75.69f, yi1=49.89f, xi2=75.69f, yi2=45.11f, rInner=9.50f)
            // RIGHT mirrors LEFT around x = 66.5. For example, 30.46 maps to 133 − 30.46 = 102.54.
            // Its point order is also reversed so the arcs keep their clockwise outer and
            // counter-clockwise inner sense.
            fillAndStroke(canvas, tmpPath, skin.dpadOuter, sw = 5f)

            // 影レイヤー
            if (skin.is3DHardware) {
                buildPetal(tmpPath,
                    x0=102.50f, y0=26.31f, xm=121.41f, ym=46f,   x1=102.50f, y1=65.69f,
                    rOuter=98.75f, xi1=77.36f, yi1=47.74f, xi2=77.36f, yi2=44.26f, rInner=11.0f)
                fillAndStroke(canvas, tmpPath, shaRight, sw = 5f)
            }

            // 上面レイヤー
            buildPetal(tmpPath,
                x0=102.45f, y0=29.24f, xm=119.80f, ym=47.3f,  x1=102.45f, y1=65.36f,
                rOuter=97.45f, xi1=78.75f, yi1=48.43f, xi2=78.75f, yi2=46.17f, rInner=12.30f)
            fillAndStroke(canvas, tmpPath, colMidR, sw = 5f)
            if (skin.isWireframe) {
                strokePaint.color = skin.dpadOuter; strokePaint.strokeWidth = 1.4f
                canvas.drawPath(tmpPath, strokePaint)
            }

            // ════ 6. DOWN petal ─ 上下ミラー (dpadBotFace) ════════════════════════
            // 台座レイヤー（fill=dpadOuter）
            buildPetal(tmpPath,
                x0=96.68f, y0=73.24f, xm=66.5f,   ym=86.65f,  x1=36.32f, y1=73.24f,
                rOuter=100.25f, xi1=61.26f, yi1=55.42f, xi2=71.74f, yi2=55.42f, rInner=9.50f)
            fillAndStroke(canvas, tmpPath, skin.dpadOuter, sw = 5f)

            // 影レイヤー
            if (skin.is3DHardware) {
                buildPetal(tmpPath,
                    x0=94.01f, y0=71.67f, xm=66.5f,   ym=83.6f,   x1=38.99f, y1=71.67f,
                    rOuter=98.75f, xi1=61.33f, yi1=55.71f, xi2=71.67f, yi2=55.71f, rInner=11.0f)
                fillAndStroke(canvas, tmpPath, shaDown, sw = 5f)
            }

            // 上面レイヤー（dpadBotFace）
            buildPetal(tmpPath,
                x0=91.66f, y0=72.89f, xm=66.5f,   ym=83.56f,  x1=41.34f, y1=72.89f,
                rOuter=97.45f, xi1=61.46f, yi1=58.52f, xi2=71.54f, yi2=58.52f, rInner=12.30f)
            // DOWN mirrors UP around y = 47.5. For example, 21.76 maps to 95 − 21.76 = 73.24. Its
            // top face takes the dpadBotFace colour.
            fillAndStroke(canvas, tmpPath, colBot, sw = 5f)
            if (skin.isWireframe) {
                strokePaint.color = skin.dpadOuter; strokePaint.strokeWidth = 1.4f
                canvas.drawPath(tmpPath, strokePaint)
            }

            // ════ 7. 方向三角 ══════════════════════════════════════════════════
            fillPaint.color = skin.dpadArrow
            // UP:  66.5,17 → 73,26.5 → 60,26.5
            drawTri(canvas, 66.5f, 17f, 73f, 26.5f, 60f, 26.5f)
            // DOWN: 66.5,78 → 73,68.5 → 60,68.5
            drawTri(canvas, 66.5f, 78f, 73f, 68.5f, 60f, 68.5f)
            // LEFT: 22,47.5 → 33,41.5 → 33,53.5
            drawTri(canvas, 22f, 47.5f, 33f, 41.5f, 33f, 53.5f)
            // RIGHT: 111,47.5 → 100,41.5 → 100,53.5
            drawTri(canvas, 111f, 47.5f, 100f, 41.5f, 100f, 53.5f)

            // Restores the canvas to the state saved before the translate and scale.
            canvas.restore()
        }

        /**
         * Draws a filled triangle with fillPaint, which onDraw sets to the arrow colour before the
         * four calls. It reuses tmpPath, the same path the petals use.
         */
        private fun drawTri(c: Canvas, ax: Float, ay: Float, bx: Float, by: Float, ex: Float, ey: Float) {
            tmpPath.reset(); tmpPath.moveTo(ax, ay); tmpPath.lineTo(bx, by); tmpPath.lineTo(ex, ey)
            tmpPath.close(); c.drawPath(tmpPath, fillPaint)
        }

        /**
         * Uses pixel coordinates relative to the view centre, not the artwork frame. With y
         * pointing down, a touch 10px straight above centre gives atan2(−10, 0) = −90°, which is
         * UP. The branches are checked in order, so exactly 45° counts as RIGHT.
         */
        private fun detectDir(x: Float, y: Float): String {
            val dx = x - width * 0.5f; val dy = y - height * 0.5f
            val ang = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble()))
            // Every point maps to a direction, with no dead zone. A touch exactly at the centre
            // gives atan2(0, 0) = 0, which is RIGHT.
            return when {
                ang in -45.0..45.0   -> "RIGHT"
                ang in 45.0..135.0   -> "DOWN"
                ang in -135.0..-45.0 -> "UP"
                else                  -> "LEFT"
            }
        }

        /**
         * The direction is fixed when the finger goes down. ACTION_UP reports it wherever the
         * finger is lifted, and CANCEL clears it without a callback.
         */
        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    pressedDir = detectDir(event.x, event.y)
                    invalidate()
                    return true
                }
                MotionEvent.ACTION_UP -> {
                    val dir = pressedDir
                    pressedDir = null
                    invalidate()
                    // dir can only be null here if UP arrives without a preceding DOWN. The local
                    // copy keeps the reported value after pressedDir is cleared.
                    if (dir != null) onDir?.invoke(dir)
                    return true
                }
                MotionEvent.ACTION_CANCEL -> { pressedDir = null; invalidate(); return true }
            }
            // Events this view does not handle, such as ACTION_MOVE, go to the standard View
            // handling.
            return super.onTouchEvent(event)
        }
    }

    /** 凡例なしのキー本体を作る（凡例は別の行に置く）。 */
    private fun makeBareKey(def: KeyDef, compact: Boolean): View {
        // Creates one key view with the current skin and wires its release callback.
        // hapticsEnabled and soundEnabled are read when the key is clicked, so changing them needs
        // no rebuild.
        return HardwareKeyView(context, def, skin, compact).apply {
            // Feedback runs on the key view itself before the host callback, which receives only
            // the KeyDef id.
            onClick = {
                if (hapticsEnabled) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                if (soundEnabled) playSoundEffect(SoundEffectConstants.CLICK)
                onKeyClick?.invoke(def.id)
            }
            // Remembers the SHIFT/ALPHA key views so updateModifierState can light them without
            // searching the view tree.
            if (def.id == "SHIFT") shiftBtnView = this
            if (def.id == "ALPHA") alphaBtnView = this
        }
    }

    /** SHIFT/ALPHA の点灯状態を実キーに即時反映 */
    private fun updateModifierState() {
        // Pushes the stored flags onto the registered keys. Each assignment triggers invalidate in
        // HardwareKeyView.
        shiftBtnView?.isToggledActive = shiftActive
        alphaBtnView?.isToggledActive = alphaActive
    }

    /**
     * Makes a repeating tile of about 22 × 26dp, with a minimum of 24 × 28px. The tile is filled
     * with bodyBg and, when hasCarbonWeave is set, overlaid with a faint grid on wireframe skins
     * or a woven pattern with a shadow otherwise. It is returned as a Drawable that fills its
     * bounds with the tile.
     */
    companion object {
        /** 本体背景用のタイル状ドローアブル（カーボン織り／ワイヤーフレーム格子）。 */
        fun createChassisDrawable(context: Context, skin: CalcSkin): Drawable {
            val density = context.resources.displayMetrics.density
            // At density 2, the tile is 44 × 52px. At density 1, 22 × 26 would fall below the
            // minimums, so it becomes 24 × 28px.
            val tileW = (22f * density).toInt().coerceAtLeast(24)
            val tileH = (26f * density).toInt().coerceAtLeast(28)
            val bitmap = Bitmap.createBitmap(tileW, tileH, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Without the weave flag the tile is plain bodyBg, so the drawable paints a solid
            // colour.
            canvas.drawColor(skin.bodyBg)
            if (skin.hasCarbonWeave) {
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE
                    strokeCap = Paint.Cap.ROUND
                    strokeJoin = Paint.Join.ROUND
                }
                val w = tileW.toFloat()
                val h = tileH.toFloat()
                // Lines along only the top and left edges join up across repeated tiles into a
                // full grid. Each grid cell is one tile in size.
                if (skin.isWireframe) {
                    paint.color = Color.argb(40, 229, 240, 250)
                    paint.strokeWidth = 1f
                    canvas.drawLine(0f, 0f, w, 0f, paint)
                    canvas.drawLine(0f, 0f, 0f, h, paint)
                } else {
                    // A faint white stem forks into two arms and drops to the tile edges, with a V
                    // across the top. Repeating the tile connects these into a weave.
                    paint.color = Color.argb(18, 255, 255, 255)
                    paint.strokeWidth = (density * 1.4f).coerceAtLeast(1.4f)
                    val weave = Path()
                    val midX = 0.5f * w
                    weave.moveTo(midX, 0f)
                    val forkY = 0.34f * h
                    weave.lineTo(midX, forkY)
                    weave.moveTo(midX, forkY)
                    val armY = 0.62f * h
                    weave.lineTo(0f, armY)
                    weave.moveTo(midX, forkY)
                    weave.lineTo(w, armY)
                    weave.moveTo(0f, armY)
                    weave.lineTo(0f, h)
                    weave.moveTo(w, armY)
                    weave.lineTo(w, h)
                    val vY = 0.12f * h
                    weave.moveTo(0f, vY)
                    weave.lineTo(midX, 0.4f * h)
                    weave.lineTo(w, vY)
                    weave.moveTo(midX, armY)
                    weave.lineTo(midX, h)
                    canvas.drawPath(weave, paint)
                    // 少し下にずらした暗い線で陰影をつける
                    paint.color = Color.argb(72, 0, 0, 0)
                    // The same path is drawn again darker, wider and 1.3dp lower, so the darker
                    // copy shows under each lighter line as a shadow.
                    paint.strokeWidth = (density * 1.8f).coerceAtLeast(1.8f)
                    canvas.save()
                    canvas.translate(0f, density * 1.3f)
                    canvas.drawPath(weave, paint)
                    canvas.restore()
                }
            }
            // REPEAT in both directions tiles the bitmap across whatever area the drawable fills,
            // starting from the canvas origin.
            val shader = BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
            val tilePaint = Paint().apply { this.shader = shader }
            // The Drawable fills its bounds with the shader paint. setAlpha and setColorFilter
            // only change that paint.
            return ChassisDrawable(tilePaint)
        }
    }
}
