/*
 * Fills its whole bounds with the given Paint; alpha and the color filter are written into that
 * same Paint object, so anyone else sharing it sees the change.
 */
package top.drarivan.calculatorblack991.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.drawable.Drawable

internal class ChassisDrawable(private val paint: Paint) : Drawable() {
    override fun draw(canvas: Canvas) { canvas.drawRect(bounds, paint) }
    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    /**
     * Always reports OPAQUE, even when the paint's alpha has been lowered.
     */
    @Deprecated("Deprecated in Android SDK")
    override fun getOpacity(): Int = android.graphics.PixelFormat.OPAQUE
}
