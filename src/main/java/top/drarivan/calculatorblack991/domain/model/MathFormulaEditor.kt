/*
 * Keeps a tree of math nodes for display, with a cursor, and converts it to and from the flat text
 * that is evaluated. The cursor is a pair: a slot (a SeqNode) and an index inside it. Insert
 * methods put a node at the cursor and usually move the cursor into one of that node's empty
 * slots. The move and backspace methods walk between sibling slots and out into the enclosing slot
 * through owner and parentSlot. toEvalString walks the tree recursively, and loadFromPlainString
 * rebuilds a tree from such text with a hand-written scanner; every change to the tree must leave
 * cursorSlot inside the tree under root.
 */
package top.drarivan.calculatorblack991.domain.model

/**
 * 分数・平方根・累乗を含む数式ツリー（画面表示用）と、エンジンに渡す eval 文字列への変換。
 */
class MathFormulaEditor {
    /**
     * Being a val, root is never reassigned; clear empties its items instead, so anything holding
     * a reference to root keeps seeing the live tree.
     */
    val root: MathNode.SeqNode = MathNode.SeqNode(null)
    private var cursorSlot: MathNode.SeqNode = root
    /**
     * Index i means the caret sits between items i-1 and i of cursorSlot; the methods below keep
     * it within 0..cursorSlot.items.size.
     */
    private var cursorIndex: Int = 0

    fun isEmpty(): Boolean = root.isEmpty()

    fun clear() {
        // The cursor is reset as well, because the old cursorSlot may belong to a subtree that is
        // no longer attached to root.
        root.items.clear()
        cursorSlot = root
        cursorIndex = 0
    }

    fun getCursorSlot(): MathNode.SeqNode = cursorSlot

    fun getCursorIndex(): Int = cursorIndex

    fun insertSymbol(display: String, evalText: String = display) {
        // Advancing past the new symbol lets repeated calls build text left to right.
        cursorSlot.insert(cursorIndex, MathNode.SymNode(display, evalText))
        cursorIndex++
    }

    fun insertTextSymbols(s: String) {
        // ASCII operators get display glyphs but keep ASCII eval text; for example "2*3" yields
        // symbols shown as 2 × 3 that emit "2*3".
        for (c in s) {
            when (c) {
                '*' -> insertSymbol("×", c.toString())
                '/' -> insertSymbol("÷", c.toString())
                '-' -> insertSymbol("−", c.toString())
                else -> insertSymbol(c.toString(), c.toString())
            }
        }
    }

    fun insertFraction() {
        // If an atom sits left of the cursor, it becomes the numerator and the cursor goes to the
        // empty denominator; otherwise the fraction is empty and the cursor goes to the numerator.
        // For "12" with the cursor after it, num becomes [1,2]. pullAtomLeft has already removed
        // those items and lowered cursorIndex, so the fraction takes their place.
        val f = MathNode.FracNode()
        val left = pullAtomLeft()
        if (left.isNotEmpty()) {
            for (n in left) {
                // Appending at the current size keeps the pulled nodes in their original
                // left-to-right order.
                f.num.insert(f.num.items.size, n)
            }
            cursorSlot.insert(cursorIndex, f)
            cursorSlot = f.den
            cursorIndex = 0
        } else {
            cursorSlot.insert(cursorIndex, f)
            cursorSlot = f.num
            cursorIndex = 0
        }
    }

    fun insertSqrt() {
        val s = MathNode.SqrtNode()
        // The cursor moves into the radicand so that the next keys fill it.
        cursorSlot.insert(cursorIndex, s)
        cursorSlot = s.radicand
        cursorIndex = 0
    }

    fun insertCubeRoot() {
        val r = MathNode.NthRootNode()
        // The index is preset to 3, so the cursor goes straight to the radicand; emitSeq writes
        // nroot(3,…).
        r.index.insert(0, MathNode.SymNode("3", "3"))
        cursorSlot.insert(cursorIndex, r)
        cursorSlot = r.radicand
        cursorIndex = 0
    }

    fun insertNthRoot() {
        val r = MathNode.NthRootNode()
        cursorSlot.insert(cursorIndex, r)
        // The cursor starts in the empty index slot; moveDown later moves it to the radicand.
        cursorSlot = r.index
        cursorIndex = 0
    }

