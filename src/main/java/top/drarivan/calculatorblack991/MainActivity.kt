/*
 * The launcher Activity. It builds the calculator screen in code (display above keypad), drives a
 * MathFormulaEditor from the keypad, evaluates with MathEngine, keeps the history and settings,
 * and swaps in the mode panels, converter, constants, graph and settings built by the ui objects.
 */
package top.drarivan.calculatorblack991

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.Locale
import top.drarivan.calculatorblack991.ads.CalcPresence
import top.drarivan.calculatorblack991.data.engine.MathEngine
import top.drarivan.calculatorblack991.data.engine.NativeCalcBridge
import top.drarivan.calculatorblack991.data.updater.DrarivanAppUpdater
import top.drarivan.calculatorblack991.domain.model.AngleUnit
import top.drarivan.calculatorblack991.domain.model.AppLanguage
import top.drarivan.calculatorblack991.domain.model.CalcHistoryItem
import top.drarivan.calculatorblack991.domain.model.CalcMode
import top.drarivan.calculatorblack991.domain.model.CalcSkin
import top.drarivan.calculatorblack991.domain.model.DemoScene
import top.drarivan.calculatorblack991.domain.model.MathFormulaEditor
import top.drarivan.calculatorblack991.domain.model.NumberFormatMode
import top.drarivan.calculatorblack991.ui.CalcGlyph
import top.drarivan.calculatorblack991.ui.CalcKeypadView
import top.drarivan.calculatorblack991.ui.GraphCanvasView
import top.drarivan.calculatorblack991.ui.NaturalMathView
import top.drarivan.calculatorblack991.ui.ReferenceBrowsersView
import top.drarivan.calculatorblack991.ui.ScientificModesView
import top.drarivan.calculatorblack991.ui.SecondaryPanelsView
import top.drarivan.calculatorblack991.ui.SecondaryPanelsView.SettingsState
import top.drarivan.calculatorblack991.ui.TablePanelLambda
import top.drarivan.calculatorblack991.ui.VectorPanelLambda

/**
 * Keeps the whole calculator state in fields: the editor, ans, preAns, memory, stored letters and
 * the pending HYP/STO/RCL flags. Every screen change goes through setContentView, so there is no
 * back stack, and every back button calls showCalc.
 */
class MainActivity : Activity() {
    /**
     * This is the one formula being edited. The display is handed this same instance in onCreate,
     * so keypad edits reach the screen as soon as refresh() runs.
     */
    val editor = MathFormulaEditor()
    lateinit var display: NaturalMathView
    lateinit var keypad: CalcKeypadView
    /**
     * Built once in onCreate and reused by showCalc, so coming back from any panel shows the same
     * display and keypad with their state. showThemes swaps only its child 0, the toolbar.
     */
    private lateinit var calcScreen: LinearLayout
    private var skin = CalcSkin.BLACK_991_CARBON
    private lateinit var settings: SettingsState
    /**
     * Real part of the last successful result. evaluate copies the old value into preAns before
     * overwriting it, and AC never resets it.
     */
    private var ans = 0.0
    /**
     * The "m" variable. MPLUS adds or subtracts ans, STO followed by the m letter sets it, and
     * SHIFT+AC zeroes it. refresh turns the display's memory indicator on whenever it is not 0.0.
     */
    private var memory = 0.0
    private var preAns = 0.0
    /**
     * Letters stored by STO. vars() layers m, ans and preans on top of this map.
     */
    private val vars = mutableMapOf<String, Double>()
    /**
     * Set by HYP, read by the next SIN/COS/TAN key to add the "h" suffix, and cleared by any key
     * other than SHIFT and ALPHA.
     */
    private var hyp = false
    /** "STO" or "RCL" until the ALPHA variable key that it acts on. */
    private var pending: String? = null
    /**
     * Kept across openings of the TABLE panel; its callback stores new values here and then
     * reopens the panel.
     */
    private var tableF = "x^2"
    private var tableRange = "1:5:1"
    /**
     * The same two arrays are passed to every VectorPanelLambda built in openMode, so their
     * contents last for the life of the Activity.
     */
    private val vectorA = doubleArrayOf(1.0, 0.0, 0.0)
    private val vectorB = doubleArrayOf(0.0, 1.0, 0.0)

    /**
     * A private preference file named "settings". onCreate reads it, and showSettings and
     * showThemes write it, all with the same keys.
     */
    private val prefs get() = getSharedPreferences("settings", MODE_PRIVATE)
    /**
     * With SYSTEM, every device language except Spanish counts as English; a "fr" locale, for
     * example, gives English labels.
     */
    private val isEn get() = when (settings.language) {
        AppLanguage.EN -> true
        AppLanguage.ES -> false
        AppLanguage.SYSTEM -> Locale.getDefault().language != "es"
    }

