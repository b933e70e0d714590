/*
 * Stores the watched text as the current search string, then redraws the conversion list. It
 * shares the search and value holders with ConvListValueWatcher, so both watchers redraw through
 * the same call using both latest inputs.
 */
package top.drarivan.calculatorblack991.ui

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import top.drarivan.calculatorblack991.data.formulas.XenonAssetsRepository

class ConvSearchWatcher(
    private val convSearch: Ref.ObjectRef<String>,
    private val listHost: LinearLayout,
    private val inputValStr: Ref.ObjectRef<String>,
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
        // This write must come before the redraw, because the renderer gets the holder rather than
        // the text; swapping the two steps would draw the list with the previous search.
        convSearch.element = s?.toString() ?: ""
        SecondaryPanelsView.buildUnitConverterRenderConvs(listHost, inputValStr, convSearch, allConvs, act, cardBg, onInsertValue, accentInk, accent, ink, subInk)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
