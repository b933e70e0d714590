/*
 * Stores the watched text as the current input value, then redraws the conversion list. It shares
 * the value and search holders with ConvSearchWatcher, so a redraw after either field changes uses
 * the newest value and the newest search.
 */
package top.drarivan.calculatorblack991.ui

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import top.drarivan.calculatorblack991.data.formulas.XenonAssetsRepository

class ConvListValueWatcher(
    private val inputValStr: Ref.ObjectRef<String>,
    private val listHost: LinearLayout,
    private val convSearch: Ref.ObjectRef<String>,
    private val allConvs: List<XenonAssetsRepository.MetricConvEntry>,
    private val act: Activity,
    private val cardBg: Int,
    private val onInsertValue: (String) -> Unit,
    private val accentInk: Int,
    private val accent: Int,
    private val ink: Int,
    private val subInk: Int,
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // A null Editable is stored as an empty string, and the store must come before the redraw,
        // since the renderer reads the value only through this holder.
        inputValStr.element = s?.toString() ?: ""
        SecondaryPanelsView.buildUnitConverterRenderConvs(listHost, inputValStr, convSearch, allConvs, act, cardBg, onInsertValue, accentInk, accent, ink, subInk)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