    /**
     * Settings and skin must load before any view is built, because toolbar() and applySettings
     * read them. The display and keypad must exist before calcScreen adds them and before
     * applySettings calls refresh.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val p = prefs
        // The arguments follow the constructor order: angle, format, language, haptics, sound,
        // pocket, exact, implied, pct. Their keys match the ones written in showSettings. valueOf
        // throws if a stored name is not an enum constant.
        settings = SettingsState(
            AngleUnit.valueOf(p.getString("angle", AngleUnit.DEG.name)!!),
            NumberFormatMode.valueOf(p.getString("format", NumberFormatMode.NORM.name)!!),
            AppLanguage.fromCode(p.getString("language", null)),
            p.getBoolean("haptics", true), p.getBoolean("sound", false), p.getBoolean("pocket", false),
            p.getBoolean("exact", false), p.getBoolean("implied", false), p.getBoolean("pct", true),
        )
        // Read here because the toolbar built a few lines below takes its colours from skin.
        skin = CalcSkin.fromId(p.getString("skin", null))
        display = NaturalMathView(this).apply {
            editor = this@MainActivity.editor
            // Restores the past expression and its shown result and badge without re-evaluating,
            // so ans and history stay as they were.
            onSelectHistoryItem = {
                this@MainActivity.editor.loadFromPlainString(it.expression); resultText = it.result; exactBadge = it.exactFraction; refresh()
            }
            onCopyResult = { copy(resultText) }
            onOpenDetails = { showDetails() }
            onOpenInputMenu = { showInputMenu(it) }
            onOpenOutputMenu = { result, exact -> showOutputMenu(result, exact) }
        }
        keypad = CalcKeypadView(this).apply {
            onKeyClick = { onKey(it) }
            onDpadClick = { onDpad(it) }
        }
        // The toolbar takes its own height. The display and keypad split the rest by weight 1 to
        // 2, so the display gets a third.
        calcScreen = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(toolbar(), LinearLayout.LayoutParams(-1, -2))
            addView(this@MainActivity.display, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(keypad, LinearLayout.LayoutParams(-1, 0, 2f))
        }
        applySettings()
        showCalc()
        // An optional "scene" extra opens a panel straight away over the calculator screen that
        // was just shown. CALC leaves it as is.
        when (DemoScene.fromKey(intent?.getStringExtra("scene"))) {
            DemoScene.CALC -> {}
            DemoScene.GRAPH -> openMode(CalcMode.GRAPH)
            DemoScene.MATRIX -> openMode(CalcMode.MATRIX)
            DemoScene.THEMES -> showThemes()
            DemoScene.SETTINGS -> showSettings()
        }
        // Runs on every onCreate, including recreation after a configuration change.
        DrarivanAppUpdater.checkOnStartup(this)
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume, so a pending install carries on when the user comes back.
        DrarivanAppUpdater.resumePendingInstall(this)
    }

    /** Back in the app after leaving it; at start CalcBlack991App has already sent the ping. */
    override fun onRestart() {
        super.onRestart()
        CalcPresence.notifyActive(this)
    }

    /** A row of buttons that scrolls sideways where the screen is too narrow for it. */
    private fun scrollRow(row: LinearLayout) = HorizontalScrollView(this).apply { isFillViewport = true; addView(row) }

    /**
     * Colours are fixed when the views are made, so showThemes builds a new toolbar after a skin
     * change.
     */
    private fun toolbar() = scrollRow(LinearLayout(this).apply {
        setBackgroundColor(skin.toolbarBg)
        // Each label is paired with its action, and the click listener below runs that action.
        listOf("MODE" to ::showModes, "⚙" to { showSettings() }, "UNIT" to { openMode(CalcMode.UNITS) },
            "CONST" to { openMode(CalcMode.CONSTANTS) }, "GRAPH" to { openMode(CalcMode.GRAPH) },
            "FORMULA" to { show(ReferenceBrowsersView.buildFormulaBrowser(this@MainActivity, skin, isEn) { showCalc() }) }).forEach { (t, a) ->
            addView(TextView(context).apply {
                text = t; setTextColor(skin.toolbarIcon); setPadding(24, 16, 24, 16); setOnClickListener { a() }
            })
        }
    })

