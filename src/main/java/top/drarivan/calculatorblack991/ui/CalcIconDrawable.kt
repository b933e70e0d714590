/*
 * Draws calculator interface icons as vector strokes and fills on a Canvas, with one shape per
 * CalcGlyph value and a single color throughout. Every coordinate is written as a fraction of a
 * square side s. draw() maps those fractions to pixels through two local helpers, so each glyph
 * scales with the drawable's bounds and stays centered when the bounds are not square. Two paints
 * share the color: a round-capped stroke paint whose width is recomputed from s on every draw, and
 * a fill paint for dots and solid shapes. One Path and one RectF are reused. The path is reset
 * once per draw, and glyphs that issue more than one drawPath reset it between them.
 */
package top.drarivan.calculatorblack991.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * A square Drawable whose glyph, color and pixel size are fixed at construction. Alpha and color
 * filter can still change afterwards, and each applies to both paints at once.
 */
class CalcIconDrawable(
    private val glyph: CalcGlyph,
    @ColorInt private val color: Int,
    private val sizePx: Int,
) : Drawable() {

    /**
     * Both intrinsic dimensions report sizePx, so a layout that honors intrinsic size gets a
     * square. Non-square bounds are handled in draw by centering the largest square that fits.
     */
    override fun getIntrinsicWidth(): Int = sizePx
    override fun getIntrinsicHeight(): Int = sizePx

    /**
     * Round caps and joins round off line ends and path corners. strokeWidth is not set here
     * because draw sets it from the current bounds each time, so a change in bounds takes effect
     * on the next draw.
     */
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * Paint for dots, the speaker body, the solid star and the half disc. It uses the same color
     * as the stroke paint.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.FILL
    }
    /**
     * Created once and reused on every draw instead of per frame. draw resets it before choosing a
     * glyph, so no glyph can rely on content left from an earlier draw.
     */
    private val path = Path()
    /**
     * Scratch rectangle for rounded rectangles, arcs and ovals. Each glyph sets it before use.
     */
    private val rect = RectF()

    override fun draw(canvas: Canvas) {
        // Widths and heights below 1 are clamped to 1, so s is never zero or negative and a glyph
        // shrinks toward a point instead of flipping.
        val w = bounds.width().toFloat().coerceAtLeast(1f)
        val h = bounds.height().toFloat().coerceAtLeast(1f)
        // s is the side of the largest square that fits, and px, py move that square to the center
        // of the bounds. Example: bounds with left 10, top 20, width 100 and height 60 give s =
        // 60, px = 10 + (100 - 60) * 0.5 = 30 and py = 20.
        val s = minOf(w, h)
        val px = bounds.left + (w - s) * 0.5f
        val py = bounds.top + (h - s) * 0.5f
        // The stroke is 8.8% of the side, with a floor of 2 px. s = 60 gives 5.28 px, while s = 20
        // gives 1.76, which is raised to 2.
        stroke.strokeWidth = (s * 0.088f).coerceAtLeast(2f)
        // The path is cleared only here. The branches below only append to it, so a glyph that
        // draws two separate paths must reset it in between.
        path.reset()

        // These map a fraction of the square to a pixel coordinate. With px = 30 and s = 60,
        // x(0.5f) is 60 and x(0.16f) is 39.6.
        fun x(v: Float) = px + s * v
        fun y(v: Float) = py + s * v

        when (glyph) {
            CalcGlyph.MENU -> {
                // Three equal bars, spaced 0.22 of the side apart and centered on the middle row.
                canvas.drawLine(x(0.16f), y(0.28f), x(0.84f), y(0.28f), stroke)
                canvas.drawLine(x(0.16f), y(0.50f), x(0.84f), y(0.50f), stroke)
                canvas.drawLine(x(0.16f), y(0.72f), x(0.84f), y(0.72f), stroke)
            }
            CalcGlyph.BACK -> {
                // A horizontal shaft with an open two-segment head whose tip sits at x 0.22. That
                // tip lies just past the shaft end at 0.24, so the round caps overlap.
                canvas.drawLine(x(0.78f), y(0.50f), x(0.24f), y(0.50f), stroke)
                path.moveTo(x(0.46f), y(0.26f)); path.lineTo(x(0.22f), y(0.50f)); path.lineTo(x(0.46f), y(0.74f))
                canvas.drawPath(path, stroke)
            }
            CalcGlyph.CLOSE -> {
                canvas.drawLine(x(0.22f), y(0.22f), x(0.78f), y(0.78f), stroke)
                canvas.drawLine(x(0.78f), y(0.22f), x(0.22f), y(0.78f), stroke)
            }
            CalcGlyph.HISTORY -> {
                // The circle and the two hands all center on x 0.52 rather than 0.50. The hands
                // meet at (0.52, 0.52), one pointing up and one down to the right.
                canvas.drawCircle(x(0.52f), y(0.50f), s * 0.32f, stroke)
                canvas.drawLine(x(0.52f), y(0.32f), x(0.52f), y(0.52f), stroke)
                canvas.drawLine(x(0.52f), y(0.52f), x(0.66f), y(0.60f), stroke)
            }
            CalcGlyph.GRAPH -> {
                canvas.drawLine(x(0.16f), y(0.80f), x(0.84f), y(0.80f), stroke)
                canvas.drawLine(x(0.16f), y(0.20f), x(0.16f), y(0.80f), stroke)
                // A single cubic runs from the lower left to the upper right. Its first control
                // point pulls the curve up and its second pulls it down, which gives an S-shaped
                // wave inside the two axes.
                path.moveTo(x(0.22f), y(0.64f)); path.cubicTo(x(0.36f), y(0.18f), x(0.54f), y(0.82f), x(0.82f), y(0.26f))
                canvas.drawPath(path, stroke)
            }
            CalcGlyph.THEMES -> {
                // A closed outline made of cubic segments that starts and ends at the top center
                // (0.50, 0.13). The segments near x 0.55 to 0.70 on the lower right cut an inward
                // notch before the outline bulges back to the start. Four filled dots are then
                // placed inside the outline.
                path.moveTo(x(0.50f), y(0.13f))
                path.cubicTo(x(0.28f), y(0.13f), x(0.12f), y(0.29f), x(0.12f), y(0.50f))
                path.cubicTo(x(0.12f), y(0.71f), x(0.28f), y(0.87f), x(0.50f), y(0.87f))
                path.cubicTo(x(0.55f), y(0.87f), x(0.58f), y(0.83f), x(0.58f), y(0.79f))
                path.cubicTo(x(0.58f), y(0.76f), x(0.55f), y(0.73f), x(0.55f), y(0.70f))
                path.cubicTo(x(0.55f), y(0.66f), x(0.59f), y(0.63f), x(0.64f), y(0.63f))
                path.lineTo(x(0.70f), y(0.63f))
                path.cubicTo(x(0.81f), y(0.63f), x(0.88f), y(0.55f), x(0.88f), y(0.45f))
                path.cubicTo(x(0.88f), y(0.27f), x(0.71f), y(0.13f), x(0.50f), y(0.13f))
                path.close()
                canvas.drawPath(path, stroke)
                val dotR = s * 0.058f
                canvas.drawCircle(x(0.31f), y(0.46f), dotR, fill)
                canvas.drawCircle(x(0.40f), y(0.31f), dotR, fill)
                canvas.drawCircle(x(0.58f), y(0.31f), dotR, fill)
                canvas.drawCircle(x(0.71f), y(0.45f), dotR, fill)
            }
            CalcGlyph.SETTINGS -> {
                canvas.drawCircle(x(0.50f), y(0.50f), s * 0.14f, stroke)
                canvas.drawCircle(x(0.50f), y(0.50f), s * 0.27f, stroke)
                val cx = x(0.50f); val cy = y(0.50f)
                // Eight radial ticks at 45-degree steps run from 0.28s to 0.39s out from the
                // center, starting just outside the ring of radius 0.27s. Because canvas y grows
                // downward, i = 2 gives angle PI/2, which is a tick straight below the center.
                for (i in 0 until 8) {
                    val angle = i * (PI / 4)
                    val cosA = cos(angle).toFloat(); val sinA = sin(angle).toFloat()
                    canvas.drawLine(cx + s * 0.28f * cosA, cy + s * 0.28f * sinA, cx + s * 0.39f * cosA, cy + s * 0.39f * sinA, stroke)
                }
            }
            CalcGlyph.MATRIX -> {
                // Both brackets go into one path. The second moveTo opens a new contour, so a
                // single drawPath strokes both brackets without a line joining them.
                path.moveTo(x(0.28f), y(0.18f)); path.lineTo(x(0.18f), y(0.18f)); path.lineTo(x(0.18f), y(0.82f)); path.lineTo(x(0.28f), y(0.82f))
                path.moveTo(x(0.72f), y(0.18f)); path.lineTo(x(0.82f), y(0.18f)); path.lineTo(x(0.82f), y(0.82f)); path.lineTo(x(0.72f), y(0.82f))
                canvas.drawPath(path, stroke)
                val dotR = s * 0.055f
                canvas.drawCircle(x(0.38f), y(0.38f), dotR, fill)
                canvas.drawCircle(x(0.62f), y(0.38f), dotR, fill)
                canvas.drawCircle(x(0.38f), y(0.62f), dotR, fill)
                canvas.drawCircle(x(0.62f), y(0.62f), dotR, fill)
            }
            CalcGlyph.CHEM -> {
                // フラスコ
                path.moveTo(x(0.38f), y(0.18f)); path.lineTo(x(0.62f), y(0.18f))
                // This moveTo starts the body outline as a separate contour from the rim line
                // above it. The outline runs down one side, across the base and back up, and is
                // left open at the top under the rim.
                path.moveTo(x(0.42f), y(0.18f)); path.lineTo(x(0.42f), y(0.44f))
                path.lineTo(x(0.22f), y(0.80f)); path.lineTo(x(0.78f), y(0.80f))
                path.lineTo(x(0.58f), y(0.44f)); path.lineTo(x(0.58f), y(0.18f))
                canvas.drawPath(path, stroke)
            }
            CalcGlyph.CAS -> {
                // ∫
                path.moveTo(x(0.64f), y(0.20f))
                // The cubic's control points cross over each other horizontally, which bends the
                // stroke into an S from the upper right to the lower left.
                path.cubicTo(x(0.48f), y(0.16f), x(0.52f), y(0.84f), x(0.36f), y(0.80f))
                canvas.drawPath(path, stroke)
            }
            CalcGlyph.UNIT -> {
                canvas.drawLine(x(0.22f), y(0.36f), x(0.78f), y(0.36f), stroke)
                path.moveTo(x(0.62f), y(0.22f)); path.lineTo(x(0.78f), y(0.36f)); path.lineTo(x(0.62f), y(0.50f))
                canvas.drawPath(path, stroke)
                // The reset separates the two arrowheads. Without it, the second drawPath would
                // stroke the first head again as part of the same path.
                path.reset()
                canvas.drawLine(x(0.78f), y(0.64f), x(0.22f), y(0.64f), stroke)
                path.moveTo(x(0.38f), y(0.50f)); path.lineTo(x(0.22f), y(0.64f)); path.lineTo(x(0.38f), y(0.78f))
                canvas.drawPath(path, stroke)
            }
            CalcGlyph.UPDATE -> {
                canvas.drawLine(x(0.50f), y(0.18f), x(0.50f), y(0.68f), stroke)
                path.moveTo(x(0.30f), y(0.48f)); path.lineTo(x(0.50f), y(0.68f)); path.lineTo(x(0.70f), y(0.48f))
                canvas.drawPath(path, stroke)
                canvas.drawLine(x(0.22f), y(0.82f), x(0.78f), y(0.82f), stroke)
            }
            CalcGlyph.SUPPORT -> {
                // The tail is an open path whose two ends lie on the rounded rectangle's bottom
                // edge at y 0.70, so that edge visually closes the triangle.
                rect.set(x(0.16f), y(0.20f), x(0.84f), y(0.70f))
                canvas.drawRoundRect(rect, s * 0.12f, s * 0.12f, stroke)
                path.moveTo(x(0.30f), y(0.70f)); path.lineTo(x(0.22f), y(0.86f)); path.lineTo(x(0.46f), y(0.70f))
                canvas.drawPath(path, stroke)
            }
            CalcGlyph.COPY -> {
                // Two rounded rectangles of equal size, offset by 0.12 of the side on both axes.
                // Both are only stroked, so the back outline shows through the front one.
                rect.set(x(0.32f), y(0.18f), x(0.80f), y(0.68f))
                canvas.drawRoundRect(rect, s * 0.08f, s * 0.08f, stroke)
                rect.set(x(0.20f), y(0.32f), x(0.68f), y(0.82f))
                canvas.drawRoundRect(rect, s * 0.08f, s * 0.08f, stroke)
            }
            CalcGlyph.SIGMA -> {
                path.moveTo(x(0.75f), y(0.22f)); path.lineTo(x(0.27f), y(0.22f))
                path.lineTo(x(0.56f), y(0.50f)); path.lineTo(x(0.27f), y(0.78f)); path.lineTo(x(0.75f), y(0.78f))
                canvas.drawPath(path, stroke)
            }
            CalcGlyph.PLUS_MINUS -> {
                canvas.drawCircle(x(0.50f), y(0.50f), s * 0.36f, stroke)
                // A diagonal splits the circle. A small cross is centered at (0.38, 0.38) in the
                // upper left and a single bar at (0.62, 0.62) in the lower right.
                canvas.drawLine(x(0.66f), y(0.32f), x(0.34f), y(0.68f), stroke)
                canvas.drawLine(x(0.30f), y(0.38f), x(0.46f), y(0.38f), stroke)
                canvas.drawLine(x(0.38f), y(0.30f), x(0.38f), y(0.46f), stroke)
                canvas.drawLine(x(0.54f), y(0.62f), x(0.70f), y(0.62f), stroke)
            }
            CalcGlyph.SOUND_ON -> {
                // A closed six-point polygon is filled to form the speaker body. Android arc
                // angles start at 3 o'clock and run clockwise, so a start of -48 with a sweep of
                // 96 spans from 48 degrees above the horizontal to 48 degrees below it, on the
                // right of the body.
                path.moveTo(x(0.18f), y(0.40f)); path.lineTo(x(0.34f), y(0.40f)); path.lineTo(x(0.54f), y(0.22f))
                path.lineTo(x(0.54f), y(0.78f)); path.lineTo(x(0.34f), y(0.60f)); path.lineTo(x(0.18f), y(0.60f)); path.close()
                canvas.drawPath(path, fill)
                rect.set(x(0.46f), y(0.34f), x(0.72f), y(0.66f))
                canvas.drawArc(rect, -48f, 96f, false, stroke)
                rect.set(x(0.44f), y(0.20f), x(0.86f), y(0.80f))
                canvas.drawArc(rect, -52f, 104f, false, stroke)
            }
            CalcGlyph.SOUND_OFF -> {
                // The same filled body as SOUND_ON, followed by a long diagonal and a small cross
                // to the right in place of the arcs.
                path.moveTo(x(0.18f), y(0.40f)); path.lineTo(x(0.34f), y(0.40f)); path.lineTo(x(0.54f), y(0.22f))
                path.lineTo(x(0.54f), y(0.78f)); path.lineTo(x(0.34f), y(0.60f)); path.lineTo(x(0.18f), y(0.60f)); path.close()
                canvas.drawPath(path, fill)
                canvas.drawLine(x(0.20f), y(0.20f), x(0.82f), y(0.82f), stroke)
                canvas.drawLine(x(0.66f), y(0.40f), x(0.84f), y(0.58f), stroke)
                canvas.drawLine(x(0.84f), y(0.40f), x(0.66f), y(0.58f), stroke)
            }
            CalcGlyph.FEEDBACK -> {
                rect.set(x(0.16f), y(0.16f), x(0.84f), y(0.70f))
                canvas.drawRoundRect(rect, s * 0.10f, s * 0.10f, stroke)
                path.moveTo(x(0.34f), y(0.70f)); path.lineTo(x(0.26f), y(0.86f)); path.lineTo(x(0.50f), y(0.70f))
                canvas.drawPath(path, stroke)
                // Two text lines of unequal length inside the bubble, plus a short slanted stroke
                // in the lower right.
                canvas.drawLine(x(0.30f), y(0.34f), x(0.62f), y(0.34f), stroke)
                canvas.drawLine(x(0.30f), y(0.50f), x(0.54f), y(0.50f), stroke)
                canvas.drawLine(x(0.66f), y(0.56f), x(0.76f), y(0.34f), stroke)
            }
            CalcGlyph.SHARE -> {
                // 共有: 三つのノードをつなぐ
                val r = s * 0.10f
                canvas.drawCircle(x(0.72f), y(0.24f), r, stroke)
                canvas.drawCircle(x(0.26f), y(0.50f), r, stroke)
                canvas.drawCircle(x(0.72f), y(0.76f), r, stroke)
                canvas.drawLine(x(0.35f), y(0.45f), x(0.63f), y(0.29f), stroke)
                canvas.drawLine(x(0.35f), y(0.55f), x(0.63f), y(0.71f), stroke)
            }
            CalcGlyph.STAR -> {
                // Ten vertices alternate between the outer and inner radius every 36 degrees,
                // starting at -90 degrees, which points straight up because y grows downward. i =
                // 0 is the top point (cx, cy - outer), and i = 1 is an inner vertex 36 degrees
                // clockwise from it. The center sits at y 0.52, slightly below the middle.
                val cx = x(0.50f); val cy = y(0.52f)
                val outer = s * 0.36f; val inner = s * 0.15f
                for (i in 0 until 10) {
                    val a = Math.toRadians((-90 + i * 36).toDouble())
                    val r = if (i % 2 == 0) outer else inner
                    val sx = cx + (cos(a) * r).toFloat(); val sy = cy + (sin(a) * r).toFloat()
                    if (i == 0) path.moveTo(sx, sy) else path.lineTo(sx, sy)
                }
                path.close()
                canvas.drawPath(path, stroke)
            }
            CalcGlyph.STAR_FILLED -> {
                // Built the same way as STAR, with slightly larger radii (0.38 and 0.16) and drawn
                // with the fill paint, so no stroke width is added around the edge.
                val cx = x(0.50f); val cy = y(0.52f)
                val outer = s * 0.38f; val inner = s * 0.16f
                for (i in 0 until 10) {
                    val a = Math.toRadians((-90 + i * 36).toDouble())
                    val r = if (i % 2 == 0) outer else inner
                    val sx = cx + (cos(a) * r).toFloat(); val sy = cy + (sin(a) * r).toFloat()
                    if (i == 0) path.moveTo(sx, sy) else path.lineTo(sx, sy)
                }
                path.close()
                canvas.drawPath(path, fill)
            }
            CalcGlyph.SWAP -> {
                // 上下入れ替え ⇅
                canvas.drawLine(x(0.34f), y(0.22f), x(0.34f), y(0.76f), stroke)
                path.moveTo(x(0.20f), y(0.36f)); path.lineTo(x(0.34f), y(0.20f)); path.lineTo(x(0.48f), y(0.36f))
                canvas.drawPath(path, stroke)
                // This reset keeps the first arrowhead out of the second drawPath, as in UNIT.
                path.reset()
                canvas.drawLine(x(0.66f), y(0.78f), x(0.66f), y(0.24f), stroke)
                path.moveTo(x(0.52f), y(0.64f)); path.lineTo(x(0.66f), y(0.80f)); path.lineTo(x(0.80f), y(0.64f))
                canvas.drawPath(path, stroke)
            }
            CalcGlyph.GALLERY -> {
                rect.set(x(0.16f), y(0.20f), x(0.84f), y(0.80f))
                canvas.drawRoundRect(rect, s * 0.10f, s * 0.10f, stroke)
                canvas.drawCircle(x(0.34f), y(0.38f), s * 0.06f, fill)
                path.moveTo(x(0.20f), y(0.72f)); path.lineTo(x(0.42f), y(0.50f)); path.lineTo(x(0.56f), y(0.62f))
                path.lineTo(x(0.68f), y(0.46f)); path.lineTo(x(0.82f), y(0.72f))
                canvas.drawPath(path, stroke)
            }
            // These three glyphs share one plain stroked circle of radius 0.30s.
            CalcGlyph.HUB_MATH, CalcGlyph.HUB_CHEM, CalcGlyph.EDIT -> {
                canvas.drawCircle(x(0.50f), y(0.50f), s * 0.30f, stroke)
            }
            CalcGlyph.VARIABLES -> {
                // x = の簡易
                canvas.drawLine(x(0.18f), y(0.34f), x(0.44f), y(0.68f), stroke)
                canvas.drawLine(x(0.44f), y(0.34f), x(0.18f), y(0.68f), stroke)
                canvas.drawLine(x(0.56f), y(0.42f), x(0.84f), y(0.42f), stroke)
                canvas.drawLine(x(0.56f), y(0.60f), x(0.84f), y(0.60f), stroke)
            }
            CalcGlyph.HELP -> {
                canvas.drawCircle(x(0.50f), y(0.50f), s * 0.36f, stroke)
                path.moveTo(x(0.40f), y(0.38f))
                path.cubicTo(x(0.40f), y(0.26f), x(0.62f), y(0.26f), x(0.62f), y(0.39f))
                path.cubicTo(x(0.62f), y(0.49f), x(0.50f), y(0.49f), x(0.50f), y(0.58f))
                canvas.drawPath(path, stroke)
                canvas.drawCircle(x(0.50f), y(0.71f), s * 0.045f, fill)
            }
            CalcGlyph.PHYSICS -> {
                // 原子っぽい簡易
                canvas.drawCircle(x(0.50f), y(0.50f), s * 0.075f, fill)
                rect.set(x(0.14f), y(0.34f), x(0.86f), y(0.66f))
                canvas.drawOval(rect, stroke)
                // save and restore bracket each rotation. As a result, the 60 and -60 degree turns
                // about the center apply to that one oval only, and the canvas is left unrotated
                // for the next oval and for the caller.
                canvas.save(); canvas.rotate(60f, x(0.50f), y(0.50f)); canvas.drawOval(rect, stroke); canvas.restore()
                canvas.save(); canvas.rotate(-60f, x(0.50f), y(0.50f)); canvas.drawOval(rect, stroke); canvas.restore()
            }
            CalcGlyph.CODE -> {
                path.moveTo(x(0.36f), y(0.28f)); path.lineTo(x(0.16f), y(0.50f)); path.lineTo(x(0.36f), y(0.72f))
                path.moveTo(x(0.64f), y(0.28f)); path.lineTo(x(0.84f), y(0.50f)); path.lineTo(x(0.64f), y(0.72f))
                canvas.drawPath(path, stroke)
                canvas.drawLine(x(0.56f), y(0.24f), x(0.44f), y(0.76f), stroke)
            }
            CalcGlyph.MORE_VERT -> {
                val r = s * 0.07f
                canvas.drawCircle(x(0.50f), y(0.24f), r, fill)
                canvas.drawCircle(x(0.50f), y(0.50f), r, fill)
                canvas.drawCircle(x(0.50f), y(0.76f), r, fill)
            }
            CalcGlyph.CHECK -> {
                path.moveTo(x(0.20f), y(0.52f)); path.lineTo(x(0.42f), y(0.74f)); path.lineTo(x(0.82f), y(0.28f))
                canvas.drawPath(path, stroke)
            }
            CalcGlyph.DICE -> {
                // A rounded square with five filled dots in an X pattern: four at 0.36 and 0.64 on
                // each axis, plus one at the center.
                rect.set(x(0.18f), y(0.18f), x(0.82f), y(0.82f))
                canvas.drawRoundRect(rect, s * 0.14f, s * 0.14f, stroke)
                val dr = s * 0.06f
                canvas.drawCircle(x(0.36f), y(0.36f), dr, fill)
                canvas.drawCircle(x(0.64f), y(0.36f), dr, fill)
                canvas.drawCircle(x(0.50f), y(0.50f), dr, fill)
                canvas.drawCircle(x(0.36f), y(0.64f), dr, fill)
                canvas.drawCircle(x(0.64f), y(0.64f), dr, fill)
            }
            CalcGlyph.CHEVRON_LEFT -> {
                // The left and right chevrons are mirror images about x 0.50. For example, 0.64
                // and 0.32 here become 0.36 and 0.68 below.
                path.moveTo(x(0.64f), y(0.20f)); path.lineTo(x(0.32f), y(0.50f)); path.lineTo(x(0.64f), y(0.80f))
                canvas.drawPath(path, stroke)
            }
            CalcGlyph.CHEVRON_RIGHT -> {
                path.moveTo(x(0.36f), y(0.20f)); path.lineTo(x(0.68f), y(0.50f)); path.lineTo(x(0.36f), y(0.80f))
                canvas.drawPath(path, stroke)
            }
            CalcGlyph.SUBSTANCE -> {
                val cx = x(0.50f); val cy = y(0.50f); val rr = s * 0.34f
                // Six vertices at 60-degree steps from -90 degrees form a hexagon with a vertex at
                // the top and a circumradius of 0.34s. A stroked inner circle of radius 0.16s is
                // drawn inside it.
                for (i in 0 until 6) {
                    val a = Math.toRadians((-90 + i * 60).toDouble())
                    val sx = cx + (cos(a) * rr).toFloat(); val sy = cy + (sin(a) * rr).toFloat()
                    if (i == 0) path.moveTo(sx, sy) else path.lineTo(sx, sy)
                }
                path.close()
                canvas.drawPath(path, stroke)
                canvas.drawCircle(cx, cy, s * 0.16f, stroke)
            }
            CalcGlyph.SEARCH -> {
                // The lens is centered at 0.44 with radius 0.25. Along the diagonal its rim lies
                // at about 0.44 + 0.25 * 0.707 ≈ 0.617, so the handle starts at the rim (0.62).
                canvas.drawCircle(x(0.44f), y(0.44f), s * 0.25f, stroke)
                canvas.drawLine(x(0.62f), y(0.62f), x(0.84f), y(0.84f), stroke)
            }
            CalcGlyph.INVERT -> {
                canvas.drawCircle(x(0.50f), y(0.50f), s * 0.34f, stroke)
                // The arc rectangle spans 0.16 to 0.84, which is a radius of 0.34s, the same as
                // the circle. With useCenter true, sweeping 180 degrees clockwise from -90 fills a
                // half disc over the right half.
                rect.set(x(0.16f), y(0.16f), x(0.84f), y(0.84f))
                canvas.drawArc(rect, -90f, 180f, true, fill)
            }
            CalcGlyph.CHEVRON_DOWN -> {
                path.moveTo(x(0.22f), y(0.38f)); path.lineTo(x(0.50f), y(0.66f)); path.lineTo(x(0.78f), y(0.38f))
                canvas.drawPath(path, stroke)
            }
        }
    }

    /**
     * Alpha and the color filter go to both paints, so the stroked and filled parts of a glyph
     * always match.
     */
    override fun setAlpha(alpha: Int) { stroke.alpha = alpha; fill.alpha = alpha }
    override fun setColorFilter(cf: ColorFilter?) { stroke.colorFilter = cf; fill.colorFilter = cf }
    /**
     * Reported as translucent because only the glyph's pixels are painted and the rest of the
     * bounds stays transparent.
     */
    @Deprecated("Deprecated in Android SDK")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
