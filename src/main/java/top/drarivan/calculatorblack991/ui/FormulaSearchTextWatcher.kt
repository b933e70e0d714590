/*
 * Passes the edited text to a search-result renderer, but only while search mode is on.
 */
package top.drarivan.calculatorblack991.ui

import android.text.Editable
import android.text.TextWatcher

/** У режимі пошуку перемальовує результати за введеним текстом. */
internal class FormulaSearchTextWatcher(
    private val searchMode: () -> Boolean,
    private val renderSearchResults: () -> (String) -> Unit,
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // The flag is read on every edit, so typing outside search mode causes no redraw at all.
        if (searchMode()) {
            // A null Editable becomes an empty query, and the renderer is fetched again on each
            // call.
            renderSearchResults()(s?.toString() ?: "")
        }
    }
}
