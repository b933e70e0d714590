/*
 * Drives MainActivity under Robolectric through the same paths a user takes. Key ids go in through
 * onKey or the keypad's onKeyClick, and results are read back from the display's resultText,
 * exactBadge and historyEntries. Mode panels are opened with openMode or by tapping their labels,
 * then read by joining the text of every TextView under the decor view. Once a panel has been
 * opened, the tests call showCalc before they press keys or tap labels again.
 */
package top.drarivan.calculatorblack991

import android.app.AlertDialog
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import top.drarivan.calculatorblack991.domain.model.CalcMode

/** The app as it starts: keypad → editor → engine → display, and the mode panels. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh activity.
     * setup() has already run it through create and resume, so its views exist.
     */
    private val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Calls onKey directly; result below goes through keypad.onKeyClick instead.
     */
    private fun keys(vararg ids: String) = ids.forEach { act.onKey(it) }

    /**
     * Puts one TextView per line in tree order, so assertions can look for multi-line fragments
     * such as a label followed by its value.
     */
    private fun screen() = views(act.window.decorView).filterIsInstance<TextView>().joinToString("\n") { it.text }

    @Test fun keypadEvaluatesIntoDisplayAndHistory() {
        // 2+3*4 giving 14 shows that MUL binds tighter than ADD. History then holds exactly one
        // entry, stored under the evaluated expression string.
        keys("2", "ADD", "3", "MUL", "4", "EQ")
        assertEquals("14", act.display.resultText)
        assertEquals("2+3*4", act.display.historyEntries.single().expression)
        keys("AC", "1", "DIV", "0", "EQ")
        assertEquals("Math ERROR", act.display.resultText)
        // The two DPAD_RIGHT presses take the cursor through the fraction template. The entry must
        // read 0.25, with 1/4 as its exact badge.
        keys("AC", "FRAC", "1", "DPAD_RIGHT", "4", "DPAD_RIGHT", "EQ")
        assertEquals("0.25", act.display.resultText)
        assertEquals("1/4", act.display.exactBadge)
        // 3 SQ FRAC 2 is expected to be 3² over 2: 9/2 = 4.5.
        assertEquals("4.5", result("3 SQ FRAC 2 EQ"))
    }

    /** Presses the keys through the keypad as a user would, from a cleared entry, and reads the result. */
    private fun result(keys: String): String {
        "AC $keys".split(" ").forEach { act.keypad.onKeyClick!!(it) }
        // Returns whatever the display holds after the last key. Calls below that ignore this
        // value are run only to store a variable.
        return act.display.resultText
    }

    @Test fun shiftAndAlphaLegendsDoWhatTheyName() {
        // Each expected value matches what the key's second legend names: 5·4 = 20, gcd(12, 18) =
        // 6, 2³ = 8, sinh 1 = 1.1752011936, and 100 plus 20 percent = 120.
        assertEquals("20", result("SHIFT MUL 5 SHIFT RPAR 2 RPAR EQ"))
        assertEquals("6", result("ALPHA MUL 1 2 SHIFT RPAR 1 8 RPAR EQ"))
        assertEquals("8", result("2 SHIFT SQ EQ"))
        assertEquals("1.1752011936", result("HYP SIN 1 RPAR EQ"))
        assertEquals("120", result("1 0 0 ADD 2 0 SHIFT LPAR EQ"))
        // Stores the answer 7 under ALPHA NEG. Reading it back gives 7·2 = 14 through ALPHA and
        // 7+1 = 8 through RCL.
        result("7 EQ SHIFT RCL ALPHA NEG")
        assertEquals("14", result("ALPHA NEG MUL 2 EQ"))
        assertEquals("8", result("RCL ALPHA NEG ADD 1 EQ"))
        // Stores 4 under ALPHA TAN, so 4·3 = 12. ALPHA RCL ALPHA TAN is still expected to evaluate
        // to 0.
        result("4 EQ SHIFT RCL ALPHA TAN")
        assertEquals("12", result("ALPHA TAN MUL 3 EQ"))
        assertEquals("0", result("ALPHA RCL ALPHA TAN EQ"))
        assertEquals("3.1415926536", result("SHIFT EXP10 EQ"))
        // The entry squares the ALPHA RPAR variable and subtracts 4. Comparing the absolute value
        // with 2 accepts either sign of the answer found.
        assertEquals(2.0, kotlin.math.abs(result("ALPHA RPAR SQ SUB 4 SHIFT CALC").toDouble()), 1e-9)
        assertEquals("Math ERROR", result("SHIFT CALC"))
        // Reads the content root's current child on each call, so comparing two calls with ===
        // tells whether the screen was swapped.
        val shown = { act.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) }
        val calc = shown()
        result("SECOND LA_RANK")
        assertTrue(shown() === calc)
        // The key string also serves as the assertion message. Each sequence starts again from
        // showCalc.
        for ((keys, label) in listOf("LA_DET" to "◀ MATRIX", "SHIFT LA_RANK" to "◀ MATRIX", "LA_DOT" to "Calculate")) {
            act.showCalc(); result(keys)
            assertTrue(keys, screen().contains(label))
        }
    }

    /**
     * Matches only Buttons with exactly this text. first() throws if none is shown, which fails
     * the test.
     */
    private fun click(label: String) =
        views(act.window.decorView).first { it is Button && it.text == label }.performClick()

    private fun tap(label: String, root: View = act.window.decorView) = tapText(label, root)

    /**
     * Sets the last EditText in traversal order.
     */
    private fun type(text: String) = views(act.window.decorView).filterIsInstance<EditText>().last().setText(text)

    /** Types into the mode's field (the index-th form) and presses its = button, as a user would. */
    private fun form(mode: CalcMode, input: String, index: Int = 0): String {
        act.openMode(mode)
        // The same index picks both the field and, below, the "=" button, so the n-th field must
        // pair with the n-th button.
        views(act.window.decorView).filterIsInstance<EditText>()[index].setText(input)
        val eq = views(act.window.decorView).filter { it is Button && it.text == "=" }[index].apply { performClick() }
        val body = eq.parent as ViewGroup
        // The answer is the view right after the "=" button in its parent; if that view is not a
        // TextView, the cast throws.
        return (body.getChildAt(body.indexOfChild(eq) + 1) as TextView).text.toString()
    }

    @Test fun modesComputeFromTheirPanels() {
        act.openMode(CalcMode.TABLE)
        // The default TABLE listing includes the row x = 5, f(x) = 25, tab-separated as
        // buildTablePanel writes each row.
        assertTrue(screen(), screen().contains("5\t25"))
        act.openMode(CalcMode.VECTOR)
        // Calculate reads the default vector fields and rebuilds the panel on tab 1. The defaults
        // are expected to be perpendicular.
        click("Calculate")
        assertTrue(screen(), screen().contains("∠(A,B) = 90"))
        assertTrue(form(CalcMode.MATRIX, "2,0,0,0,3,0,0,0,4").startsWith("det = 24"))
        // det = 1(50−48) − 2(40−42) + 3(32−35) = 2 + 4 − 9 = −3, and the trace is 1+5+10 = 16. The
        // transpose is shown with ; between rows, and .* accepts any inverse.
        assertTrue(form(CalcMode.MATRIX, "1,2,3,4,5,6,7,8,10").matches(Regex("det = -3\ntr = 16\nAᵀ = 1, 4, 7; 2, 5, 8; 3, 6, 10\nA⁻¹ = .*")))
        // 0.841344… is the standard normal CDF at 1.
        assertTrue(form(CalcMode.STAT, "1,0,1").startsWith("P(X≤x) = 0.841344"))
        // Reads the values as 2x + y = 5 and x − y = 1, which gives x = 2, y = 1. The next line
        // reads x² − 3x + 2 with roots 1 and 2, sorted because their order is free.
        assertEquals("x = 2\ny = 1", form(CalcMode.EQN, "2,1,5,1,-1,1"))
        assertEquals("1\n2", form(CalcMode.EQN, "1,-3,2").lines().sorted().joinToString("\n"))
        assertEquals("3*x^2", form(CalcMode.CAS, "x^3"))
        assertEquals("1/(2*sqrt(x))", form(CalcMode.CAS, "sqrt(x)"))
        // The exact printed form is pinned: the derivative of 1/(x·x) is kept unsimplified.
        assertEquals("-(x+x)/(x*x)^2", form(CalcMode.CAS, "1/(x*x)"))
        assertEquals("Syntax ERROR", form(CalcMode.MATRIX, "1,,2"))
        assertEquals("Argument ERROR", form(CalcMode.STAT, "1,2"))
    }

    @Test fun systemsDistributionsLimitsAndBasesFromTheirForms() {
        // x+y+z = 6, 2y+5z = −4, 2x+5y−z = 27 is solved by x = 5, y = 3, z = −2. The next system
        // has proportional rows, so it is singular.
        assertEquals("x = 5\ny = 3\nz = -2", form(CalcMode.EQN, "1,1,1,6, 0,2,5,-4, 2,5,-1,27"))
        assertEquals("Math ERROR", form(CalcMode.EQN, "1,1,1,1, 2,2,2,2, 0,1,2,3"))
        // Binomial with k = 2, n = 5, p = 0.5: C(5,2)/32 = 10/32 = 0.3125, and (1+5+10)/32 = 0.5.
        assertEquals("P(X=k) = 0.3125\nP(X≤k) = 0.5", form(CalcMode.STAT, "2,5,0.5", 1))
        // Poisson with k = 1, λ = 2: 2e⁻² ≈ 0.27067056647 and 3e⁻² ≈ 0.40600584970. The regex
        // allows either rounding of the last digit.
        assertTrue(form(CalcMode.STAT, "1,2", 2).matches(Regex("P\\(X=k\\) = 0.270670566[45]\nP\\(X≤k\\) = 0.406005849[78]")))
        // 255 = FF₁₆ = 377₈ = 11111111₂.
        assertEquals("DEC 255\nHEX FF\nOCT 377\nBIN 11111111", form(CalcMode.BASE_N, "255"))
        assertEquals("Math ERROR", form(CalcMode.BASE_N, "2.5"))
        assertEquals("Syntax ERROR", form(CalcMode.BASE_N, "1+"))
        // Switches to radians first, since sin(x)/x tends to 1 only in radians.
        act.showCalc(); tap("⚙"); tap("RADIAN")
        assertTrue(form(CalcMode.CAS, "sin(x)/x, 0", 1).endsWith("lim = 1"))
        // The one-sided limits differ, so the two-sided limit is reported as indeterminate.
        assertEquals("x→a⁻: −∞\nx→a⁺: ∞\nlim = indeterminate", form(CalcMode.CAS, "1/x, 0", 1))
    }

    @Test fun menusOpenModeGridSettingsConverterAndConstants() {
        tap("MODE")
        // The mode grid is a dialog, so the label is searched under the dialog's own decor view.
        tap("TABLE", ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue(screen(), screen().contains("5\t25"))
        act.showCalc(); tap("⚙")
        assertTrue(screen().contains("Settings"))
        act.showCalc(); tap("UNIT"); tap("Length"); tap("km")
        assertTrue(screen(), screen().contains("m\nMeters\n1000\n"))
        act.showCalc(); tap("UNIT"); tap("CONV (01–40)")
        assertTrue(screen(), screen().contains("in►cm\ninch to centimetre\n2.54"))
        tap("in►cm")
        assertEquals("2.54", act.editor.toEvalString())
        keys("AC"); tap("CONST")
        type("avogadro")
        assertTrue(screen().contains("Avogadro constant") && !screen().contains("Planck"))
        tap("N_A"); keys("EQ")
        assertEquals(6.02214076e23, act.display.resultText.replace("×10", "E").toDouble(), 1e15)
    }

    /** Chooses the labelled item of the open list dialog. */
    private fun choose(label: String) = (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { lv ->
        lv.performItemClick(lv, (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString() == label }, 0)
    }

    @Test fun historyInputMenuLanguageAndChassis() {
        // SHIFT EQ after 7 is expected to open the history list. Choosing an entry restores both
        // its expression and its result.
        result("2 ADD 3 EQ"); result("7 EQ SHIFT EQ")
        choose("2+3 = 5")
        assertEquals("2+3" to "5", act.editor.toEvalString() to act.display.resultText)
        act.display.onOpenInputMenu!!("4*5")
        choose("Edit")
        assertEquals("4*5", act.editor.toEvalString())
        // √9+∛8 = 3+2 = 5, and sin⁻¹(0.5) = 30 shows the default unit is degrees.
        for ((text, value) in listOf("12/3" to "4", "√9+∛8" to "5", "sin⁻¹(0.5)" to "30")) {
            act.display.onOpenInputMenu!!(text); choose("Edit"); keys("EQ")
            assertEquals(text, value, act.display.resultText)
        }
        assertTrue(act.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).background !is ColorDrawable)
        tap("⚙"); tap("App"); tap("Español")
        assertTrue(screen(), screen().contains("Ajustes") && screen().contains("Idioma"))
    }

    @Test fun galleryFormulasAndChemistryOpenFromTheApp() {
        act.openMode(CalcMode.GRAPH); click("☰")
        tap("Parabola", ShadowDialog.getLatestDialog().window!!.decorView)
        // Roots ±2 follow from 0.5x² = 2.
        assertTrue(screen(), screen().contains("y = 0.5*x^2 - 2   roots: -2, 2"))
        act.showCalc(); keys("SIN", "ALPHA", "RPAR", "RPAR"); tap("GRAPH")
        assertTrue(screen(), screen().contains("0, 3.1415926536"))
        act.showCalc(); tap("FORMULA"); tap("Algebra")
        assertTrue(screen(), screen().contains("Quadratic formula\nx = (−b ± √(b² − 4ac)) / 2a"))
        assertTrue(views(act.window.decorView).any { it is android.widget.ImageView && it.drawable != null })
        click("🔍"); type("ohm")
        assertTrue(screen(), screen().contains("Ohm's law\nV = I·R") && !screen().contains("Quadratic"))
        // 2·1.008 + 15.999 = 18.015 g/mol. For glucose, 6·12.011 + 12·1.008 + 6·15.999 = 180.156
        // g/mol.
        act.openMode(CalcMode.CHEM); click("Molar mass"); type("H2O")
        assertTrue(screen(), screen().contains("H₂O = 18.015 g/mol"))
        type("C6H12O6")
        assertTrue(screen(), screen().contains("C₆H₁₂O₆ = 180.156 g/mol"))
        type("Xx")
        assertTrue(screen(), screen().contains("Unknown element or invalid formula: Xx"))
        click("Equations"); type("methane")
        assertTrue(screen(), screen().contains("CH₄ + 2O₂ → CO₂ + 2H₂O"))
    }
}