    /**
     * Replaces the whole content view each time; the previous screen is discarded.
     */
    private fun show(v: View) = setContentView(v)
    /**
     * The refresh is needed because a panel may have changed the editor, for example through
     * openMode's insert callback.
     */
    fun showCalc() { show(calcScreen); refresh() }

    /**
     * The display keeps its own copies of these values. Any change to the editor, keypad flags,
     * memory, settings or skin shows only after this call, which ends with invalidate.
     */
    fun refresh() {
        display.angleUnit = settings.angleUnit; display.formatMode = settings.formatMode
        display.shiftActive = keypad.shiftActive; display.alphaActive = keypad.alphaActive
        display.memoryNonZero = memory != 0.0; display.skin = skin
        display.expression = editor.toEvalString()
        display.invalidate()
    }

    /**
     * The modifiers are read and then cleared at once, so SHIFT or ALPHA applies to exactly one
     * key. The SHIFT key itself re-toggles from the saved value.
     */
    fun onKey(id: String) {
        val shift = keypad.shiftActive; val alpha = keypad.alphaActive
        keypad.shiftActive = false; keypad.alphaActive = false
        // hyp and pending are captured before the next line clears them, so the current key can
        // still act on them.
        val hyp = this.hyp; val pending = this.pending
        // SHIFT and ALPHA keep hyp and pending alive. For example, RCL with SHIFT sets "STO",
        // ALPHA keeps it, and SD then maps to "y", so vars["y"] = ans.
        if (id != "SHIFT" && id != "ALPHA") { this.hyp = false; this.pending = null }
        // ALPHA is checked before SHIFT. SHIFT gives letters only for the three VAR keys, so
        // SHIFT+VAR_X gives "v".
        val letter = if (alpha) ALPHA_VARS[id] else if (shift) SHIFT_VARS[id] else null
        // A letter key returns early, so the key's normal meaning does not run. RCL of a letter
        // that was never stored inserts the formatted 0.
        if (letter != null) {
            when (pending) {
                "STO" -> if (letter == "m") memory = ans else vars[letter] = ans
                "RCL" -> editor.insertTextSymbols(f(vars()[letter] ?: 0.0))
                else -> editor.insertSymbol(letter)
            }
            return refresh()
        }
        // Digit keys 1–5 and 7 open a mode with SHIFT, through SHIFT_MODES; 8 opens the converter
        // on tab 1. Keys missing from this when do nothing, but still refresh.
        when (id) {
            "0" -> when { shift -> copy(display.resultText); alpha -> paste(); else -> editor.insertSymbol(id) }
            "1", "2", "3", "4", "5", "7" -> if (shift) openMode(SHIFT_MODES.getValue(id)) else editor.insertSymbol(id)
            "8" -> if (shift) openMode(CalcMode.UNITS, 1) else editor.insertSymbol(id)
            "9" -> when { shift -> editor.insertCall("limit"); alpha -> editor.insertSymbol("∞", "inf"); else -> editor.insertSymbol(id) }
            "6" -> editor.insertSymbol(id)
            "DOT" -> when { shift -> editor.insertSymbol("Ran#", "ran()"); alpha -> editor.insertCall("ranint"); else -> editor.insertSymbol(".") }
            "ADD" -> when { shift -> editor.insertCall("pol"); alpha -> editor.insertCall("ceil"); else -> editor.insertSymbol("+") }
            "SUB" -> when { shift -> editor.insertCall("rec"); alpha -> editor.insertCall("floor"); else -> editor.insertSymbol("−", "-") }
            "MUL" -> when { shift -> editor.insertCall("nPr", "npr"); alpha -> editor.insertCall("gcd"); else -> editor.insertSymbol("×", "*") }
            "DIV" -> when { shift -> editor.insertCall("nCr", "ncr"); alpha -> editor.insertCall("lcm"); else -> editor.insertSymbol("÷", "/") }
            "NEG" -> if (shift) editor.insertSymbol("∠") else editor.insertSymbol("−", "-")
            "COMMA" -> editor.insertSymbol(",")
            "LPAR" -> when { shift -> editor.insertSymbol("%"); alpha -> editor.insertCall("cot⁻¹", "acot"); else -> editor.insertParen() }
            "RPAR" -> if (shift) editor.insertSymbol(",") else editor.closeParenOrStepOut()
            "LBRACE" -> if (shift) editor.insertParen()
            "RBRACE" -> if (shift) editor.closeParenOrStepOut()
            "FRAC" -> editor.insertFraction()
            "SQRT" -> when { shift -> editor.insertCubeRoot(); alpha -> editor.insertCall("mod"); else -> editor.insertSqrt() }
            "SQ" -> editor.insertPower(if (shift) "3" else "2")
            "POW" -> if (shift) editor.insertNthRoot() else editor.insertPower()
            "INV" -> if (shift) editor.insertSymbol("!") else editor.insertPower("-1")
            "EXP10" -> when {
                // Without a modifier this builds ×10 followed by a power, written as three
                // separate editor calls.
                shift -> editor.insertSymbol("π"); alpha -> editor.insertSymbol("e")
                else -> { editor.insertSymbol("×", "*"); editor.insertTextSymbols("10"); editor.insertPower() }
            }
            "LOG" -> if (shift) { editor.insertTextSymbols("10"); editor.insertPower() } else editor.insertCall("log")
            "LOGB" -> when { shift -> editor.insertSum(); alpha -> editor.insertCall("Π", "prod"); else -> editor.insertLogBase() }
            "LN" -> if (shift) { editor.insertSymbol("e"); editor.insertPower() } else editor.insertCall("ln")
            "SIN", "COS", "TAN" -> (id.lowercase(Locale.US) + if (hyp) "h" else "").let {
                if (shift) editor.insertCall("$it⁻¹", "a$it") else editor.insertCall(it)
            }
            "HYP" -> if (shift) editor.insertAbs() else this.hyp = !hyp
            "DMS", "CAS_FACTOR" -> if (shift || id == "CAS_FACTOR") display.resultText =
                MathEngine.evaluate("ans", settings.angleUnit, vars()).formattedFactors ?: "Math ERROR"
            "RCL" -> if (alpha) vars.clear() else this.pending = if (shift) "STO" else "RCL"
            "ENG" -> when {
                // Without a modifier this shows ans in engineering notation once, leaving the
                // format setting unchanged.
                shift -> editor.insertSymbol("i"); alpha -> editor.insertCall("cot")
                else -> display.resultText = MathEngine.formatReal(ans, NumberFormatMode.ENG)
            }
            "INT" -> if (shift) editor.insertDerivative() else editor.insertIntegral()
            "CAS_DERIV" -> editor.insertDerivative()
            "ANS" -> if (alpha) editor.insertSymbol("PreAns", "preans") else editor.insertSymbol("Ans", "ans")
            "VAR_X" -> editor.insertSymbol("x")
            "VAR_Y" -> editor.insertSymbol("y")
            "VAR_T" -> editor.insertSymbol("t")
            "DEL" -> editor.backspace()
            "AC" -> {
                // A plain AC clears only the input and the result. SHIFT+AC also empties history,
                // memory and the stored letters; ans and preAns survive both.
                editor.clear(); display.resultText = "0"; display.exactBadge = null
                if (shift) { display.historyEntries = emptyList(); memory = 0.0; vars.clear() }
            }
            "DPAD_LEFT" -> editor.moveLeft()
            "DPAD_RIGHT" -> editor.moveRight()
            "EQ" -> if (shift) showHistory() else evaluate()
            "CALC" -> if (shift) evaluate("solve(${editor.toEvalString()})") else evaluate()
            "SD" -> display.showExactPrimary = !display.showExactPrimary
            "MPLUS" -> { evaluate(); memory += if (shift) -ans else ans }
            "SHIFT" -> keypad.shiftActive = !shift
            "ALPHA" -> keypad.alphaActive = true
            "SECOND", "2ND_SPACE" -> keypad.secondPageActive = !keypad.secondPageActive
            "MODE" -> showModes()
            "GRAPH" -> openMode(CalcMode.GRAPH)
            "LA_DET" -> openMode(CalcMode.MATRIX)
            "LA_RANK" -> if (shift) openMode(CalcMode.MATRIX)
            "LA_INV", "LA_MAT" -> if (!shift && !alpha) openMode(CalcMode.MATRIX)
            "LA_DOT" -> openMode(CalcMode.VECTOR)
        }
        // Every key ends here, including those that changed nothing.
        refresh()
    }

