/*
 * Redraws a list of constant entries each time the watched text finishes changing, passing the
 * current text to the list builder along with the fixed entries, colours and insert action.
 */
package top.drarivan.calculatorblack991.ui

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import top.drarivan.calculatorblack991.data.formulas.XenonAssetsRepository

class ConstantsSearchWatcher(
    private val listHost: LinearLayout,
    private val all: List<XenonAssetsRepository.SciConstantEntry>,
    private val act: Activity,
    private val accent: Int,
    private val cardBg: Int,
    private val onInsertConstant: (Double, String) -> Unit,
    private val ink: Int,
    private val subInk: Int,
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // A null Editable becomes an empty string, so the list is still rebuilt; only this
        // callback does work, and the other two do nothing.
        SecondaryPanelsView.buildConstantsBrowserRenderList(listHost, all, act, accent, cardBg, onInsertConstant, ink, subInk, s?.toString() ?: "")
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
