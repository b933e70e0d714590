/*
 * A custom Android view that plots up to two curves of x, with red dots at the roots of the first,
 * or a rotatable 3D surface mesh of x and y. The expression, mode and angle-unit setters resample
 * through MathEngine and then redraw, and onDraw picks draw2D or draw3D from is3D. Dragging pans
 * the 2D viewport, which resamples, or rotates the 3D view, which only redraws. Projection of the
 * 3D mesh uses NativeCalcBridge when its library is loaded and a Kotlin fallback otherwise.
 */
package top.drarivan.calculatorblack991.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.View
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import top.drarivan.calculatorblack991.data.engine.MathEngine
import top.drarivan.calculatorblack991.data.engine.NativeCalcBridge
import top.drarivan.calculatorblack991.domain.model.AngleUnit

class GraphCanvasView(context: Context) : View(context) {
    var expr1: String = "sin(x) + 0.35*x"
        set(value) { field = value; recompute(); invalidate() }
    var expr2: String = "cos(2*x)"
        set(value) { field = value; recompute(); invalidate() }
    var expr3D: String = "sin(sqrt(x^2 + y^2))"
        set(value) { field = value; recompute(); invalidate() }
    var is3D: Boolean = false
        set(value) { field = value; recompute(); invalidate() }
    var angleUnit: AngleUnit = AngleUnit.RAD
        set(value) { field = value; recompute(); invalidate() }