    fun insertPower(presetExp: String? = null) {
        // With a preset such as "-1", the exponent is filled as display "−","1" and eval "-","1",
        // and the cursor stays in the current slot just after the power. Without a preset, the
        // cursor enters the empty exponent. The base is never stored: it is whatever comes before
        // this node.
        val p = MathNode.PowNode()
        if (presetExp != null) {
            for (c in presetExp) {
                val d = if (c == '-') "−" else c.toString()
                p.exp.insert(p.exp.items.size, MathNode.SymNode(d, c.toString()))
            }
            cursorSlot.insert(cursorIndex, p)
            cursorIndex++
        } else {
            cursorSlot.insert(cursorIndex, p)
            cursorSlot = p.exp
            cursorIndex = 0
        }
    }

    fun insertLogBase() {
        val lb = MathNode.LogBaseNode()
        // The cursor starts in the base slot; moveUp moves it to the argument.
        cursorSlot.insert(cursorIndex, lb)
        cursorSlot = lb.base
        cursorIndex = 0
    }

    fun insertIntegral() {
        val integ = MathNode.IntegralNode()
        // The cursor starts in the integrand; moveUp and moveDown reach the upper and lower
        // bounds.
        cursorSlot.insert(cursorIndex, integ)
        cursorSlot = integ.expr
        cursorIndex = 0
    }

    fun insertDerivative() {
        val deriv = MathNode.DerivNode()
        // The cursor starts in expr; the atVal slot is reached with the horizontal moves.
        cursorSlot.insert(cursorIndex, deriv)
        cursorSlot = deriv.expr
        cursorIndex = 0
    }

    fun insertSum() {
        val sum = MathNode.SumNode()
        // Like the integral, the cursor starts in expr, and the bounds are reached vertically.
        cursorSlot.insert(cursorIndex, sum)
        cursorSlot = sum.expr
        cursorIndex = 0
    }

    fun insertAbs() {
        val a = MathNode.AbsNode()
        cursorSlot.insert(cursorIndex, a)
        cursorSlot = a.inner
        cursorIndex = 0
    }

    fun insertParen() {
        val pn = MathNode.ParenNode()
        cursorSlot.insert(cursorIndex, pn)
        cursorSlot = pn.inner
        cursorIndex = 0
    }

    fun insertCall(displayFn: String, evalFn: String = displayFn) {
        // The display name and the eval name can differ, for example "sin⁻¹" shown and "asin"
        // emitted.
        val call = MathNode.CallNode(displayFn, evalFn)
        cursorSlot.insert(cursorIndex, call)
        cursorSlot = call.arg
        cursorIndex = 0
    }

    /** ")" キー: カーソルがスロット内にある場合はその外へ抜け出し、そうでなければ ")" を挿入 */
    fun closeParenOrStepOut() {
        // Inside any slot whose owner is found in its parent slot, the cursor jumps to just after
        // that owner, even when it is in the node's first slot. Only when there is no owner or
        // parent (for example at root) is a literal ")" inserted. For example, in a sqrt radicand
        // the key leaves the sqrt.
        val owner = cursorSlot.owner
        if (owner != null) {
            val parentSlot = owner.parentSlot
            if (parentSlot != null) {
                val idx = parentSlot.items.indexOf(owner)
                if (idx >= 0) {
                    cursorSlot = parentSlot
                    cursorIndex = idx + 1
                    return
                }
            }
        }
        insertSymbol(")", ")")
    }

