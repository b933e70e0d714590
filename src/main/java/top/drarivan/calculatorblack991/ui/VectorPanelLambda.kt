/*
 * Captures the vector panel's settings once and exposes them as a function of an index and a
 * container, so a caller can build a panel by passing only those two values.
 */
package top.drarivan.calculatorblack991.ui

import android.app.Activity
import android.widget.LinearLayout
import top.drarivan.calculatorblack991.domain.model.AngleUnit
import top.drarivan.calculatorblack991.domain.model.CalcSkin

class VectorPanelLambda(
    val activity: Activity,
    val palette: ScientificModesView.Palette,
    val vectorA: DoubleArray,
    val vectorB: DoubleArray,
    val skin: CalcSkin,
    val isEn: Boolean,
    val angleUnit: AngleUnit,
    val callback: (Int) -> Unit,
) : (Int, LinearLayout) -> Unit {
    override fun invoke(index: Int, container: LinearLayout) {
        // Forwards every captured value unchanged, with the index and container last; both vectors
        // go through as the same array references, so changes made to them are visible to the
        // caller.
        ScientificModesView.buildVectorPanel(activity, palette, vectorA, vectorB, skin, isEn, angleUnit, callback, index, container)
    }
}