    /**
     * Cursor moves only. The modifier flags are left untouched.
     */
    fun onDpad(dir: String) {
        when (dir) {
            "LEFT" -> editor.moveLeft()
            "RIGHT" -> editor.moveRight()
            "UP" -> editor.moveUp()
            "DOWN" -> editor.moveDown()
        }
        refresh()
    }

    /** The stored variables, the memory and the answers, under the names the engine reads. */
    private fun vars() = vars + mapOf("m" to memory, "ans" to ans, "preans" to preAns)

    /**
     * The default argument is the current input; CALC passes a solve(...) wrapper instead.
     */
    fun evaluate(expr: String = editor.toEvalString()) {
        val out = MathEngine.evaluate(expr, settings.angleUnit, vars(), settings.formatMode,
            settings.impliedHighPrecedence, settings.pctAdditive)
        // On error only the result text changes: no history entry is added, and ans and preAns
        // keep their values.
        if (out.error != null) { display.resultText = out.error; display.exactBadge = null; return }
        // Only the real part is kept. A result of 3+4i sets ans to 3, and when complex is null ans
        // stays unchanged.
        out.complex?.let { preAns = ans; ans = it.re }
        display.resultText = out.formattedDecimal
        // Exact form is preferred, and factors are used when there is none.
        display.exactBadge = out.formattedExact ?: out.formattedFactors
        // The exact form leads only when the setting is on and this result has one.
        display.showExactPrimary = settings.showExactDefault && out.formattedExact != null
        // Builds a new list with the entry appended, on every successful evaluation.
        display.historyEntries = display.historyEntries + CalcHistoryItem(expr, out.formattedDecimal, out.formattedExact)
    }