    fun backspace() {
        if (cursorIndex > 0) {
            // The item left of the caret decides the action: a plain symbol is deleted, while a
            // structure node is either entered or removed.
            val prev = cursorSlot.items[cursorIndex - 1]
            val childSlots = prev.childSlots()
            if (childSlots.isEmpty()) {
                cursorSlot.removeAtSafe(cursorIndex - 1)
                cursorIndex--
            } else {
                // 中身のあるスロットが残っていれば削除せず、最後のスロットの末尾へ入る
                if (childSlots.any { !it.isEmpty() }) {
                    // The caret enters the end of the last slot, so later presses delete that
                    // slot's contents one by one instead of losing them all at once.
                    cursorSlot = childSlots.last()
                    cursorIndex = cursorSlot.items.size
                } else {
                    // When every child slot is empty, the whole node goes away in one press.
                    cursorSlot.removeAtSafe(cursorIndex - 1)
                    cursorIndex--
                }
            }
        } else {
            // At the start of root there is nothing to delete.
            val owner = cursorSlot.owner ?: return
            val parentSlot = owner.parentSlot ?: return
            val ownerIdx = parentSlot.items.indexOf(owner)
            if (ownerIdx < 0) return
            
            val childSlots = owner.childSlots()
            val currentSlotIndex = childSlots.indexOf(cursorSlot)
            // In a later slot of a multi-slot node, backspace only moves the caret back into the
            // previous slot.
            if (currentSlotIndex > 0) {
                // 前の兄弟スロットの末尾へ移動
                cursorSlot = childSlots[currentSlotIndex - 1]
                cursorIndex = cursorSlot.items.size
            } else {
                // 最初のスロットの先頭にいる場合、owner を外して現在のスロットの中身を親スロットへ展開する
                val toPromote = cursorSlot.items.toList()
                // For example, a sqrt containing 25, with the caret at the start of its radicand,
                // becomes the plain items 2,5 in the parent, with the caret before 2. Only the
                // current (first) slot's items are kept; any other slots go with the owner.
                parentSlot.removeAtSafe(ownerIdx)
                for (i in toPromote.indices) {
                    parentSlot.insert(ownerIdx + i, toPromote[i])
                }
                cursorSlot = parentSlot
                cursorIndex = ownerIdx
            }
        }
    }

    /**
     * カーソルを左へ移動する。
     * 戻り値: 移動できた場合は true
     */
    fun moveLeft(): Boolean {
        // Stepping left over a structure node enters its last slot at the end instead of skipping
        // it. At the start of a slot, the caret goes to the previous sibling slot, or else to just
        // before the owner in the parent slot. It returns false at the start of root.
        if (cursorIndex > 0) {
            val prev = cursorSlot.items[cursorIndex - 1]
            val childSlots = prev.childSlots()
            if (childSlots.isNotEmpty()) {
                cursorSlot = childSlots.last()
                cursorIndex = cursorSlot.items.size
            } else {
                cursorIndex--
            }
            return true
        }

        val owner = cursorSlot.owner ?: return false
        val childSlots = owner.childSlots()
        val currentSlotIndex = childSlots.indexOf(cursorSlot)
        if (currentSlotIndex > 0) {
            cursorSlot = childSlots[currentSlotIndex - 1]
            cursorIndex = cursorSlot.items.size
            return true
        }

        val parentSlot = owner.parentSlot ?: return false
        val ownerIdx = parentSlot.items.indexOf(owner)
        if (ownerIdx >= 0) {
            cursorSlot = parentSlot
            cursorIndex = ownerIdx
            return true
        }
        return false
    }

    /**
     * Mirrors moveLeft: stepping right over a structure node enters its first slot at index 0. At
     * the end of a slot, the caret goes to the next sibling slot, or else to just after the owner.
     */
    fun moveRight(): Boolean {
        if (cursorIndex < cursorSlot.items.size) {
            val next = cursorSlot.items[cursorIndex]
            val childSlots = next.childSlots()
            if (childSlots.isNotEmpty()) {
                cursorSlot = childSlots.first()
                cursorIndex = 0
            } else {
                cursorIndex++
            }
            return true
        }

        val owner = cursorSlot.owner ?: return false
        val childSlots = owner.childSlots()
        val currentSlotIndex = childSlots.indexOf(cursorSlot)
        // The range excludes lastIndex and -1, so this branch runs only when a next sibling slot
        // exists; otherwise the caret leaves the node.
        if (currentSlotIndex in 0 until childSlots.lastIndex) {
            cursorSlot = childSlots[currentSlotIndex + 1]
            cursorIndex = 0
            return true
        }

        val parentSlot = owner.parentSlot ?: return false
        val ownerIdx = parentSlot.items.indexOf(owner)
        if (ownerIdx >= 0) {
            cursorSlot = parentSlot
            cursorIndex = ownerIdx + 1
            return true
        }
        return false
    }