    /**
     * These bounds have no setters, so assigning them directly does not resample; callers must
     * follow with recompute() and invalidate().
     */
    var xMin = -6.5
    var xMax = 6.5
    var yMin = -4.2
    var yMax = 4.2
    /**
     * Rotation angles in radians; touch handling keeps pitch within -1.4..1.4.
     */
    private var yaw = 0.65
    private var pitch = 0.58
    private var lastX = 0f
    private var lastY = 0f
    /**
     * Each array holds y values for evenly spaced x across the current xMin..xMax, and drawCurve
     * rebuilds each x from its index, so they must be resampled whenever the bounds change.
     */
    private var samples1 = DoubleArray(0)
    private var samples2 = DoubleArray(0)
    var roots1: List<Double> = emptyList()
        private set
    /**
     * Row-major gridN by gridN heights: row i steps along y, column j along x, both over -4..4.
     */
    private var zGrid = DoubleArray(0)
    private val gridN = 28
    private val dp = resources.displayMetrics.density
    private val path = Path()
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#232933"); strokeWidth = 1f * dp }
    private val axisPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#6B7788"); strokeWidth = 1.6f * dp }
    private val curve1Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#F5C451"); style = Paint.Style.STROKE; strokeWidth = 2.6f * dp; strokeCap = Paint.Cap.ROUND }
    private val curve2Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#38BDF8"); style = Paint.Style.STROKE; strokeWidth = 2.2f * dp; strokeCap = Paint.Cap.ROUND }
    private val rootPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#F43F5E"); style = Paint.Style.FILL }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#9BA4B2"); textSize = 10.5f * dp }
    private val meshPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1.25f * dp }

    /**
     * Property initializers do not run the custom setters, so the first samples are computed here.
     */
    init { recompute() }

    fun resetView() { xMin = -6.5; xMax = 6.5; yMin = -4.2; yMax = 4.2; yaw = 0.65; pitch = 0.58; recompute(); invalidate() }
    /**
     * The centre stays fixed while half-widths scale; e.g. the default half-width 6.5 with factor
     * 0.5 becomes 3.25. Each half-extent is clamped to 0.4..200.
     */
    fun zoom(factor: Double) {
        val cx = (xMin + xMax) / 2.0
        val cy = (yMin + yMax) / 2.0
        val hw = ((xMax - xMin) / 2.0 * factor).coerceIn(0.4, 200.0)
        val hh = ((yMax - yMin) / 2.0 * factor).coerceIn(0.4, 200.0)
        xMin = cx - hw; xMax = cx + hw; yMin = cy - hh; yMax = cy + hh
        recompute(); invalidate()
    }

    /**
     * Only the active mode's data is refreshed; toggling is3D goes through its setter, which calls
     * this again. A blank expr2 leaves an empty array that drawCurve skips.
     */
    fun recompute() {
        if (is3D) {
            zGrid = MathEngine.evaluateMesh3D(expr3D, gridN, 4.0, angleUnit)
        } else {
            val first = MathEngine.evaluateCurve2D(expr1, xMin, xMax, 360, angleUnit)
            samples1 = first.first
            roots1 = first.second
            samples2 = if (expr2.isNotBlank()) MathEngine.evaluateCurve2D(expr2, xMin, xMax, 360, angleUnit).first else DoubleArray(0)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.parseColor("#0D1014"))
        // The background is still painted before an unlaid-out view bails out.
        if (width <= 0 || height <= 0) return
        if (is3D) draw3D(canvas) else draw2D(canvas)
    }

    private fun draw2D(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // Both axes share one step derived from the x span: the default span 13 gives raw 2.17,
        // which niceStep rounds to 2.
        val step = niceStep((xMax - xMin) / 6.0)
        // Starts at the first multiple of step that is not below xMin.
        var v = kotlin.math.ceil(xMin / step) * step
        while (v <= xMax) {
            val sx = screenX(this, w, v); canvas.drawLine(sx, 0f, sx, h, gridPaint)
            // The label next to zero is skipped with a tenth-of-a-step tolerance for drift from
            // repeated addition; labels follow the x axis but are clamped inside the view when the
            // axis is off screen.
            if (abs(v) > step * 0.1) canvas.drawText(fmtTick(v), sx + 3 * dp, (screenY(h, this, 0.0)).coerceIn(14f * dp, h - 6f * dp) + 12f * dp, textPaint)
            v += step
        }
        v = kotlin.math.ceil(yMin / step) * step
        while (v <= yMax) {
            val sy = screenY(h, this, v); canvas.drawLine(0f, sy, w, sy, gridPaint)
            if (abs(v) > step * 0.1) canvas.drawText(fmtTick(v), (screenX(this, w, 0.0)).coerceIn(4f * dp, w - 34f * dp) + 4f * dp, sy - 3f * dp, textPaint)
            v += step
        }
        if (0.0 in xMin..xMax) canvas.drawLine(screenX(this, w, 0.0), 0f, screenX(this, w, 0.0), h, axisPaint)
        if (0.0 in yMin..yMax) canvas.drawLine(0f, screenY(h, this, 0.0), w, screenY(h, this, 0.0), axisPaint)
        // The second curve is drawn first so the first curve lies on top of it.
        drawCurve(canvas, samples2, curve2Paint, { x -> screenX(this, w, x) }, { y -> screenY(h, this, y) })
        drawCurve(canvas, samples1, curve1Paint, { x -> screenX(this, w, x) }, { y -> screenY(h, this, y) })
        val y0 = screenY(h, this, 0.0)
        // Roots sit on the screen line of y = 0 and are drawn only when both coordinates fall
        // inside the view.
        for (r in roots1) { val sx = screenX(this, w, r); if (sx in 0f..w && y0 in 0f..h) canvas.drawCircle(sx, y0, 4.8f * dp, rootPaint) }
    }

    /**
     * Linear maps from graph to pixels; screenY flips direction because screen y grows downward.
     */
    private fun screenX(view: GraphCanvasView, w: Float, x: Double): Float = ((x - view.xMin) / (view.xMax - view.xMin) * w).toFloat()
    private fun screenY(h: Float, view: GraphCanvasView, y: Double): Float = (h - (y - view.yMin) / (view.yMax - view.yMin) * h).toFloat()
    private fun drawCurve(canvas: Canvas, ys: DoubleArray, paint: Paint, sx: (Double) -> Float, sy: (Double) -> Float) {
        if (ys.size < 2) return
        path.reset(); var started = false
        ys.forEachIndexed { i, y ->
            // Non-finite or far off-screen samples break the curve into separate segments
            if (!y.isFinite() || y < yMin - 20 || y > yMax + 20) { started = false; return@forEachIndexed }
            val x = xMin + (xMax - xMin) * i / (ys.size - 1)
            val px = sx(x); val py = sy(y)
            if (!started) { path.moveTo(px, py); started = true } else path.lineTo(px, py)
        }
        canvas.drawPath(path, paint)
    }

    private fun draw3D(canvas: Canvas) {
        if (zGrid.size != gridN * gridN) return
        val half = 4.0
        val out = FloatArray(gridN * gridN * 2)
        // Each graph unit spans 8.8% of the smaller view side, so the 8-unit-wide grid covers
        // about 70% of it before rotation.
        val scale = min(width, height) * 0.088
        if (NativeCalcBridge.isNativeLoaded()) {
            // Fills out with screen x,y pairs in the same vertex order as the fallback below.
            NativeCalcBridge.nativeProjectMesh3D(
                zGrid,
                gridN,
                -half,
                half,
                -half,
                half,
                yaw.toFloat(),
                pitch.toFloat(),
                width * 0.5f,
                height * 0.52f,
                scale.toFloat(),
                out
            )
        } else {
            // Rotate by yaw around the vertical axis, tilt by pitch, then project orthographically
            val cosY = cos(yaw); val sinY = sin(yaw)
            val cosP = cos(pitch); val sinP = sin(pitch)
            for (i in 0 until gridN) for (j in 0 until gridN) {
                val y = -half + i * 2.0 * half / (gridN - 1)
                val x = -half + j * 2.0 * half / (gridN - 1)
                var z = zGrid[i * gridN + j]
                // Non-finite heights are flattened only for projection; the edge loop below still
                // skips them.
                if (!z.isFinite()) z = 0.0
                val xr = x * cosY - y * sinY
                val yr = x * sinY + y * cosY
                // The vertical screen offset after the pitch tilt; the depth component is
                // discarded.
                val p = z * cosP - yr * sinP
                val idx = (i * gridN + j) * 2
                out[idx] = (width * 0.5 + xr * scale).toFloat()
                // 0.52 places the mesh centre slightly below the middle of the view.
                out[idx + 1] = (height * 0.52 - p * scale).toFloat()
            }
        }
        for (i in 0 until gridN) for (j in 0 until gridN) {
            val index = i * gridN + j
            val z = zGrid[index]
            if (!z.isFinite()) continue
            // Heights map linearly onto a colour ramp: z = -1.2 gives t = 0, rgb(40,200,245); z =
            // 0 gives rgb(142,190,162); z = 1.2 or above gives rgb(245,180,80).
            val t = ((z + 1.2) / 2.4).coerceIn(0.0, 1.0).toFloat()
            meshPaint.color = Color.rgb((40f + 205f * t).toInt(), (180f + 20f * (1f - t)).toInt(), (245f - 165f * t).toInt())
            val ox = out[index * 2]
            val oy = out[index * 2 + 1]
            // Each vertex draws only its right and lower edges, so every grid edge is drawn once,
            // coloured by its starting vertex.
            if (j + 1 < gridN && zGrid[index + 1].isFinite()) canvas.drawLine(ox, oy, out[(index + 1) * 2], out[(index + 1) * 2 + 1], meshPaint)
            if (i + 1 < gridN && zGrid[index + gridN].isFinite()) canvas.drawLine(ox, oy, out[(index + gridN) * 2], out[(index + gridN) * 2 + 1], meshPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // Asks the parent not to intercept, so a scrolling container does not take over the
            // drag.
            MotionEvent.ACTION_DOWN -> { lastX = event.x; lastY = event.y; parent?.requestDisallowInterceptTouchEvent(true); return true }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - lastX; val dy = event.y - lastY
                lastX = event.x; lastY = event.y
                // 0.012 radians per pixel: a 100-pixel drag turns the view 1.2 radians. Rotation
                // needs no resampling.
                if (is3D) { yaw += dx * 0.012; pitch = (pitch + dy * 0.012).coerceIn(-1.4, 1.4); invalidate() }
                else {
                    // A drag across the full width shifts the range by one full span, so the graph
                    // follows the finger; coerceAtLeast(1) avoids dividing by a zero size.
                    val moveX = -dx / width.coerceAtLeast(1) * (xMax - xMin)
                    val moveY = dy / height.coerceAtLeast(1) * (yMax - yMin)
                    xMin += moveX; xMax += moveX; yMin += moveY; yMax += moveY
                    recompute(); invalidate()
                }
                return true
            }
        }
        // Other actions, such as ACTION_UP, fall through to the default handling.
        return super.onTouchEvent(event)
    }

    /**
     * Rounds to 1, 2, 5 or 10 times a power of ten: raw 0.37 gives p = 0.1 and n = 3.7, so the
     * step is 0.5.
     */
    private fun niceStep(raw: Double): Double {
        val p = 10.0.pow(floor(log10(raw.coerceAtLeast(1e-6))))
        val n = raw / p
        return when { n < 1.5 -> p; n < 3.5 -> 2 * p; n < 7.5 -> 5 * p; else -> 10 * p }
    }
    /**
     * Whole values print without decimals; others get one decimal with a dot separator, whatever
     * the device locale.
     */
    private fun fmtTick(v: Double): String = if (abs(v - kotlin.math.round(v)) < 1e-6) kotlin.math.round(v).toLong().toString() else String.format(Locale.US, "%.1f", v)
}
