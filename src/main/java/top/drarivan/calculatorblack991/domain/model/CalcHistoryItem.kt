/*
 * A single history entry holding the entered expression, its result and an optional exact
 * fraction.
 */
package top.drarivan.calculatorblack991.domain.model

data class CalcHistoryItem(
    val expression: String,
    val result: String,
    /** Forma exacta en fracción cuando aplica. */
    val exactFraction: String? = null,
)