    fun moveUp(): Boolean {
        // The vertical moves are defined only within certain nodes: for a fraction, denominator to
        // numerator; for an integral or sum, lower or expr to upper; for an nth root, radicand to
        // index; for log with a base, base to arg. Any other slot returns false.
        val owner = cursorSlot.owner ?: return false
        when (owner) {
            is MathNode.FracNode -> {
                if (cursorSlot == owner.den) {
                    cursorSlot = owner.num
                    // The column is kept but clamped: index 3 in a denominator with a 2-item
                    // numerator becomes 2.
                    cursorIndex = cursorIndex.coerceIn(0, owner.num.items.size)
                    return true
                }
            }
            is MathNode.IntegralNode -> {
                if (cursorSlot == owner.lower) {
                    cursorSlot = owner.upper
                    cursorIndex = owner.upper.items.size
                    return true
                } else if (cursorSlot == owner.expr) {
                    cursorSlot = owner.upper
                    cursorIndex = owner.upper.items.size
                    return true
                }
            }
            is MathNode.SumNode -> {
                if (cursorSlot == owner.lower) {
                    cursorSlot = owner.upper
                    cursorIndex = owner.upper.items.size
                    return true
                } else if (cursorSlot == owner.expr) {
                    cursorSlot = owner.upper
                    cursorIndex = owner.upper.items.size
                    return true
                }
            }
            is MathNode.NthRootNode -> {
                if (cursorSlot == owner.radicand) {
                    cursorSlot = owner.index
                    cursorIndex = owner.index.items.size
                    return true
                }
            }
            is MathNode.LogBaseNode -> {
                if (cursorSlot == owner.base) {
                    cursorSlot = owner.arg
                    cursorIndex = 0
                    return true
                }
            }
            else -> {}
        }
        return false
    }

    fun moveDown(): Boolean {
        // The reverse mapping of moveUp: for a fraction, numerator to denominator; for an integral
        // or sum, upper or expr to lower; for an nth root, index to radicand; for log with a base,
        // arg to base.
        val owner = cursorSlot.owner ?: return false
        when (owner) {
            is MathNode.FracNode -> {
                if (cursorSlot == owner.num) {
                    cursorSlot = owner.den
                    cursorIndex = cursorIndex.coerceIn(0, owner.den.items.size)
                    return true
                }
            }
            is MathNode.IntegralNode -> {
                if (cursorSlot == owner.upper) {
                    cursorSlot = owner.lower
                    cursorIndex = owner.lower.items.size
                    return true
                } else if (cursorSlot == owner.expr) {
                    cursorSlot = owner.lower
                    cursorIndex = owner.lower.items.size
                    return true
                }
            }
            is MathNode.SumNode -> {
                if (cursorSlot == owner.upper) {
                    cursorSlot = owner.lower
                    cursorIndex = owner.lower.items.size
                    return true
                } else if (cursorSlot == owner.expr) {
                    cursorSlot = owner.lower
                    cursorIndex = owner.lower.items.size
                    return true
                }
            }
            is MathNode.NthRootNode -> {
                if (cursorSlot == owner.index) {
                    cursorSlot = owner.radicand
                    cursorIndex = 0
                    return true
                }
            }
            is MathNode.LogBaseNode -> {
                if (cursorSlot == owner.arg) {
                    cursorSlot = owner.base
                    cursorIndex = owner.base.items.size
                    return true
                }
            }
            else -> {}
        }
        return false
    }

    /** カーソル左の連続英数字/小数点/pi/Ans、または直前の構造ノードをアトムとして切り出す */
    private fun pullAtomLeft(): List<MathNode> {
        // At the start of a slot there is no atom to take.
        if (cursorIndex == 0) return emptyList()
        val last = cursorSlot.items[cursorIndex - 1]
        if (last !is MathNode.SymNode) {
            // Any non-symbol node directly left of the caret (a fraction, root, paren and so on)
            // is taken whole as the atom. A power is taken together with the atom before it, its
            // base.
            cursorSlot.removeAtSafe(cursorIndex - 1)
            cursorIndex--
            return if (last is MathNode.PowNode) pullAtomLeft() + last else listOf(last)
        }
        val t = last.evalText

        if (isAtomChar(t)) {
            // The scan goes back while items are atom symbols; with items [2,+,1,2] and the caret
            // at 4, start ends at 2.
            var start = cursorIndex - 1
            while (start > 0 && isAtomChar((cursorSlot.items[start - 1] as? MathNode.SymNode)?.evalText ?: "")) {
                start--
            }
            val out = ArrayList<MathNode>(cursorIndex - start)
            for (i in start until cursorIndex) {
                // Removing at start each time works because each removal shifts the next item into
                // that position; in the example, "1" then "2" are taken and cursorIndex becomes 2.
                val n = cursorSlot.removeAtSafe(start)
                if (n != null) out.add(n)
            }
            cursorIndex = start
            return out
        }
        return emptyList()
    }