    private val clipboard get() = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager

    private fun copy(text: String) = clipboard.setPrimaryClip(ClipData.newPlainText("Result", text))

    /**
     * Only the first clip item is read, and nothing happens when the clip or its text is null.
     */
    private fun paste() = clipboard.primaryClip?.getItemAt(0)?.text?.let { editor.insertTextSymbols(it.toString()) }

    /**
     * A choice goes through the display's own callback, so it restores the entry exactly as
     * tapping it on the display does.
     */
    private fun showHistory() {
        val items = display.historyEntries
        AlertDialog.Builder(this).setItems(items.map { "${it.expression} = ${it.result}" }.toTypedArray()) { _, i ->
            display.onSelectHistoryItem?.invoke(items[i])
        }.show()
    }

    /**
     * Evaluates again for display only: ans and history are untouched, and listOfNotNull drops
     * whichever lines the result lacks.
     */
    private fun showDetails() {
        val out = MathEngine.evaluate(editor.toEvalString(), settings.angleUnit, vars(), settings.formatMode)
        AlertDialog.Builder(this).setMessage(listOfNotNull(editor.toEvalString(), out.error ?: out.formattedDecimal,
            out.formattedExact, out.formattedFactors).joinToString("\n")).show()
    }

    /**
     * Item 0 loads the expression back into the editor; the other item copies it.
     */
    private fun showInputMenu(expr: String) {
        AlertDialog.Builder(this).setTitle(expr).setItems(arrayOf(if (isEn) "Edit" else "Editar", if (isEn) "Copy" else "Copiar")) { _, i ->
            if (i == 0) { editor.loadFromPlainString(expr); refresh() } else copy(expr)
        }.show()
    }

    /**
     * Tapping copies the chosen form.
     */
    private fun showOutputMenu(result: String, exact: String) {
        AlertDialog.Builder(this).setItems(arrayOf(result, exact)) { _, i -> copy(if (i == 0) result else exact) }.show()
    }

    /**
     * Tiles are numbered from 1 in enum order. The current mode is marked, and modes missing from
     * MODE_GLYPHS fall back to HUB_MATH.
     */
    fun showModes() {
        val tiles = CalcMode.entries.mapIndexed { i, m ->
            SecondaryPanelsView.ModeTile("${i + 1}", m.key.uppercase(Locale.US), m.name, MODE_GLYPHS[m] ?: CalcGlyph.HUB_MATH,
                m == display.calcMode) { openMode(m) }
        }
        SecondaryPanelsView.showModeGridDialog(this, skin, isEn, tiles)
    }

