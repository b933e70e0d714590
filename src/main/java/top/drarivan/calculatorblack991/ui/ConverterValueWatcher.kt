/*
 * Rebuilds a converter result area each time the watched text finishes changing, passing the new
 * text with a category, colours and an insert action. The value and index holders are shared with
 * the caller, so each rebuild sees whatever they hold at that moment.
 */
package top.drarivan.calculatorblack991.ui

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import top.drarivan.calculatorblack991.domain.model.UnitCategory

class ConverterValueWatcher(
    private val inputValStr: Ref.ObjectRef<String>,
    private val resultHost: LinearLayout,
    private val cat: UnitCategory,
    private val fromIdx: Ref.IntRef,
    private val act: Activity,
    private val cardBg: Int,
    private val isEn: Boolean,
    private val onInsertValue: (String) -> Unit,
    private val accent: Int,
    private val subInk: Int,
    private val ink: Int,
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // This watcher never writes the value holder itself; it passes the holder and the new
        // text, with null becoming an empty string.
        SecondaryPanelsView.buildUnitConverterUpdateRes(inputValStr, resultHost, cat, fromIdx, act, cardBg, isEn, onInsertValue, accent, subInk, ink, s?.toString() ?: "")
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
