/*
 * Captures the table panel's settings once and exposes them as a function of an index and a
 * container, so a caller can build a panel by passing only those two values.
 */
package top.drarivan.calculatorblack991.ui

import android.app.Activity
import android.widget.LinearLayout
import top.drarivan.calculatorblack991.domain.model.AngleUnit
import top.drarivan.calculatorblack991.domain.model.CalcSkin

class TablePanelLambda(
    val activity: Activity,
    val palette: ScientificModesView.Palette,
    val fStr: String,
    val range: String,
    val skin: CalcSkin,
    val isEn: Boolean,
    val angleUnit: AngleUnit,
    val callback: (String, String) -> Unit,
) : (Int, LinearLayout) -> Unit {
    override fun invoke(index: Int, container: LinearLayout) {
        // Forwards every captured value unchanged, with the index and container last; the
        // two-string callback goes through as it is and is not called here.
        ScientificModesView.buildTablePanel(activity, palette, fStr, range, skin, isEn, angleUnit, callback, index, container)
    }
}
