/*
 * Angle units, each with a display label and an integer code; next() cycles DEG to RAD to GRA to
 * DEG.
 */
package top.drarivan.calculatorblack991.domain.model

enum class AngleUnit(val shortLabel: String, val nativeCode: Int) {
    DEG("DEG", 1),
    RAD("RAD", 0),
    GRA("GRA", 2),
    ;

    fun next(): AngleUnit =
        when (this) {
            DEG -> RAD
            RAD -> GRA
            GRA -> DEG
        }
}