    /** tab 1 opens the converter on its CONV list with the current answer. */
    fun openMode(mode: CalcMode, tab: Int = 0) {
        display.calcMode = mode
        val back = { showCalc() }
        // Shared by the panels: inserts text at the cursor and returns to the calculator.
        val insert = { v: String -> editor.insertTextSymbols(v); showCalc() }
        val palette = ScientificModesView.Palette.of(skin)
        when (mode) {
            // Only tab 1 gets the current ans as its starting value; other tabs start empty.
            CalcMode.UNITS -> show(SecondaryPanelsView.buildUnitConverter(this, skin, isEn, tab, if (tab == 1) f(ans) else "", back, insert))
            CalcMode.CONSTANTS -> show(SecondaryPanelsView.buildConstantsBrowser(this, skin, isEn, back) { v, _ -> insert(v.toString()) })
            CalcMode.CHEM -> show(ReferenceBrowsersView.buildChemistryBrowser(this, skin, isEn, back))
            // Blank input passes null, so the graph keeps its own default function.
            CalcMode.GRAPH -> showGraph(editor.toEvalString().ifBlank { null })
            // The callback saves the new function and range, then reopens the panel so it is
            // rebuilt with them.
            CalcMode.TABLE -> showTabs(0, TablePanelLambda(this, palette, tableF, tableRange, skin, isEn, settings.angleUnit) { f, r ->
                tableF = f; tableRange = r; openMode(CalcMode.TABLE)
            })
            CalcMode.VECTOR -> {
                // lateinit lets the panel's own tab callback refer to it, so switching tabs
                // rebuilds with the same panel.
                lateinit var panel: VectorPanelLambda
                panel = VectorPanelLambda(this, palette, vectorA, vectorB, skin, isEn, settings.angleUnit) { showTabs(it, panel) }
                showTabs(0, panel)
            }
            // Needs exactly nine numbers, read row by row into three rows. The sample diagonal 2,
            // 3, 4 gives det 24 and trace 9, and a missing inverse shows Math ERROR.
            CalcMode.MATRIX -> showForms(numbers("a11, a12, a13, a21, …, a33", "2,0,0,0,3,0,0,0,4", 9..9) { v ->
                val r = MathEngine.analyzeMatrix3x3(v.chunked(3))
                val rows = { m: List<List<Double>> -> m.joinToString("; ") { row -> row.joinToString(", ") { f(it) } } }
                "det = ${f(r.det)}\ntr = ${f(r.trace)}\nAᵀ = ${rows(r.transpose)}\nA⁻¹ = " + (r.inverse?.let(rows) ?: "Math ERROR")
            })
            // Each form needs exactly its listed count of numbers. k and n are truncated to Int
            // before the engine call.
            CalcMode.STAT -> showForms(numbers("Normal: x, μ, σ", "1,0,1", 3..3) { (x, mu, s) ->
                "P(X≤x) = ${f(MathEngine.normalCdf(x, mu, s))}\npdf = ${f(MathEngine.normalPdf(x, mu, s))}\ninvN(x) = ${f(MathEngine.invNormal(x, mu, s))}"
            }, numbers("Binomial: k, n, p", "2,5,0.5", 3..3) { (k, n, p) ->
                "P(X=k) = ${f(MathEngine.binomialPmf(k.toInt(), n.toInt(), p))}\nP(X≤k) = ${f(MathEngine.binomialCdf(k.toInt(), n.toInt(), p))}"
            }, numbers("Poisson: k, λ", "1,2", 2..2) { (k, l) ->
                "P(X=k) = ${f(MathEngine.poissonPmf(k.toInt(), l))}\nP(X≤k) = ${f(MathEngine.poissonCdf(k.toInt(), l))}"
            })
            // Rejects non-integers, then prints the Long in each base. 255 gives HEX FF, OCT 377
            // and BIN 11111111.
            CalcMode.BASE_N -> showForms(numbers("n", "255", 1..1) { (n) ->
                if (n % 1.0 != 0.0) "Math ERROR"
                else n.toLong().let { "DEC $it\nHEX ${it.toString(16).uppercase(Locale.US)}\nOCT ${it.toString(8)}\nBIN ${it.toString(2)}" }
            })
            // Six numbers always solve a 2×2 system and twelve a 3×3 system, so a polynomial with
            // six or twelve coefficients is never reached. Any other count from 2 to 12 goes to
            // the polynomial solver.
            CalcMode.EQN -> showForms(numbers("a1,b1,c1,a2,b2,c2  |  a1,b1,c1,d1,…,d3  |  an…a0", "2,1,5,1,-1,1", 2..12) { v ->
                val lin = when (v.size) {
                    6 -> MathEngine.solveLinear2x2(v[0], v[1], v[2], v[3], v[4], v[5]).second
                    // Twelve numbers become four per row: three coefficients and a constant. A
                    // null solution returns Math ERROR from the form.
                    12 -> v.chunked(4).let { r -> MathEngine.solveLinear3x3(r.map { it.take(3).toDoubleArray() }.toTypedArray(), r.map { it[3] }.toDoubleArray()).second ?: return@numbers "Math ERROR" }
                    else -> null
                }
                // zip stops at the shorter list, so a 2×2 solution is labelled x and y only.
                if (lin != null) lin.toList().zip(listOf("x", "y", "z")).joinToString("\n") { (r, n) -> "$n = ${f(r)}" }
                else NativeCalcBridge.solvePolynomial(v.toDoubleArray()).joinToString("\n") { (re, im) ->
                    if (im == 0.0) f(re) else "${f(re)} ${if (im < 0) "−" else "+"} ${f(kotlin.math.abs(im))}i"
                }.ifEmpty { "Math ERROR" }
            })
            // The text is split at its last comma, so f may itself contain commas. If the point
            // fails to evaluate, NaN is passed.
            CalcMode.CAS -> showForms(Form("f(x)", "x^3") { MathEngine.symbolicDerivative(it) }, Form("lim f(x), a", "sin(x)/x, 0") {
                val r = MathEngine.computeLimit(it.substringBeforeLast(','), MathEngine.evaluate(it.substringAfterLast(','),
                    settings.angleUnit, vars()).complex?.re ?: Double.NaN, settings.angleUnit, vars())
                // Infinite one-sided values print as ∞ or −∞ instead of the formatted number.
                fun side(v: Double) = if (v.isInfinite()) (if (v > 0) "∞" else "−∞") else f(v)
                "x→a⁻: ${side(r.left)}\nx→a⁺: ${side(r.right)}\nlim = ${if (r.indeterminate) "indeterminate" else side(r.twoSided)}"
            })
            // The error text is shown in place of a result when evaluation fails.
            CalcMode.CMPLX -> showForms(Form("z", "(1+2i)*(3-i)") {
                MathEngine.evaluate(it, settings.angleUnit, vars(), settings.formatMode).let { o -> o.error ?: o.formattedDecimal }
            })
            else -> showCalc()
        }
    }