    private fun isAtomChar(s: String): Boolean {
        // The test is on eval text: "3", "." and "pi" count, but "+" and "-" (shown as "−") do
        // not, so operators end an atom.
        if (s.isEmpty()) return false
        for (c in s) {
            if (!c.isLetterOrDigit() && c != '.') {
                // pi / Ans はまとめて一つのアトムとして扱う
                if (s == "pi" || s == "Ans") return true
                return false
            }
        }
        return true
    }

    fun toEvalString(): String {
        // Only the outer whitespace is trimmed; the inner text is exactly what emitSeq produced.
        return emitSeq(root).trim()
    }

    private fun emitSeq(seq: MathNode.SeqNode): String {
        // Each node writes its function form recursively. Blank slots get defaults so that
        // half-typed input still yields complete text: an empty fraction gives ((1)/(1)), and an
        // empty nth-root index gives 3.
        val sb = StringBuilder()
        for (n in seq.items) {
            when (n) {
                is MathNode.SymNode -> sb.append(n.evalText)
                is MathNode.FracNode -> {
                    val a = emitSeq(n.num).ifBlank { "1" }
                    val b = emitSeq(n.den).ifBlank { "1" }
                    // The extra parentheses make the fraction a single operand; num 1+2 over den 3
                    // gives ((1+2)/(3)), the shape that parseIntoSlot turns back into a fraction.
                    sb.append("(($a)/($b))")
                }
                is MathNode.SqrtNode -> {
                    val re = emitSeq(n.radicand).ifBlank { "0" }
                    sb.append("sqrt($re)")
                }
                is MathNode.NthRootNode -> {
                    val idx = emitSeq(n.index).ifBlank { "3" }
                    val re = emitSeq(n.radicand).ifBlank { "0" }
                    sb.append("nroot($idx,$re)")
                }
                is MathNode.PowNode -> {
                    val ex = emitSeq(n.exp).ifBlank { "1" }
                    // Only ^(exp) is written; the base is the text already emitted before it, so
                    // [2, Pow[3]] gives 2^(3).
                    sb.append("^(").append(ex).append(")")
                }
                is MathNode.LogBaseNode -> {
                    val b = emitSeq(n.base).ifBlank { "10" }
                    val arg = emitSeq(n.arg).ifBlank { "1" }
                    // The argument order is base first, then value; an empty base defaults to 10.
                    sb.append("logb(").append(b).append(",").append(arg).append(")")
                }
                is MathNode.IntegralNode -> {
                    val expr = emitSeq(n.expr).ifBlank { "x" }
                    val low = emitSeq(n.lower).ifBlank { "0" }
                    val upp = emitSeq(n.upper).ifBlank { "1" }
                    // The order is integrand, lower bound, upper bound, matching the split order
                    // in parseIntoSlot.
                    sb.append("int(").append(expr).append(",").append(low).append(",").append(upp).append(")")
                }
                is MathNode.DerivNode -> {
                    val expr = emitSeq(n.expr).ifBlank { "x^2" }
                    val atV = emitSeq(n.atVal).ifBlank { "1" }
                    // The order is expression, then the point at which it is taken.
                    sb.append("deriv(").append(expr).append(",").append(atV).append(")")
                }
                is MathNode.SumNode -> {
                    val expr = emitSeq(n.expr).ifBlank { "x" }
                    val low = emitSeq(n.lower).ifBlank { "1" }
                    val upp = emitSeq(n.upper).ifBlank { "10" }
                    sb.append("sum(").append(expr).append(",").append(low).append(",").append(upp).append(")")
                }
                is MathNode.AbsNode -> {
                    val inner = emitSeq(n.inner).ifBlank { "0" }
                    sb.append("abs(").append(inner).append(")")
                }
                is MathNode.ParenNode -> {
                    // Parens and calls have no default, so an empty inner slot yields "()" or, for
                    // example, "sin()".
                    sb.append("(").append(emitSeq(n.inner)).append(")")
                }
                is MathNode.CallNode -> {
                    sb.append(n.evalFn).append("(").append(emitSeq(n.arg)).append(")")
                }
                is MathNode.SeqNode -> {
                    sb.append(emitSeq(n)) // nested seq
                }
            }
        }
        return sb.toString()
    }

