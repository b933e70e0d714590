/*
 * Redraws a tab after every edit; the first two callbacks do nothing on purpose.
 */
package top.drarivan.calculatorblack991.ui

import android.text.Editable
import android.text.TextWatcher

/** Перемальовує поточний таб при кожній зміні тексту; функцію малювання бере в момент виклику. */
internal class ChemistryBrowserTextWatcher(
    private val renderTab: () -> () -> Unit,
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    /**
     * The first call fetches the render function and the second runs it, so a renderer replaced
     * later is still the one used.
     */
    override fun afterTextChanged(s: Editable?) = renderTab()()
}