    /**
     * Every number shown by the panels uses the current format setting.
     */
    private fun f(v: Double) = MathEngine.formatReal(v, settings.formatMode)

    /**
     * Button 0 returns to the calculator. Buttons "1" and "2" rebuild the whole screen with tab
     * index 0 or 1, and build fills the body for that index.
     */
    private fun showTabs(index: Int, build: (Int, LinearLayout) -> Unit) {
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 24, 24, 24) }
        val bar = LinearLayout(this)
        listOf("◀", "1", "2").forEachIndexed { i, t ->
            bar.addView(Button(this).apply { text = t; setOnClickListener { if (i == 0) showCalc() else showTabs(i - 1, build) } })
        }
        body.addView(bar)
        build(index, body)
        show(ScrollView(this).apply { addView(body) })
    }

    /** A field, its = button and its result: run turns the field's text into the result. */
    private class Form(val hint: String, val sample: String, val run: (String) -> String)

    /** A form whose field is a comma list of numbers read by the engine, as many as sizes allows. */
    private fun numbers(hint: String, sample: String, sizes: IntRange, compute: (List<Double>) -> String) = Form(hint, sample) { text ->
        val outs = text.split(',').map { MathEngine.evaluate(it, settings.angleUnit, emptyMap()) }
        outs.firstOrNull { it.error != null }?.error ?: if (outs.size !in sizes) "Argument ERROR" else compute(outs.map { it.complex!!.re })
    }

    /**
     * Each field starts with its sample, and its result appears only when its = button is pressed.
     */
    private fun showForms(vararg forms: Form) {
        val p = ScientificModesView.Palette.of(skin)
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(p.bg); setPadding(24, 24, 24, 24) }
        body.addView(Button(this).apply { text = "◀ ${this@MainActivity.display.calcMode.name}"; setOnClickListener { showCalc() } })
        for (form in forms) {
            val field = EditText(this).apply { hint = form.hint; setText(form.sample); setTextColor(p.ink) }
            val result = TextView(this).apply { setTextColor(p.ink); textSize = 18f }
            body.addView(TextView(this).apply { text = form.hint; setTextColor(p.ink) })
            body.addView(field)
            body.addView(Button(this).apply { text = "="; setOnClickListener { result.text = form.run(field.text.toString()) } })
            body.addView(result)
        }
        show(ScrollView(this).apply { setBackgroundColor(p.bg); isFillViewport = true; addView(body) })
    }

    /**
     * Given an expression, it becomes the first function and the second is cleared; null keeps the
     * graph's own functions.
     */
    fun showGraph(expr: String?) {
        val graph = GraphCanvasView(this).apply { expr?.let { expr1 = it; expr2 = "" } }
        val info = TextView(this).apply { setTextColor(skin.toolbarIcon) }
        // Recomputes the graph before reading roots1, so the info line matches the curve now
        // drawn.
        fun update() {
            graph.recompute(); graph.invalidate()
            info.text = "y = ${graph.expr1}   roots: " + graph.roots1.joinToString(", ") { f(it) }
        }
        val bar = LinearLayout(this).apply { setBackgroundColor(skin.toolbarBg) }
        listOf("◀" to { showCalc() }, "2D/3D" to { graph.is3D = !graph.is3D; update() }, "+" to { graph.zoom(0.8) },
            "−" to { graph.zoom(1.25) }, "⟲" to { graph.resetView() },
            "☰" to { SecondaryPanelsView.showGraphGalleryDialog(this, skin, isEn) { p -> graph.expr1 = p.expr1; graph.expr2 = p.expr2; update() } },
        ).forEach { (t, a) -> bar.addView(Button(this).apply { text = t; setOnClickListener { a() } }) }
        // Runs once before showing, so the first frame already has roots and a computed graph.
        update()
        show(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(scrollRow(bar)); addView(info); addView(graph, LinearLayout.LayoutParams(-1, 0, 1f))
        })
    }

    /**
     * The callback saves the new settings, persists every key and applies them. A language change
     * reopens the screen on tab 1 so its labels are rebuilt in the new language.
     */
    fun showSettings(tab: Int = 0) {
        show(SecondaryPanelsView.buildTabbedSettings(this, skin, settings, isEn, { showCalc() }, { showThemes() }, tab) {
            // Captured before settings is replaced, so the language comparison below sees the old
            // value.
            val language = settings.language
            settings = it
            prefs.edit().putString("angle", it.angleUnit.name).putString("format", it.formatMode.name)
                .putString("language", it.language.code).putBoolean("haptics", it.hapticsEnabled)
                .putBoolean("sound", it.soundEnabled).putBoolean("pocket", it.pocketKeyboard)
                .putBoolean("exact", it.showExactDefault).putBoolean("implied", it.impliedHighPrecedence)
                .putBoolean("pct", it.pctAdditive).apply()
            applySettings()
            if (it.language != language) showSettings(1)
        })
    }

    /**
     * Copies settings and skin into the keypad and rebuilds the chassis background from the skin,
     * then refreshes the display.
     */
    private fun applySettings() {
        keypad.hapticsEnabled = settings.hapticsEnabled; keypad.soundEnabled = settings.soundEnabled
        keypad.pocketMode = settings.pocketKeyboard; keypad.skin = skin
        calcScreen.background = CalcKeypadView.createChassisDrawable(this, skin)
        refresh()
    }

    /**
     * The chosen skin is saved. The old toolbar at index 0 is replaced because its colours were
     * fixed when it was built.
     */
    fun showThemes() {
        val skins = CalcSkin.entries
        AlertDialog.Builder(this).setItems(skins.map { if (isEn) it.titleEn else it.titleEs }.toTypedArray()) { _, i ->
            skin = skins[i]; prefs.edit().putString("skin", skin.id).apply()
            calcScreen.removeViewAt(0); calcScreen.addView(toolbar(), 0, LinearLayout.LayoutParams(-1, -2))
            applySettings(); showCalc()
        }.show()
    }

    private companion object {
        /**
         * Modes without an entry show HUB_MATH in the mode grid.
         */
        val MODE_GLYPHS = mapOf(CalcMode.GRAPH to CalcGlyph.GRAPH, CalcMode.MATRIX to CalcGlyph.MATRIX, CalcMode.CHEM to CalcGlyph.CHEM,
            CalcMode.CAS to CalcGlyph.CAS, CalcMode.UNITS to CalcGlyph.UNIT, CalcMode.STAT to CalcGlyph.SIGMA,
            CalcMode.CONSTANTS to CalcGlyph.PHYSICS, CalcMode.TABLE to CalcGlyph.VARIABLES, CalcMode.CMPLX to CalcGlyph.CODE)
        /**
         * Holds every digit that onKey looks up with getValue, so none of those lookups throws.
         */
        val SHIFT_MODES = mapOf("1" to CalcMode.STAT, "2" to CalcMode.CMPLX, "3" to CalcMode.STAT, "4" to CalcMode.MATRIX,
            "5" to CalcMode.VECTOR, "7" to CalcMode.CONSTANTS)
        /** The variable letters printed above the keys. */
        val ALPHA_VARS = mapOf("LN" to "t", "NEG" to "a", "DMS" to "b", "HYP" to "c", "SIN" to "d", "COS" to "e", "TAN" to "f", "RPAR" to "x",
            "SD" to "y", "MPLUS" to "m", "VAR_T" to "r", "VAR_X" to "w", "VAR_Y" to "z")
        /**
         * SHIFT letters for the three VAR keys, checked only when ALPHA is off.
         */
        val SHIFT_VARS = mapOf("VAR_T" to "s", "VAR_X" to "v", "VAR_Y" to "u")
    }
}