    /**
     * 文字列を編集用のツリーとして取り込む。
     * 括弧・sqrt・乗除・累乗・関数呼び出しを順に解析してツリーへ展開する。
     */
    fun loadFromPlainString(raw: String) {
        // Only spaces are removed; the cursor ends at the end of root, ready to append.
        clear()
        val s = raw.replace(" ", "")
        parseIntoSlot(s, 0, s.length, root)
        cursorSlot = root
        cursorIndex = root.items.size
    }

    /** text[from..end) を解析してスロットへ追記 */
    private fun parseIntoSlot(text: String, from: Int, end: Int, dst: MathNode.SeqNode) {
        // The scan goes left to right, trying the prefixes in a fixed order; each branch appends
        // one or more nodes to dst and moves i past what it consumed. The keyword checks come
        // before the generic letter branch, so sqrt, abs and the rest become structure nodes
        // rather than CallNodes.
        var i = from
        while (i < end) {
            // sqrt / cbrt
            if (text.startsWith("sqrt(", i)) {
                // The index i+4 is the '(' of "sqrt("; the content runs from i+5 up to the match.
                // If there is no match, close equals end and i steps past end, ending the loop.
                val close = findClose(text, i + 4, end)
                val node = MathNode.SqrtNode()
                parseIntoSlot(text, i + 5, close, node.radicand)
                dst.insert(dst.items.size, node)
                i = close + 1
                continue
            }
            if (text.startsWith("cbrt(", i)) {
                val close = findClose(text, i + 4, end)
                val node = MathNode.NthRootNode()
                node.index.insert(0, MathNode.SymNode("3", "3"))
                parseIntoSlot(text, i + 5, close, node.radicand)
                dst.insert(dst.items.size, node)
                i = close + 1
                continue
            }
            // abs(...)
            if (text.startsWith("abs(", i)) {
                val close = findClose(text, i + 3, end)
                val node = MathNode.AbsNode()
                parseIntoSlot(text, i + 4, close, node.inner)
                dst.insert(dst.items.size, node)
                i = close + 1
                continue
            }
            // int(...)
            if (text.startsWith("int(", i)) {
                val close = findClose(text, i + 3, end)
                // The arguments are split at top-level commas, and each part is parsed as its own
                // string from 0. Missing parts leave slots empty, which emitSeq fills with
                // defaults.
                val parts = splitTopCommas(text, i + 4, close)
                val node = MathNode.IntegralNode()
                if (parts.isNotEmpty()) parseIntoSlot(parts[0], 0, parts[0].length, node.expr)
                if (parts.size >= 2) parseIntoSlot(parts[1], 0, parts[1].length, node.lower)
                if (parts.size >= 3) parseIntoSlot(parts[2], 0, parts[2].length, node.upper)
                dst.insert(dst.items.size, node)
                i = close + 1
                continue
            }
            // deriv(...)
            if (text.startsWith("deriv(", i)) {
                val close = findClose(text, i + 5, end)
                val parts = splitTopCommas(text, i + 6, close)
                val node = MathNode.DerivNode()
                if (parts.isNotEmpty()) parseIntoSlot(parts[0], 0, parts[0].length, node.expr)
                if (parts.size >= 2) parseIntoSlot(parts[1], 0, parts[1].length, node.atVal)
                dst.insert(dst.items.size, node)
                i = close + 1
                continue
            }
            // sum(...)
            if (text.startsWith("sum(", i)) {
                val close = findClose(text, i + 3, end)
                val parts = splitTopCommas(text, i + 4, close)
                val node = MathNode.SumNode()
                if (parts.isNotEmpty()) parseIntoSlot(parts[0], 0, parts[0].length, node.expr)
                if (parts.size >= 2) parseIntoSlot(parts[1], 0, parts[1].length, node.lower)
                if (parts.size >= 3) parseIntoSlot(parts[2], 0, parts[2].length, node.upper)
                dst.insert(dst.items.size, node)
                i = close + 1
                continue
            }
            // logb(base,val)
            if (text.startsWith("logb(", i)) {
                val close = findClose(text, i + 4, end)
                val parts = splitTopCommas(text, i + 5, close)
                val node = MathNode.LogBaseNode()
                if (parts.isNotEmpty()) parseIntoSlot(parts[0], 0, parts[0].length, node.base)
                if (parts.size >= 2) parseIntoSlot(parts[1], 0, parts[1].length, node.arg)
                dst.insert(dst.items.size, node)
                i = close + 1
                continue
            }
            // パレットノードは eval が関数/シンボル形式でも、画面上は UI と同じ見た目へ復元する。
            if (text.startsWith("pi", i)) {
                // π is shown while pi is kept as the eval text, so the atom logic still sees it as
                // one unit.
                dst.insert(dst.items.size, MathNode.SymNode("π", "pi"))
                i += 2
                continue
            }
            if (text.startsWith("Ans", i)) {
                dst.insert(dst.items.size, MathNode.SymNode("Ans", "Ans"))
                i += 3
                continue
            }
            // (...)
            if (text[i] == '(') {
                // The inner text excludes the outer pair, so "((1+2)/(3))" gives the inner text
                // "(1+2)/(3)".
                val close = findClose(text, i, end)
                val inner = text.substring(i + 1, close)
                // (A)/(B) シンプルパターンのみを Frac 化、他は括弧文字列を Paren として保持
                val slash = findTopSlash(inner)
                // A fraction is rebuilt only when both sides of a top-level slash are
                // parenthesized groups and the denominator's group ends the text, which is the
                // form emitSeq writes. In the example, slash is 5, the numerator becomes 1+2 and
                // the denominator 3; "(1+2)" has no slash and "(1)/(2)+(3)" has more after the
                // denominator, so both become a ParenNode.
                if (slash > 0 && inner.startsWith("(") && inner.endsWith(")") &&
                    inner.substring(slash + 1).startsWith("(") && findClose(inner, slash + 1, inner.length) == inner.lastIndex &&
                    inner.substring(0, slash).startsWith("(") && inner.substring(0, slash).endsWith(")")
                ) {
                    val node = MathNode.FracNode()
                    val numPart = stripOuterParens(inner.substring(0, slash))
                    val denPart = stripOuterParens(inner.substring(slash + 1))
                    parseIntoSlot(numPart, 0, numPart.length, node.num)
                    parseIntoSlot(denPart, 0, denPart.length, node.den)
                    dst.insert(dst.items.size, node)
                } else {
                    val pn = MathNode.ParenNode()
                    parseIntoSlot(text, i + 1, close, pn.inner)
                    dst.insert(dst.items.size, pn)
                }
                i = close + 1
                continue
            }
            // 分数線 / かけ算・割り算の記号を普通のテキスト演算子と区別するため、加算・減算・乗算・除算の順で結合度を考慮すべきだが、
            // 近似実装として /, ^ を左結合で処理する
            if (text[i] == '/' && dst.isNotEmpty()) {
                // A bare slash takes the atom built just before it as the numerator, as the
                // fraction key does: "12/3" yields [fraction 12 over 3]. A slash at the start of a
                // slot skips this branch and becomes a plain symbol.
                val node = MathNode.FracNode()
                cursorSlot = dst
                cursorIndex = dst.items.size
                for (n in pullAtomLeft()) node.num.insert(node.num.items.size, n)
                val (denomAtom, nextIdx) = readAtom(text, i + 1, end)
                // The parentheses around a group are dropped, so "/(4+5)" puts 4+5 straight into
                // the denominator.
                parseIntoSlot(stripOuterParens(denomAtom), 0, stripOuterParens(denomAtom).length, node.den)
                dst.insert(dst.items.size, node)
                i = nextIdx
                continue
            }
            if (text[i] == '^') {
                // The base is left in dst as the preceding node, matching the "^(exp)" form that
                // emitSeq writes; "2^(3)" gives [2, Pow[3]].
                val node = MathNode.PowNode()
                val (expAtom, nextIdx) = readAtom(text, i + 1, end)
                parseIntoSlot(stripOuterParens(expAtom), 0, stripOuterParens(expAtom).length, node.exp)
                dst.insert(dst.items.size, node)
                i = nextIdx
                continue
            }
            // 英字アトム or 演算子
            if (text[i].isLetter()) {
                // A letter run followed by '(' becomes a CallNode; otherwise each letter becomes
                // its own symbol, so "xy" becomes x and y.
                var j = i
                while (j < end && text[j].isLetter()) j++
                val word = text.substring(i, j)
                // 関数呼び出し?
                if (j < end && text[j] == '(') {
                    val close = findClose(text, j, end)
                    // The three inverse trig names get the same labels as the keypad, while the
                    // eval name stays as parsed.
                    val display = when (word) {
                        "atan" -> "tan⁻¹"
                        "asin" -> "sin⁻¹"
                        "acos" -> "cos⁻¹"
                        else -> word
                    }
                    val call = MathNode.CallNode(display, word)
                    parseIntoSlot(text, j + 1, close, call.arg)
                    dst.insert(dst.items.size, call)
                    i = close + 1
                } else {
                    // 単文字(x,y,k等)
                    for (c in word) {
                        dst.insert(dst.items.size, MathNode.SymNode(c.toString(), c.toString()))
                    }
                    i = j
                }
                continue
            }
            // それ以外の演算子/数字
            val evalTxt = text[i].toString()
            val disp = when (text[i]) {
                '*' -> "×"
                '-' -> "−"
                else -> evalTxt
            }
            dst.insert(dst.items.size, MathNode.SymNode(disp, evalTxt))
            i++
        }
    }

