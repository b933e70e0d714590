/*
 * Draws a calculator LCD in which each expression tree from a MathFormulaEditor is typeset as real
 * math. layoutSeq and layoutNode turn the MathNode tree into nested LBox boxes measured around a
 * baseline, and drawBox then paints those boxes recursively. onDraw either fits one expression on
 * a single line in card mode, or lays out a scrollable tape of history rows plus the active row,
 * each with an expression band above a result band. While drawing the tape it rebuilds hitTargets,
 * which onTouchEvent searches on the next tap, so taps always act on the most recently drawn
 * layout. Every property setter invalidates the view, and setting editor, expression or
 * historyEntries also snaps the tape back to the bottom.
 */
package top.drarivan.calculatorblack991.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.max
import top.drarivan.calculatorblack991.domain.model.AngleUnit
import top.drarivan.calculatorblack991.domain.model.CalcHistoryItem
import top.drarivan.calculatorblack991.domain.model.CalcMode
import top.drarivan.calculatorblack991.domain.model.CalcSkin
import top.drarivan.calculatorblack991.domain.model.MathFormulaEditor
import top.drarivan.calculatorblack991.domain.model.MathNode
import top.drarivan.calculatorblack991.domain.model.MathNode.AbsNode
import top.drarivan.calculatorblack991.domain.model.MathNode.CallNode
import top.drarivan.calculatorblack991.domain.model.MathNode.DerivNode
import top.drarivan.calculatorblack991.domain.model.MathNode.FracNode
import top.drarivan.calculatorblack991.domain.model.MathNode.IntegralNode
import top.drarivan.calculatorblack991.domain.model.MathNode.LogBaseNode
import top.drarivan.calculatorblack991.domain.model.MathNode.NthRootNode
import top.drarivan.calculatorblack991.domain.model.MathNode.ParenNode
import top.drarivan.calculatorblack991.domain.model.MathNode.PowNode
import top.drarivan.calculatorblack991.domain.model.MathNode.SeqNode
import top.drarivan.calculatorblack991.domain.model.MathNode.SqrtNode
import top.drarivan.calculatorblack991.domain.model.MathNode.SumNode
import top.drarivan.calculatorblack991.domain.model.MathNode.SymNode
import top.drarivan.calculatorblack991.domain.model.NumberFormatMode

class NaturalMathView(context: Context) : View(context) {
  /**
   * One tape row, measured before anything is drawn: totalH = exprH + resH + a gap, and the sum of
   * all totalH sets the scroll range. box is null only for the empty active row. curSlot and
   * curIdx are filled only on the active row while showCursor is set; otherwise they are null and
   * -1, so no cursor is drawn.
   */
  private data class MeasuredRow(
    val isActive: Boolean,
    val historyItem: CalcHistoryItem?,
    val exprText: String,
    val resRaw: String,
    val resDisplay: String,
    val secondaryBadge: String?,
    val box: LBox?,
    val scale: Float,
    val exprH: Float,
    val resH: Float,
    val totalH: Float,
    val curSlot: MathNode.SeqNode?,
    val curIdx: Int,
  )

  /* ════════════════════════════════════════════════════
   * AST / measurement
   * ════════════════════════════════════════════════════ */

  sealed class LBox {
    /**
     * Every box is measured around a baseline. w is its horizontal advance, and asc and desc are
     * the positive distances above and below the baseline. Parents build their own size from these
     * three values alone, and drawBox is always given a baseline y rather than a top y.
     */
    abstract val w: Float
    abstract val asc: Float
    abstract val desc: Float
    val h: Float get() = asc + desc

    /**
     * size is kept because exprPaint and italicPaint are shared and change size all the time, so
     * drawBox must reset textSize before drawing the string.
     */
    class Text(val s: String, val size: Float, val italic: Boolean,
               override val w: Float, override val asc: Float, override val desc: Float) : LBox()

    /** 編集中の空スロット。カーソルはこの .slot 上のインデックスを指す。 */
    class EmptySlot(val slot: SeqNode, override val w: Float,
                    override val asc: Float, override val desc: Float) : LBox()

    /**
     * xs has children.size + 1 entries: xs[i] is the left edge of child i and the last entry is
     * the total width, so cursor index i maps directly to xs[i]. Example: child widths 10 and 20
     * give xs = [0, 10, 30].
     */
    class Seq(val slot: SeqNode, val children: List<LBox>, val xs: FloatArray,
              override val w: Float, override val asc: Float, override val desc: Float) : LBox()

    /**
     * barFromTop is measured down from the box top (baseline - asc) to the fraction bar.
     */
    class Frac(val num: LBox, val den: LBox, val barFromTop: Float,
               override val w: Float, override val asc: Float, override val desc: Float) : LBox()

    /**
     * Used for both square and nth roots. A square root has idx null and idxW 0.
     */
    class Sqrt(val rad: LBox, val idx: LBox?, val hookW: Float, val idxW: Float,
               override val w: Float, override val asc: Float, override val desc: Float) : LBox()

    /**
     * Holds only the exponent. The base is the preceding sibling in the same Seq, and raise is how
     * far the exponent's baseline sits above the shared baseline.
     */
    class Pow(val exp: LBox, val raise: Float,
              override val w: Float, override val asc: Float, override val desc: Float) : LBox()
    /**
     * prefix is the measured "log" text, base is drawn lowered after it, and arg is already
     * wrapped in a parenthesis Delim.
     */
    class LogBase(val prefix: LBox, val base: LBox, val arg: LBox,
                  override val w: Float, override val asc: Float, override val desc: Float) : LBox()

    /**
     * For the integral, symW is the width of the sign, and the limits sit in a column to its
     * right. For the sum, layoutNode stores the whole column width here (the wider of the sign and
     * its limits), and drawBox centres the sign and limits in it. suffix is set only for the
     * integral.
     */
    class BigOp(val kind: Int /* 0=∫ 1=Σ */, val lo: LBox, val hi: LBox, val body: LBox, val suffix: LBox?,
                val symW: Float,
                override val w: Float, override val asc: Float, override val desc: Float) : LBox()

    /**
     * numLbl and denLbl form the small d/dx fraction. body is the parenthesised expression, and
     * atBox is the evaluation point drawn after a vertical bar.
     */
    class Deriv(val numLbl: LBox, val denLbl: LBox, val body: LBox, val atBox: LBox,
                override val w: Float, override val asc: Float, override val desc: Float) : LBox()

    /**
     * dW is the horizontal room kept for each delimiter, so w = inner.w + 2 * dW. drawBox chooses
     * vertical bars or arcs from leftChar alone.
     */
    class Delim(val leftChar: Char, val rightChar: Char, val inner: LBox, val dW: Float,
                override val w: Float, override val asc: Float, override val desc: Float) : LBox()
    /**
     * The function name text followed directly by its parenthesised argument, with no gap.
     */
    class Call(val fnBox: LBox, val argBox: LBox, override val w: Float, override val asc: Float, override val desc: Float) : LBox()
  }

  /* ════════════════════════════════════════════════════
   * State
   * ════════════════════════════════════════════════════ */

  /** 表示する式。null のときは [expression] を流し込んだ fallbackEditor を使う。 */
  var editor: MathFormulaEditor? = null
    set(value) { field = value; autoScrollBottom = true; invalidate() }

