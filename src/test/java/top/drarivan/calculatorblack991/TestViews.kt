package top.drarivan.calculatorblack991

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** Every view under v, v first. */
fun views(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

/** Taps the text as a user would: the text view itself or the nearest clickable row around it. */
fun tapText(label: String, root: View) {
    var v: View? = views(root).first { it is TextView && it.text.toString() == label }
    while (v != null && !v.isClickable) v = v.parent as? View
    v!!.performClick()
}
