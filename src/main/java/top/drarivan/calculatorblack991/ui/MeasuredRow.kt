/*
 * Bundles the values needed to draw one calculation row: its flags, history entry, expression and
 * result strings, layout box, scale, three heights, and a cursor slot with index.
 */
package top.drarivan.calculatorblack991.ui

import top.drarivan.calculatorblack991.domain.model.CalcHistoryItem
import top.drarivan.calculatorblack991.domain.model.MathNode

data class MeasuredRow(
    val isActive: Boolean,
    val historyItem: CalcHistoryItem?,
    val exprText: String,
    val resRaw: String,
    val resDisplay: String,
    val secondaryBadge: String?,
    val box: NaturalMathView.LBox?,
    val scale: Float,
    val exprH: Float,
    val resH: Float,
    val totalH: Float,
    val curSlot: MathNode.SeqNode?,
    val curIdx: Int
)