    /** ^ や / の後ろのアトム（括弧式 or 数字/文字列）を切り出す */
    private fun readAtom(text: String, start: Int, end: Int): Pair<String, Int> {
        // Returns the atom text and the index just past it. With "^-2.5+1", the atom after ^ is
        // "-2.5" and the scan stops at '+'; "sin(x)" is taken whole, call parentheses included.
        if (start >= end) return "" to end
        if (text[start] == '(') {
            val close = findClose(text, start, end)
            // The minOf keeps the slice within end when the group is never closed and findClose
            // returns end.
            return text.substring(start, minOf(close + 1, end)) to minOf(close + 1, end)
        }
        var j = start
        // 単一の - 符号など
        if (text[j] == '-') j++
        // pi や sin などの英字連続 or 数字連続
        while (j < end && (text[j].isLetterOrDigit() || text[j] == '.')) j++
        // 関数呼び出し形式が後続いている場合、括弧までを1アトムに
        if (j < end && text[j] == '(') {
            val close = findClose(text, j, end)
            j = minOf(close + 1, end)
        }
        return text.substring(start, j) to j
    }

    /** text[openAt] が '(' の位置を起点に、対応する ')' の index を返す */
    private fun findClose(text: String, openAt: Int, end: Int): Int {
        // Depth counting starts at the '(' at openAt, so "(a(b))" from 0 returns 5. Unbalanced
        // input returns end.
        var depth = 0
        var k = openAt
        while (k < end) {
            when (text[k]) {
                '(' -> depth++
                ')' -> {
                    depth--
                    if (depth == 0) return k
                }
            }
            k++
        }
        return end
    }