  /**
   * This string is also compared with the newest history expression in onDraw and is used as the
   * active row's exprText, even when editor is set.
   */
  var expression: String = ""
    set(value) {
      field = value
      // The fallback is reparsed only while no external editor is attached; an attached editor is
      // never touched here.
      if (editor == null) fallbackEditor.loadFromPlainString(value)
      autoScrollBottom = true
      invalidate()
    }

  /** アクティブ行の右側に出す結果。 */
  var resultText: String = "0"
    set(value) { field = value; invalidate() }
  /**
   * When showExactPrimary is set and this is non-empty, it becomes the main result, and resultText
   * moves into a "= …" badge. Otherwise, a non-null value is shown as an "S⇌D …" badge beside
   * resultText.
   */
  var exactBadge: String? = null
    set(value) { field = value; invalidate() }
  var showExactPrimary: Boolean = false
    set(value) { field = value; invalidate() }
  /**
   * Parsing happens here once per assignment, so onDraw only lays out already parsed editors.
   */
  var historyEntries: List<CalcHistoryItem> = emptyList()
    set(value) { field = value; rebuildHistoryEditors(); autoScrollBottom = true; invalidate() }

  /**
   * Used whenever editor is null, and kept in sync by the expression setter.
   */
  private val fallbackEditor = MathFormulaEditor()

  /** カードモード：式だけを1行で縮小表示し、タッチは処理しない。 */
  var cardMode: Boolean = false
    set(value) { field = value; invalidate() }

  var showCursor: Boolean = true
    set(value) { field = value; invalidate() }

  var angleUnit: AngleUnit = AngleUnit.DEG
    set(value) { field = value; invalidate() }
  var memoryNonZero: Boolean = false
    set(value) { field = value; invalidate() }
  var formatMode: NumberFormatMode = NumberFormatMode.NORM
    set(value) { field = value; invalidate() }

  var calcMode: CalcMode = CalcMode.COMP
    set(value) { field = value; invalidate() }

  var shiftActive: Boolean = false
    set(value) { field = value; invalidate() }
  var alphaActive: Boolean = false
    set(value) { field = value; invalidate() }

  /** LCD の配色と枠の描き方を決めるスキン。 */
  var skin: CalcSkin = CalcSkin.BLACK_991_CARBON
    set(value) { field = value; invalidate() }

  /**
   * Called only from onTouchEvent. When one callback is null, a tap falls back to another, as
   * described there.
   */
  var onOpenDetails: (() -> Unit)? = null
  var onOpenInputMenu: ((String) -> Unit)? = null
  var onOpenOutputMenu: ((String, String) -> Unit)? = null
  var onCopyResult: (() -> Unit)? = null
  var onSelectHistoryItem: ((CalcHistoryItem) -> Unit)? = null

  /**
   * Gesture state. The down point decides whether the drag has passed touchSlop, lastTouchY gives
   * per-event deltas, and tapeScrollY is the offset from the top of the tape, kept within
   * 0..maxTapeScrollY, which onDraw recomputes.
   */
  private var isScrollingTape = false
  private var touchDownX = 0f
  private var touchDownY = 0f
  private var lastTouchY = 0f
  private var tapeScrollY = 0f
  private var maxTapeScrollY = 0f
  private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()

  /**
   * Outside card mode every event is consumed, so the whole gesture keeps coming here. Taps are
   * handled only on ACTION_UP when no scroll started.
   */
  override fun onTouchEvent(event: MotionEvent): Boolean {
    // Card mode leaves touch handling to the default View behaviour.
    if (cardMode) return super.onTouchEvent(event)
    val localX = event.x
    val localY = event.y

    when (event.actionMasked) {
      // The gesture is claimed on DOWN, and any scroll flag left from an earlier gesture is
      // cleared.
      MotionEvent.ACTION_DOWN -> {
        touchDownX = localX
        touchDownY = localY
        lastTouchY = localY
        isScrollingTape = false
        return true
      }
      MotionEvent.ACTION_MOVE -> {
        val dy = localY - lastTouchY
        // Scrolling starts only if there is something to scroll and the vertical travel from DOWN
        // passes the slop. It then turns off autoScrollBottom so the next onDraw keeps the user's
        // offset, and asks the parent not to take over the gesture.
        if (!isScrollingTape && maxTapeScrollY > 1f && Math.abs(localY - touchDownY) > touchSlop) {
          isScrollingTape = true
          autoScrollBottom = false
          parent?.requestDisallowInterceptTouchEvent(true)
        }
        if (isScrollingTape) {
          // A downward drag (dy > 0) lowers the offset and reveals earlier rows: offset 50 with dy
          // 20 becomes 30. lastTouchY stays at the DOWN point until scrolling starts, so the first
          // scroll step applies all the travel since DOWN.
          tapeScrollY = (tapeScrollY - dy).coerceIn(0f, maxTapeScrollY)
          lastTouchY = localY
          invalidate()
        }
        return true
      }
      // A cancelled gesture only clears the flag; no tap action runs.
      MotionEvent.ACTION_CANCEL -> {
        isScrollingTape = false
        return true
      }
      // An UP that ends a scroll is swallowed. A plain UP falls through to hit testing.
      MotionEvent.ACTION_UP -> {
        if (isScrollingTape) {
          isScrollingTape = false
          return true
        }
      }
      else -> return true
    }

    // Hit tests run in priority order: menu dots first, then the active result, then whole history
    // rows. A history row's rect covers its own dot targets, so this order keeps the dots
    // reachable.
    for (hit in hitTargets) {
      if ((hit.kind == HitKind.INPUT_MENU || hit.kind == HitKind.OUTPUT_MENU) && hit.rect.contains(localX, localY)) {
        if (hit.kind == HitKind.INPUT_MENU) {
          // invoke on a non-null callback returns Unit, so onOpenDetails runs only when
          // onOpenInputMenu is null.
          onOpenInputMenu?.invoke(hit.expr) ?: onOpenDetails?.invoke()
        } else {
          onOpenOutputMenu?.invoke(hit.expr, hit.res) ?: onOpenDetails?.invoke()
        }
        return true
      }
    }
    for (hit in hitTargets) {
      if (hit.kind == HitKind.ACTIVE_RESULT && hit.rect.contains(localX, localY)) {
        // An empty active row showing "0" ignores the tap but still consumes it.
        if (hit.expr.isNotBlank() || hit.res != "0") {
          // onCopyResult runs only when onOpenDetails is null.
          onOpenDetails?.invoke() ?: onCopyResult?.invoke()
        }
        return true
      }
    }
    for (hit in hitTargets) {
      // Picks the first history row containing the tap; rows are laid out one after another and do
      // not overlap.
      if (hit.kind != HitKind.HISTORY_ROW || !hit.rect.contains(localX, localY)) continue
      hit.historyItem?.let { onSelectHistoryItem?.invoke(it) }
      return true
    }
    return true
  }

  /* ════════════════════════════════════════════════════
   * Fonts / paints
   * ════════════════════════════════════════════════════ */

  private val dp = resources.displayMetrics.density
  /**
   * Text sizes use scaledDensity (sp), while strokes and spacing use density (dp).
   */
  private val sp = resources.displayMetrics.scaledDensity

  private val monoRegular: Typeface = CalcFonts.lcdMono(context)
  private val monoItalic: Typeface = CalcFonts.lcdItalic(context)

