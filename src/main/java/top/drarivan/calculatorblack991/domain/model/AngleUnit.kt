/*
 * Angle units, each with a display label and an integer code; next() cycles DEG to RAD to GRA to
 * DEG.
 */
package top.drarivan.calculatorblack991.domain.model

import top.drarivan.calculatorblack991.data.engine.NativeCalcBridge

enum class AngleUnit(val shortLabel: String, val nativeCode: Int) {
    DEG("DEG", NativeCalcBridge.ANGLE_DEG),
    RAD("RAD", NativeCalcBridge.ANGLE_RAD),
    GRA("GRA", NativeCalcBridge.ANGLE_GRAD),
    ;

    fun next(): AngleUnit =
        when (this) {
            DEG -> RAD
            RAD -> GRA
            GRA -> DEG
        }
}