    /** s の深さ0にある '/' の位置（なければ -1） */
    private fun findTopSlash(s: String): Int {
        // A + or - at depth 0 before any slash gives -1, so only a quotient that is the first
        // top-level operation counts. A leading minus also gives -1.
        var depth = 0
        for (idx in s.indices) {
            when (s[idx]) {
                '(' -> depth++
                ')' -> depth--
                '/' -> if (depth == 0) return idx
                '+', '-' -> if (depth == 0) return -1
            }
        }
        return -1
    }

    private fun stripOuterParens(s: String): String {
        // The parentheses are stripped only when the first '(' closes at the last character;
        // "(a)+(b)" stays as it is because its first group closes at index 2.
        if (s.length >= 2 && s.first() == '(' && findClose(s, 0, s.length) == s.lastIndex) {
            return s.substring(1, s.lastIndex)
        }
        return s
    }

    /** s[from..end) の深さ0のカンマで分割する */
    private fun splitTopCommas(s: String, from: Int, end: Int): List<String> {
        // There is always at least one part: "a,(b,c)" gives ["a","(b,c)"], and an empty range
        // gives [""], which parses to nothing.
        val parts = mutableListOf<String>()
        var depth = 0
        var start = from
        for (idx in from until end) {
            when (s[idx]) {
                '(' -> depth++
                ')' -> depth--
                ',' -> if (depth == 0) {
                    parts.add(s.substring(start, idx))
                    start = idx + 1
                }
            }
        }
        if (start <= end) parts.add(s.substring(start, end))
        return parts
    }
}