  private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
  private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
  /**
   * Dashed outline for empty slots. Its colour is set per row in the tape loop.
   */
  private val placeholderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeWidth = 1.15f * dp
    pathEffect = DashPathEffect(floatArrayOf(2.4f * dp, 2.1f * dp), 0f)
  }
  /**
   * exprPaint and italicPaint have their textSize changed by both measureText and drawBox, so
   * every use sets the size first.
   */
  private val exprPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = monoRegular }
  private val italicPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = monoItalic }
  private val resPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = monoRegular }
  private val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = monoRegular }
  private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
  /**
   * linePaint is shared by every stroke, so each drawing step sets its colour and width right
   * before use.
   */
  private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
  }
  /**
   * Reused on every frame so that onDraw allocates no rects or paths for the frame.
   */
  private val bezelRect = RectF()
  private val lcdRect = RectF()
  private val clipPath = Path()

  /**
   * Draws three vertical dots 4.6dp apart, centred on cy, in the skin ink colour at the given
   * alpha. These mark where menu hit targets are.
   */
  private fun drawThreeDots(canvas: Canvas, cx: Float, cy: Float, alphaVal: Int = 150) {
    dotPaint.color = Color.argb(alphaVal, Color.red(skin.lcdInk), Color.green(skin.lcdInk), Color.blue(skin.lcdInk))
    val r = 1.45f * dp
    canvas.drawCircle(cx, cy - 4.6f * dp, r, dotPaint)
    canvas.drawCircle(cx, cy, r, dotPaint)
    canvas.drawCircle(cx, cy + 4.6f * dp, r, dotPaint)
  }

  /* ════════════════════════════════════════════════════
   * Draw
   * ════════════════════════════════════════════════════ */

  override fun onDraw(canvas: Canvas) {
    // Paints the LCD frame first, then either the card-mode line or the tape, and clips tape
    // content to the rounded LCD.
    super.onDraw(canvas)
    val W = width.toFloat(); val H = height.toFloat()
    // Views at 8px or less in either direction draw nothing, and in that case hitTargets is not
    // rebuilt.
    if (W <= 8f || H <= 8f) return

    // LCD 本体（lcdRect）を塗り、スキンに応じて枠を描く。結果は LCD の角丸半径。
    val lcdRadius = when {
      // 3D 筐体スキン: lcdBorder 色のベゼルを塗り、その内側に LCD を描く。
      skin.is3DHardware -> {
        // The 3D bezel is inset 4dp horizontally (1.5dp in card mode), and the LCD sits a further
        // frameInset inside it.
        val inset = if (cardMode) 1.5f * dp else 4f * dp
        val frameInset = if (cardMode) 2f * dp else 2.5f * dp
        // The vertical inset is 0.4 of the horizontal one, so 4dp becomes 1.6dp at the top and
        // bottom.
        bezelRect.set(inset, inset * 0.4f, W - inset, H - inset * 0.4f)
        bgPaint.color = skin.lcdBorder
        canvas.drawRoundRect(bezelRect, 6f * dp, 6f * dp, bgPaint)
        lcdRect.set(bezelRect.left + frameInset, bezelRect.top + frameInset, bezelRect.right - frameInset, bezelRect.bottom - frameInset)
        bgPaint.color = skin.lcdBg
        canvas.drawRoundRect(lcdRect, 5f * dp, 5f * dp, bgPaint)
        // The block's value becomes lcdRadius, which the tape clip path uses later.
        5f * dp
      }
      // ワイヤーフレームスキン: LCD 面を塗り、lcdBorder 色の枠線を描く。
      skin.isWireframe -> {
        val inset = if (cardMode) 1.5f * dp else 4f * dp
        lcdRect.set(inset, inset * 0.4f, W - inset, H - inset * 0.4f)
        bgPaint.color = skin.lcdBg
        canvas.drawRoundRect(lcdRect, 5f * dp, 5f * dp, bgPaint)
        strokePaint.color = skin.lcdBorder
        strokePaint.strokeWidth = 1.0f * dp
        canvas.drawRoundRect(lcdRect, 5f * dp, 5f * dp, strokePaint)
        5f * dp
      }
      // その他: View 全体を LCD として塗る（カードモードでは角丸）。
      else -> {
        // With neither skin flag set, the LCD fills the whole view, with square corners unless in
        // card mode.
        lcdRect.set(0f, 0f, W, H)
        bgPaint.color = skin.lcdBg
        val rPx = if (cardMode) 6f * dp else 0f
        if (cardMode) {
          canvas.drawRoundRect(lcdRect, rPx, rPx, bgPaint)
        } else {
          canvas.drawRect(lcdRect, bgPaint)
        }
        rPx
      }
    }

    // Content padding inside the LCD: 8dp on each side, 4dp on top and 5dp on the bottom.
    val padL = lcdRect.left + 8f * dp
    val padR = lcdRect.right - 8f * dp
    val padT = lcdRect.top + 4f * dp
    val padB = lcdRect.bottom - 5f * dp

    val ed = editor ?: fallbackEditor

    if (cardMode) {
      /* ── カードモード（cardMode=true）: 単一行・折り返し無し・フィット縮小のみ ── */
      val contentW = (padR - padL).coerceAtLeast(40f)
      val contentH = (padB - padT).coerceAtLeast(24f)
      // allowEmptyShell = false gives empty slots the narrower 0.28 × size width.
      val box = layoutSeq(ed.root, 19.5f * sp, allowEmptyShell = false)
      // The scale only ever shrinks, never enlarges, and is floored at 0.55. Example: contentW 200
      // and box.w 400 give 0.5, raised to 0.55, so the line is then drawn wider than contentW.
      val fitScale = minOf(contentW / box.w.coerceAtLeast(1f), contentH / box.h.coerceAtLeast(1f), 1f)
        .coerceAtLeast(0.55f)
      canvas.save()
      // 縦方向の余り（slack）を上下に等分し、baseline は padT + slack*0.5 + asc に置く。
      val slack = contentH - box.h * fitScale
      val baseline = padT + slack * 0.5f + box.asc * fitScale
      // Translating to the baseline before scaling lets drawBox work in unscaled layout units with
      // its origin on the baseline.
      canvas.translate(padL + 2f * dp, baseline)
      canvas.scale(fitScale, fitScale)
      // drawBox copies exprPaint.color into linePaint for strokes, so the ink is set on every
      // paint it reads.
      exprPaint.color = skin.lcdInk
      italicPaint.color = skin.lcdInk
      linePaint.color = skin.lcdInk
      // Passing a null slot and -1 means no cursor is drawn in card mode.
      drawBox(canvas, box, 0f, 0f, null, -1)
      canvas.restore()
      // Returning here skips the hitTargets rebuild; taps are not handled in card mode anyway.
      return
    }

    /* ── 通常機：多段表示では各行を内部で縦に2段（式→結果）にする ── */
    hitTargets.clear()
    val textW = padR - padL
    // Expression width left after reserving 26dp for the menu dots, with a floor of 60px.
    val resW = (textW - 26f * dp).coerceAtLeast(60f)
    val exprBase = 21.5f * sp
    val resTextSize = 22f * sp

    val cur = ed
    // When the editor is non-empty and the newest history entry has the same expression string,
    // that entry is dropped so the expression is not shown twice.
    val showHistoryEchoesAboveActive = !cur.isEmpty() && cachedHistoryEditors.isNotEmpty() &&
      cachedHistoryEditors.last().first.expression == expression
    val historySource = if (showHistoryEchoesAboveActive) cachedHistoryEditors.dropLast(1) else cachedHistoryEditors
    val rows = ArrayList<MeasuredRow>()

    // Each history row is scaled to fit resW, floored at 0.54. Example with dp = 2: a 500px box
    // and resW 300 give 300 / 508 ≈ 0.59. The expression band is at least 26dp, and the result
    // band is a fixed 29dp.
    for ((item, formula) in historySource) {
      val rawBox = layoutSeq(formula.root, exprBase, allowEmptyShell = false)
      val s = minOf(1f, resW / (rawBox.w + 4f * dp).coerceAtLeast(1f)).coerceAtLeast(0.54f)
      val exprPartH = (rawBox.h * s + 6f * dp).coerceAtLeast(26f * dp)
      val resPartH = 29f * dp
      val totalH = exprPartH + resPartH + 6f * dp
      rows += MeasuredRow(
        isActive = false,
        historyItem = item,
        exprText = item.expression,
        resRaw = item.result,
        resDisplay = CalcFonts.groupNumberDisplay(item.result),
        secondaryBadge = null,
        box = rawBox,
        scale = s,
        exprH = exprPartH,
        resH = resPartH,
        totalH = totalH,
        curSlot = null,
        curIdx = -1,
      )
    }

    // The active row uses allowEmptyShell = true, giving wider empty slots to type into, and a
    // lower scale floor of 0.5.
    if (!cur.isEmpty()) {
      val rawBox = layoutSeq(cur.root, exprBase, allowEmptyShell = true)
      val s = minOf(1f, resW / (rawBox.w + 8f * dp).coerceAtLeast(1f)).coerceAtLeast(0.5f)
      val exprPartH = (rawBox.h * s + 8f * dp).coerceAtLeast(28f * dp)
      val resPartH = 31f * dp
      val totalH = exprPartH + resPartH + 6f * dp
      // The exact form becomes the main result only when it is requested and present.
      val activeResult = if (showExactPrimary && !exactBadge.isNullOrEmpty()) exactBadge!! else resultText
      // Badge text: the decimal value prefixed "= " when the exact form is primary, otherwise "S⇌D
      // " plus the exact form, or no badge when exactBadge is null.
      val approxForBadge = if (showExactPrimary && !exactBadge.isNullOrEmpty()) "= ${CalcFonts.groupNumberDisplay(resultText)}"
        else exactBadge?.let { "S⇌D $it" }
      rows += MeasuredRow(
        isActive = true,
        historyItem = null,
        exprText = expression,
        resRaw = activeResult,
        resDisplay = CalcFonts.groupNumberDisplay(activeResult),
        secondaryBadge = approxForBadge,
        box = rawBox,
        scale = s,
        exprH = exprPartH,
        resH = resPartH,
        totalH = totalH,
        curSlot = if (showCursor) cur.getCursorSlot() else null,
        curIdx = if (showCursor) cur.getCursorIndex() else -1,
      )
    } else {
      // 空式時もアクティブ行を残す（カーソルのみ、または前回の結果を表示）
      val hasResult = resultText != "0"
      // The empty active row keeps a 30dp expression band for a bare cursor bar, plus a 30dp
      // result band only when resultText is not "0", so totalH is 64dp or 34dp.
      rows += MeasuredRow(
        isActive = true,
        historyItem = null,
        exprText = "",
        resRaw = resultText,
        resDisplay = if (hasResult) CalcFonts.groupNumberDisplay(resultText) else "",
        secondaryBadge = null,
        box = null,
        scale = 1f,
        exprH = 30f * dp,
        resH = if (hasResult) 30f * dp else 0f,
        totalH = 30f * dp + (if (hasResult) 30f * dp else 0f) + 4f * dp,
        curSlot = null,
        curIdx = -1,
      )
    }

    // maxTapeScrollY is how far the tape can scroll. Example: rows totalling 500px in 300px of
    // space give a maximum of 200.
    val visibleH = (padB - padT).coerceAtLeast(40f)
    val contentH = rows.sumOf { it.totalH.toDouble() }.toFloat()
    maxTapeScrollY = max(0f, contentH - visibleH)
    // autoScrollBottom pins the newest row into view. Otherwise the user's offset is kept, but
    // clamped, because the content may have shrunk.
    tapeScrollY = if (autoScrollBottom) maxTapeScrollY else tapeScrollY.coerceIn(0f, maxTapeScrollY)

    canvas.save()
    clipPath.reset()
    // Rows are clipped to the same rounded shape used to paint the LCD.
    clipPath.addRoundRect(lcdRect, lcdRadius, lcdRadius, Path.Direction.CW)
    canvas.clipPath(clipPath)

    // Rows are laid out downward from padT and shifted up by the scroll offset.
    var y = padT - tapeScrollY
    for ((rowIdx, row) in rows.withIndex()) {
      val rowTop = y
      val rowBottom = y + row.totalH
      // Rows more than 20px outside the LCD are skipped, but y still advances past them. Skipped
      // rows add no hit targets, so they cannot be tapped until scrolled into view.
      if (rowBottom < lcdRect.top - 20f || rowTop > lcdRect.bottom + 20f) {
        y = rowBottom
        continue
      }

      // The active row uses full ink alpha and history rows use 215.
      val c = if (row.isActive) 255 else 215
      val argb = Color.argb(c, Color.red(skin.lcdInk), Color.green(skin.lcdInk), Color.blue(skin.lcdInk))
      exprPaint.color = argb
      italicPaint.color = argb
      linePaint.color = argb
      placeholderPaint.color = Color.argb(145, Color.red(skin.lcdInk), Color.green(skin.lcdInk), Color.blue(skin.lcdInk))

      // Despite its name, this is the row top plus 3dp. The box is translated down by asc × scale
      // so that its top lands there.
      val exprBaseline = y + 3f * dp
      row.box?.let { box ->
        canvas.save()
        // Translating before scaling keeps the baseline at the correct screen y while the box is
        // drawn in unscaled units.
        canvas.translate(padL, exprBaseline + box.asc * row.scale)
        canvas.scale(row.scale, row.scale)
        drawBox(canvas, box, 0f, 0f, row.curSlot, row.curIdx)
        canvas.restore()
      } ?: run {
        // With no box, the cursor is a bare bar at the left padding, using the same colour rule as
        // drawCursorBar.
        if (row.isActive && showCursor) {
          val effCurrentColor = if (skin.isLight) skin.cursorColor else Color.rgb(123, 108, 230)
          linePaint.color = effCurrentColor
          linePaint.strokeWidth = 1.9f * dp
          canvas.drawLine(padL - 1f * dp, y + 3f * dp, padL - 1f * dp, y + 26f * dp, linePaint)
        }
      }

      val dotsX = lcdRect.right - 13f * dp
      // The dots sit at the middle of the expression band, but never more than 16dp below the row
      // top.
      val dotsBaseY = y + minOf(row.exprH * 0.5f, 16f * dp)
      // Any row with a box, and the active row even when empty, gets the input dots. Their target
      // spans the expression band from 20dp left of the dots to the LCD's right edge.
      if (row.box != null || row.isActive) {
        drawThreeDots(canvas, dotsX, dotsBaseY, if (row.isActive) 155 else 120)
        hitTargets += HitTarget(
          rect = RectF(dotsX - 20f * dp, rowTop, lcdRect.right, rowTop + row.exprH),
          kind = HitKind.INPUT_MENU,
          expr = row.exprText,
          res = row.resRaw,
          historyItem = row.historyItem,
        )
      }

      // The result band is drawn only when it has height and text; only the empty active row at
      // "0" lacks it.
      if (row.resH > 0f && row.resDisplay.isNotEmpty()) {
        val resAreaTop = y + row.exprH
        val resMidY = resAreaTop + row.resH * 0.5f
        // The result dots sit at the left edge, and their OUTPUT_MENU target runs from the LCD's
        // left edge to padL + 28dp.
        val resDotsX = padL + 7f * dp
        drawThreeDots(canvas, resDotsX, resMidY, if (row.isActive) 155 else 120)
        hitTargets += HitTarget(
          rect = RectF(lcdRect.left, resAreaTop, padL + 28f * dp, resAreaTop + row.resH),
          kind = HitKind.OUTPUT_MENU,
          expr = row.exprText,
          res = row.resRaw,
          historyItem = row.historyItem,
        )

        // Width kept free for the left-hand dots. It grows by the badge width plus 10dp when a
        // badge is drawn.
        var badgeReserve = 24f * dp
        row.secondaryBadge?.takeIf { it.isNotEmpty() }?.let { badge ->
          subPaint.color = skin.lcdSubtle
          subPaint.textSize = 11.2f * sp
          val fm = subPaint.fontMetrics
          // Centring text on resMidY puts the baseline at mid - (ascent + descent) / 2, because
          // ascent is negative. Example: ascent -10 and descent 3 put the baseline 3.5 below the
          // middle.
          canvas.drawText(badge, padL + 22f * dp, resMidY - (fm.ascent + fm.descent) * 0.5f, subPaint)
          badgeReserve += subPaint.measureText(badge) + 10f * dp
        }

        resPaint.color = argb
        resPaint.textSize = resTextSize
        val availResW = (textW - badgeReserve).coerceAtLeast(80f)
        var fitSize = resTextSize
        // The size shrinks in 1sp steps, checked before each step, so 22sp can go down to 12sp at
        // most. Text that is still too wide is drawn at that size anyway.
        while (resPaint.measureText(row.resDisplay) > availResW && fitSize > 12.5f * sp) {
          fitSize -= 1f * sp
          resPaint.textSize = fitSize
        }
        val fit = resPaint.fontMetrics
        val wRes = resPaint.measureText(row.resDisplay)
        // Right-aligned against padR, so any overflow spills to the left.
        canvas.drawText(row.resDisplay, padR - wRes, resMidY - (fit.ascent + fit.descent) * 0.5f, resPaint)

        if (row.isActive) {
          // Only the active row gets ACTIVE_RESULT, covering the result band to the right of the
          // output dots.
          hitTargets += HitTarget(
            rect = RectF(padL + 28f * dp, resAreaTop, lcdRect.right, resAreaTop + row.resH),
            kind = HitKind.ACTIVE_RESULT,
            expr = row.exprText,
            res = row.resRaw,
          )
        }
      }

      // This covers the whole history row. It is added after the dot targets, and onTouchEvent
      // checks the dots first.
      if (!row.isActive && row.historyItem != null) {
        hitTargets += HitTarget(
          rect = RectF(lcdRect.left, rowTop, lcdRect.right, rowBottom),
          kind = HitKind.HISTORY_ROW,
          expr = row.exprText,
          res = row.resRaw,
          historyItem = row.historyItem,
        )
      }

      // A faint separator 2dp above each row bottom, left out after the last row.
      if (rowIdx < rows.lastIndex) {
        linePaint.color = Color.argb(46, Color.red(skin.lcdInk), Color.green(skin.lcdInk), Color.blue(skin.lcdInk))
        linePaint.strokeWidth = 0.9f * dp
        canvas.drawLine(lcdRect.left + 4f * dp, rowBottom - 2f * dp, lcdRect.right - 4f * dp, rowBottom - 2f * dp, linePaint)
      }

      y = rowBottom
    }

    // Removes the rounded clip added before the row loop.
    canvas.restore()
  }

  /* ════════════════════════════════════════════════════
   * Layout (MathNode -> LBox)
   * ════════════════════════════════════════════════════ */

  private fun layoutSeq(seq: SeqNode, size: Float, allowEmptyShell: Boolean): LBox {
    // An empty sequence becomes an EmptySlot tied to that SeqNode, so the cursor can find it.
    // Example at size 40: width 22.4 when editable, 11.2 otherwise, with asc 28.8 and desc 7.2.
    if (seq.items.isEmpty()) {
      val ew = if (allowEmptyShell) 0.56f * size else 0.28f * size
      val eh = 0.72f * size
      return LBox.EmptySlot(seq, ew, eh, 0.18f * size)
    }
    val kids = ArrayList<LBox>(seq.items.size)
    // One more entry than items, holding the end x, so a cursor after the last item has a
    // position.
    val xs = FloatArray(seq.items.size + 1)
    // The ascent and descent start at a floor, so a row of short items keeps the normal line
    // height.
    var x = 0f; var asc = 0.72f * size; var desc = 0.18f * size
    for (i in seq.items.indices) {
      xs[i] = x
      // The previous sibling is passed in so a PowNode can raise its exponent relative to the base
      // it follows.
      val k = layoutNode(seq.items[i], size, prevBox = kids.lastOrNull(), allowEmpty = allowEmptyShell)
      kids.add(k)
      x += k.w
      if (k.asc > asc) asc = k.asc
      if (k.desc > desc) desc = k.desc
    }
    xs[seq.items.size] = x
    return LBox.Seq(seq, kids, xs, x, asc, desc)
  }

  /**
   * Android font ascent is negative, hence the negation. asc and desc depend only on the size and
   * style, not on the string.
   */
  private fun measureText(s: String, size: Float, italic: Boolean): LBox.Text {
    val p = if (italic) italicPaint else exprPaint
    p.textSize = size
    val fm = p.fontMetrics
    return LBox.Text(s, size, italic, p.measureText(s), -fm.ascent, fm.descent)
  }

  /**
   * Converts one node to a box. Each branch sizes its children first, usually at a fraction of
   * size with a sp floor, and then derives w, asc and desc from them.
   */
  private fun layoutNode(n: MathNode, size: Float, prevBox: LBox?, allowEmpty: Boolean): LBox = when (n) {
    is SymNode -> {
      val d = n.display
      // These operators get a space on each side, which widens them in the layout.
      val binOps = setOf("+", "−", "×", "÷", "=", "∠")
      val disp = if (d in binOps) " $d " else d
      // Only single-letter displays other than "e" are drawn italic; digits, operators and longer
      // names stay upright.
      val isMultiLetter = disp.length == 1 && disp[0].isLetter() && disp != "e"
      measureText(disp, size, italic = isMultiLetter)
    }
    is FracNode -> {
      val vs = (size * 0.80f).coerceAtLeast(10f * sp)
      val nb = layoutSeq(n.num, vs, allowEmpty)
      val db = layoutSeq(n.den, vs, allowEmpty)
      val w = maxOf(nb.w, db.w) + 6f * dp
      val barY = 2.6f * dp
      // The bar lies 0.28 × size above the baseline. Example with size 40, nb.h 30, dp 2: asc = 30
      // + 5.2 + 11.2 = 46.4, and the bar is 35.2 below the top.
      val asc = nb.h + barY + 0.28f * size
      // The descent covers the denominator below the bar, but is never less than 0.20 × size.
      val desc = max(0.20f * size, db.h + barY - 0.28f * size)
      LBox.Frac(nb, db, barY + nb.h, w, asc, desc)
    }
    is SqrtNode -> {
      val rs = (size * 0.92f).coerceAtLeast(10f * sp)
      val rb = layoutSeq(n.radicand, rs, allowEmpty)
      val hookW = size * 0.50f
      val w = hookW + rb.w + 3f * dp
      // The overbar sits 0.20 × size above the radicand, and the hook dips 1dp below it.
      val asc = rb.asc + 0.20f * size; val desc = rb.desc + 1f * dp
      LBox.Sqrt(rb, null, hookW, 0f, w, asc, desc)
    }
    is NthRootNode -> {
      val rs = (size * 0.92f).coerceAtLeast(10f * sp)
      val rb = layoutSeq(n.radicand, rs, allowEmpty)
      val ss = (size * 0.56f).coerceAtLeast(8.5f * sp)
      val idx = layoutSeq(n.index, ss, allowEmpty)
      val hookW = size * 0.48f
      // The index column is at least 45% of the hook wide, even for a narrow index.
      val idxW = max(idx.w + 1f * dp, hookW * 0.45f)
      val asc = max(rb.asc + 0.20f * size, idx.h + size * 0.24f)
      // drawBox starts the root glyph a quarter hook to the left of idxW, so part of the hook
      // overlaps the index column.
      val w = idxW + hookW * 0.72f + rb.w + 3f * dp
      val desc = rb.desc + 1f * dp
      LBox.Sqrt(rb, idx, hookW, idxW, w, asc, desc)
    }
    is PowNode -> {
      val ps = (size * 0.64f).coerceAtLeast(9f * sp)
      val eb = layoutSeq(n.exp, ps, allowEmpty)
      // The raise is 0.55 of the base's ascent, or of 0.72 × size when the exponent comes first in
      // its sequence. Example: a base with asc 30 raises the exponent baseline by 16.5.
      val raise = ((prevBox?.asc ?: (size * 0.72f)) * 0.55f)
      val asc = max(size * 0.72f, raise + eb.asc); val desc = 0.14f * size
      LBox.Pow(eb, raise, eb.w + 1.5f * dp, asc, desc)
    }
    is LogBaseNode -> {
      val logW = measureText("log", size * 0.90f, italic = false)
      val bs = (size * 0.56f).coerceAtLeast(8.5f * sp)
      val base = layoutSeq(n.base, bs, allowEmpty)
      val argS = size * 0.94f
      val arg = layoutSeq(n.arg, argS, allowEmpty)
      val dW = (size * 0.26f).coerceAtLeast(4.5f * dp)
      val argBox = LBox.Delim('(', ')', arg, dW, arg.w + 2f * dW, arg.asc + 1.5f * dp, arg.desc + 1.5f * dp)
      val w = logW.w + base.w + 1.5f * dp + argBox.w
      val asc = max(logW.asc, argBox.asc)
      // The descent leaves room for the base, which drawBox lowers by 0.55 of its ascent.
      val desc = max(argBox.desc, base.h * 0.62f + size * 0.14f)
      LBox.LogBase(logW, base, argBox, w, asc, desc)
    }
    is IntegralNode, is SumNode -> {
      // 0 marks an integral and 1 a sum; drawBox branches on this number.
      val kind = if (n is IntegralNode) 0 else 1
      val lo0 = if (n is IntegralNode) n.lower else (n as SumNode).lower
      val hi0 = if (n is IntegralNode) n.upper else (n as SumNode).upper
      val expr0 = if (n is IntegralNode) n.expr else (n as SumNode).expr
      val bs = (size * 0.52f).coerceAtLeast(8.5f * sp)
      val lo = layoutSeq(lo0, bs, allowEmpty)
      val hi = layoutSeq(hi0, bs, allowEmpty)
      val body = layoutSeq(expr0, size * 0.90f, allowEmpty)
      val dW = (size * 0.25f).coerceAtLeast(4.5f * dp)
      val bodyBox = LBox.Delim('(', ')', body, dW, body.w + 2f * dW, body.asc + 1.5f * dp, body.desc + 1.5f * dp)
      // Integral: sign, then a limits column, then the body, then " dx". Its ascent and descent
      // allow for limits that partly overhang the sign.
      if (kind == 0) {
        val suffix = measureText(" dx", size * 0.84f, italic = true)
        val symW = size * 0.46f
        val indiceW = max(lo.w, hi.w) + 2f * dp
        val w = symW + indiceW + bodyBox.w + suffix.w + 2f * dp
        val asc = max(bodyBox.asc, 0.85f * size + hi.h * 0.75f)
        val desc = max(bodyBox.desc, 0.45f * size + lo.h * 0.75f)
        LBox.BigOp(kind, lo, hi, bodyBox, suffix, symW, w, asc, desc)
      } else {
        val symW = 0.74f * size
        // Sum: the stored width is the column width, so the sign and both limits are centred in
        // one column before the body.
        val indiceW = max(symW, max(lo.w, hi.w) + 2f * dp)
        val w = indiceW + 3f * dp + bodyBox.w
        val asc = max(bodyBox.asc, symW + hi.h + 2f * dp)
        val desc = max(bodyBox.desc, 0.34f * size + lo.h + 2f * dp)
        LBox.BigOp(kind, lo, hi, bodyBox, null, indiceW, w, asc, desc)
      }
    }
    is DerivNode -> {
      val labSize = (size * 0.70f).coerceAtLeast(9.5f * sp)
      val numLbl = measureText("d", labSize, italic = true)
      val denLbl = measureText("dx", labSize, italic = true)
      val body = layoutSeq(n.expr, size * 0.90f, allowEmpty)
      val dW = (size * 0.25f).coerceAtLeast(4.5f * dp)
      val bodyBox = LBox.Delim('(', ')', body, dW, body.w + 2f * dW, body.asc + 1.5f * dp, body.desc + 1.5f * dp)
      val atBox = layoutSeq(n.atVal, (size * 0.60f).coerceAtLeast(8.5f * sp), allowEmpty)
      val barW = max(numLbl.w, denLbl.w) + 5f * dp
      // Measured here only to reserve its width.
      val atLabel = measureText("x=", (size * 0.56f).coerceAtLeast(8f * sp), italic = true)
      val w = barW + 2f * dp + bodyBox.w + 4f * dp + atLabel.w + atBox.w
      val asc = max(bodyBox.asc, 0.30f * size + numLbl.h + 2f * dp)
      val desc = max(bodyBox.desc, max(denLbl.h, atBox.h * 0.70f + 0.25f * size))
      LBox.Deriv(numLbl, denLbl, bodyBox, atBox, w, asc, desc)
    }
    is AbsNode -> {
      // The content keeps the surrounding size, and only the bars add width.
      val inner = layoutSeq(n.inner, size, allowEmpty)
      val dW = (size * 0.22f).coerceAtLeast(4.5f * dp)
      LBox.Delim('|', '|', inner, dW, inner.w + 2f * dW, inner.asc + 1.5f * dp, inner.desc + 1.5f * dp)
    }
    is ParenNode -> {
      val inner = layoutSeq(n.inner, size, allowEmpty)
      val dW = (size * 0.28f).coerceAtLeast(5f * dp)
      LBox.Delim('(', ')', inner, dW, inner.w + 2f * dW, inner.asc + 1.8f * dp, inner.desc + 1.8f * dp)
    }
    is CallNode -> {
      // Function names are drawn upright at 0.9 × size, with the argument in parentheses right
      // after.
      val fn = measureText(n.displayFn, size * 0.90f, italic = false)
      val arg = layoutSeq(n.arg, size * 0.94f, allowEmpty)
      val dW = (size * 0.26f).coerceAtLeast(4.5f * dp)
      val argBox = LBox.Delim('(', ')', arg, dW, arg.w + 2f * dW, arg.asc + 1.5f * dp, arg.desc + 1.5f * dp)
      LBox.Call(fn, argBox, fn.w + argBox.w, max(fn.asc, argBox.asc), max(fn.desc, argBox.desc))
    }
    is SeqNode -> layoutSeq(n, size, allowEmpty)
  }

  /* ════════════════════════════════════════════════════
   * Draw (LBox)
   * ════════════════════════════════════════════════════ */

  /**
   * baseline 座標系。EmptySlot では .slot と一致するスロットへカーソルを描く。
   */
  private fun drawBox(canvas: Canvas, box: LBox, x: Float, baseline: Float, curSlot: SeqNode?, curIdx: Int) {
    // Draws recursively: each case places its children at x offsets and their own baselines. A
    // cursor is drawn only where curSlot is the very same SeqNode object (===) as a box's slot.
    when (box) {
      is LBox.EmptySlot -> {
        val inset = 1.5f * dp
        // The dashed outline is inset 1.5dp inside the slot's box.
        tmpRect.set(x + inset, baseline - box.asc + inset, x + box.w - inset, baseline + box.desc - inset)
        canvas.drawRoundRect(tmpRect, 2f * dp, 2f * dp, placeholderPaint)
        // An empty slot puts the cursor at its horizontal centre.
        if (curSlot === box.slot) {
          drawCursorBar(canvas, x + box.w * 0.50f, baseline - box.asc * 0.82f, baseline + box.desc * 0.72f)
        }
      }
      is LBox.Text -> {
        val p = if (box.italic) italicPaint else exprPaint
        p.textSize = box.size
        canvas.drawText(box.s, x, baseline, p)
      }
      is LBox.Seq -> {
        for (i in box.children.indices) {
          drawBox(canvas, box.children[i], x + box.xs[i], baseline, curSlot, curIdx)
        }
        if (curSlot === box.slot) {
          // The index is clamped, so an out-of-range value draws the cursor at the nearest end.
          // Example: xs of size 3 with index 5 uses xs[2].
          val idx = curIdx.coerceIn(0, box.xs.lastIndex)
          val cx = x + box.xs[idx]
          // The cursor height follows the child to the left of the cursor, or the first child at
          // index 0.
          val anchor = box.children.getOrNull((idx - 1).coerceAtLeast(0)) ?: box
          drawCursorBar(canvas, cx, baseline - anchor.asc * 0.86f, baseline + anchor.desc * 0.78f)
        }
      }
      is LBox.Frac -> {
        val barY = baseline - box.asc + box.barFromTop
        val nx = x + (box.w - box.num.w) * 0.5f
        val dx2 = x + (box.w - box.den.w) * 0.5f
        // The numerator's descent ends 2.4dp above the bar, and the denominator's top starts 2.8dp
        // below it.
        drawBox(canvas, box.num, nx, barY - 2.4f * dp - box.num.desc, curSlot, curIdx)
        linePaint.color = exprPaint.color
        linePaint.strokeWidth = 1.3f * dp
        canvas.drawLine(x + 1.5f * dp, barY, x + box.w - 1.5f * dp, barY, linePaint)
        drawBox(canvas, box.den, dx2, barY + 2.8f * dp + box.den.asc, curSlot, curIdx)
      }
      is LBox.Sqrt -> {
        val startX = if (box.idx != null) x + box.idxW else x
        val topY = baseline - box.rad.asc - 3f * dp
        val botY = baseline + box.rad.desc
        // The glyph starts at 30% of the radicand ascent above the baseline; an index sits 1.5dp
        // above that point.
        val midBreak = baseline - box.rad.asc * 0.30f

        if (box.idx != null) {
          drawBox(canvas, box.idx, x, midBreak - 1.5f * dp, curSlot, curIdx)
        }

        // ルート記号グリフ（論理カーブ）：開いた V + 右の長い水平バー
        linePaint.color = exprPaint.color
        linePaint.strokeWidth = 1.35f * dp

        // With an index, the glyph is pulled a quarter hook to the left into the index column.
        val sx = if (box.idx != null) startX - box.hookW * 0.25f else startX
        val apexX = sx + box.hookW * 0.40f
        val endX  = sx + box.hookW * 0.88f
        val rightX = x + box.w - 1.2f * dp

        path.reset()
        path.moveTo(sx + 1f * dp, midBreak)   // 開き口（左下・軽フック）
        path.lineTo(apexX,                  botY)         // V字の谷（深く）
        path.lineTo(endX,                   topY)         // 右上（バー始端）
        path.lineTo(rightX,                 topY)         // オーバーバー（バー終端）
        canvas.drawPath(path, linePaint)

        // The radicand starts one hook width after the glyph start.
        drawBox(canvas, box.rad, sx + 1f * dp + box.hookW, baseline, curSlot, curIdx)
      }
      is LBox.Pow  -> drawBox(canvas, box.exp, x + 1f * dp, baseline - box.raise, curSlot, curIdx)
      is LBox.LogBase -> {
        drawBox(canvas, box.prefix, x, baseline, curSlot, curIdx)
        // The base's baseline drops by 0.55 of its ascent, which works as a subscript.
        val baseDrop = baseline + box.base.asc * 0.55f
        drawBox(canvas, box.base, x + box.prefix.w, baseDrop, curSlot, curIdx)
        drawBox(canvas, box.arg, x + box.prefix.w + box.base.w + 1.5f * dp, baseline, curSlot, curIdx)
      }
      is LBox.BigOp -> {
        linePaint.color = exprPaint.color
        linePaint.strokeWidth = 1.45f * dp
        if (box.kind == 0) {
          // The sign's ends are set in from the box edges by 35% of each limit's height plus 2dp.
          val top = baseline - box.asc + box.hi.h * 0.35f + 2f * dp
          val bot = baseline + box.desc - box.lo.h * 0.35f - 2f * dp
          val symX = x + box.symW * 0.50f
          path.reset()
          path.moveTo(symX + box.symW * 0.28f, top)
          // A single cubic curve from top right to bottom left forms the integral sign.
          path.cubicTo(symX - box.symW * 0.08f, top - 2f * dp, symX + box.symW * 0.08f, bot + 2f * dp, symX - box.symW * 0.28f, bot)
          canvas.drawPath(path, linePaint)
          drawBox(canvas, box.hi, x + box.symW + 1f * dp, top + box.hi.asc * 0.65f, curSlot, curIdx)
          drawBox(canvas, box.lo, x + box.symW + 1f * dp, bot + box.lo.asc * 0.35f, curSlot, curIdx)
          // This repeats the column width from layoutNode; both must change together, or the body
          // will overlap or drift.
          val indiceW = max(box.lo.w, box.hi.w) + 2f * dp
          val bodyX = x + box.symW + indiceW
          drawBox(canvas, box.body, bodyX, baseline, curSlot, curIdx)
          box.suffix?.let { drawBox(canvas, it, bodyX + box.body.w, baseline, curSlot, curIdx) }
        } else {
          // The sigma is five points: top right, top left, a middle apex, bottom left, bottom
          // right.
          val top = baseline - box.asc + box.hi.h + 3f * dp
          val bot = baseline + box.desc - box.lo.h - 3f * dp
          val left = x + box.symW * 0.16f; val right = x + box.symW * 0.84f
          path.reset()
          path.moveTo(right, top); path.lineTo(left, top); path.lineTo(x + box.symW * 0.56f, (top + bot) * 0.5f)
          path.lineTo(left, bot); path.lineTo(right, bot)
          canvas.drawPath(path, linePaint)
          // The limits are centred over and under the column, 2.5dp clear of the sign.
          drawBox(canvas, box.hi, x + (box.symW - box.hi.w) * 0.5f, top - 2.5f * dp - box.hi.desc, curSlot, curIdx)
          drawBox(canvas, box.lo, x + (box.symW - box.lo.w) * 0.5f, bot + 2.5f * dp + box.lo.asc, curSlot, curIdx)
          drawBox(canvas, box.body, x + box.symW + 3f * dp, baseline, curSlot, curIdx)
        }
      }
      is LBox.Deriv -> {
        // This repeats barW from layoutNode, so the two must stay the same.
        val barW = max(box.numLbl.w, box.denLbl.w) + 5f * dp
        // The d/dx bar sits 3dp plus the numerator descent above the baseline.
        val barY = baseline - box.numLbl.desc - 3f * dp
        drawBox(canvas, box.numLbl, x + (barW - box.numLbl.w) * 0.5f, barY - 2f * dp - box.numLbl.desc, curSlot, curIdx)
        linePaint.color = exprPaint.color
        linePaint.strokeWidth = 1.3f * dp
        canvas.drawLine(x + 1f * dp, barY, x + barW - 1f * dp, barY, linePaint)
        drawBox(canvas, box.denLbl, x + (barW - box.denLbl.w) * 0.5f, barY + 2.5f * dp + box.denLbl.asc, curSlot, curIdx)
        val bodyX = x + barW + 2f * dp
        drawBox(canvas, box.body, bodyX, baseline, curSlot, curIdx)
        // The vertical evaluation bar spans the body's height, just to its right.
        val atBarX = bodyX + box.body.w + 2f * dp
        canvas.drawLine(atBarX, baseline - box.body.asc + 1f * dp, atBarX, baseline + box.body.desc + 2f * dp, linePaint)
        // The label size comes from the ascent of the evaluation-point box.
        val atLabel = measureText("x=", box.atBox.asc * 1.1f, italic = true)
        // The "x=" and the value share a baseline 1dp below the bottom of the body.
        drawBox(canvas, atLabel, atBarX + 2f * dp, baseline + box.body.desc + 1f * dp, curSlot, curIdx)
        drawBox(canvas, box.atBox, atBarX + 2f * dp + atLabel.w, baseline + box.body.desc + 1f * dp, curSlot, curIdx)
      }
      is LBox.Delim -> {
        // Strokes are inset 1.5dp from the box's top and bottom.
        val top = baseline - box.asc + 1.5f * dp; val bot = baseline + box.desc - 1.5f * dp
        linePaint.color = exprPaint.color
        linePaint.strokeWidth = 1.35f * dp
        if (box.leftChar == '|') {
          canvas.drawLine(x + box.dW * 0.5f, top, x + box.dW * 0.5f, bot, linePaint)
          drawBox(canvas, box.inner, x + box.dW, baseline, curSlot, curIdx)
          canvas.drawLine(x + box.dW + box.inner.w + box.dW * 0.5f, top, x + box.dW + box.inner.w + box.dW * 0.5f, bot, linePaint)
        } else {
          tmpRect.set(x + 1f * dp, top, x + box.dW * 1.9f, bot)
          // Angles run clockwise from +x: the left arc sweeps 124° centred on 180°, and the right
          // arc 124° centred on 0°.
          canvas.drawArc(tmpRect, 118f, 124f, false, linePaint)
          drawBox(canvas, box.inner, x + box.dW, baseline, curSlot, curIdx)
          val rx = x + box.dW + box.inner.w
          tmpRect.set(rx - box.dW * 0.9f, top, rx + box.dW - 1f * dp, bot)
          canvas.drawArc(tmpRect, -62f, 124f, false, linePaint)
        }
      }
      is LBox.Call -> {
        drawBox(canvas, box.fnBox, x, baseline, curSlot, curIdx)
        drawBox(canvas, box.argBox, x + box.fnBox.w, baseline, curSlot, curIdx)
      }
    }
  }

  /**
   * The slot-cursor painter for drawBox. The same colour rule is repeated for the bare cursor in
   * onDraw.
   */
  private fun drawCursorBar(canvas: Canvas, x: Float, top: Float, bot: Float) {
    // 明るいスキンはスキンのカーソル色、暗いスキンは紫系の固定色。
    val cursorColor = if (skin.isLight) skin.cursorColor else Color.rgb(123, 108, 230)
    linePaint.color = cursorColor
    linePaint.strokeWidth = 1.9f * dp
    canvas.drawLine(x, top, x, bot, linePaint)
  }

  private enum class HitKind { INPUT_MENU, OUTPUT_MENU, HISTORY_ROW, ACTIVE_RESULT }
  /**
   * rect is in view pixels, unscaled. expr and res are copied from the row so callbacks do not
   * depend on later state.
   */
  private data class HitTarget(
    val rect: RectF,
    val kind: HitKind,
    val expr: String,
    val res: String,
    val historyItem: CalcHistoryItem? = null,
  )

  /**
   * Shared by the root and big-operator drawing and reset before each use.
   */
  private val path = Path()
  /**
   * Starts true, is set back to true by the content setters, and becomes false once the user drags
   * the tape.
   */
  private var autoScrollBottom = true
  /**
   * Cleared and refilled on every tape draw; onTouchEvent reads only what the last draw produced.
   */
  private val hitTargets = ArrayList<HitTarget>()
  private val tmpRect = RectF()
  /**
   * Each history item is paired with its own parsed editor, in oldest-to-newest order.
   */
  private val cachedHistoryEditors = mutableListOf<Pair<CalcHistoryItem, MathFormulaEditor>>()

  /**
   * Keeps only the last ten entries, in their original order. Example: 15 entries keep entries 6
   * through 15. Each one gets a fresh editor loaded from its expression string.
   */
  private fun rebuildHistoryEditors() {
    cachedHistoryEditors.clear()
    val source = if (historyEntries.size > 10) historyEntries.takeLast(10) else historyEntries
    for (item in source) {
      val formula = MathFormulaEditor()
      formula.loadFromPlainString(item.expression)
      cachedHistoryEditors += item to formula
    }
  }
}
