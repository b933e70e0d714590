/*
 * Models the editor's expression tree: a SeqNode holds an ordered list of nodes, and each
 * structured node owns one SeqNode per editable field, created with itself as owner.
 * SeqNode.insert and removeAtSafe keep each child's parentSlot in step, so code can climb from a
 * node to its slot and from that slot's owner to the enclosing node, and descend again through
 * childSlots. childSlots fixes the order in which fields are visited, which for integrals and sums
 * puts the limits before the body.
 */
package top.drarivan.calculatorblack991.domain.model

/**
 * Árbol sintáctico (AST) del editor de expresiones matemáticas.
 *
 * La expresión se almacena como un árbol. Cada campo editable (num/den de
 * fracción, radicando de raíz, exponente, límites/cuerpo de ∫/Σ/d/dx, etc.)
 * es un borde independiente y ordenado.
 */
sealed class MathNode {
    /** Borde padre (null = raíz). */
    var parentSlot: SeqNode? = null

    /** Token/átomo: número, variable o constante. */
    class SymNode(val display: String, val evalText: String = display) : MathNode()

    /** Paréntesis: (expr). */
    class ParenNode : MathNode() {
        /**
         * Passing this ties the slot's owner to this node at construction.
         */
        val inner = SeqNode(this)
    }

    /** Valor absoluto |expr|. */
    class AbsNode : MathNode() {
        val inner = SeqNode(this)
    }

    /** Fracción: numerador (arriba) / denominador (abajo). */
    class FracNode : MathNode() {
        val num = SeqNode(this)
        val den = SeqNode(this)
    }

    /** Potencia: ^(exp). */
    class PowNode : MathNode() {
        val exp = SeqNode(this)
    }

    /** Raíz cuadrada: √(radicando). */
    class SqrtNode : MathNode() {
        val radicand = SeqNode(this)
    }

    /** Raíz n-ésima: ⁿ√. */
    class NthRootNode : MathNode() {
        val index = SeqNode(this)
        val radicand = SeqNode(this)
    }

    /** Logaritmo con base. */
    class LogBaseNode : MathNode() {
        val base = SeqNode(this)
        val arg = SeqNode(this)
    }

    /** Integral definida: ∫(cuerpo) dx desde lower hasta upper. */
    class IntegralNode : MathNode() {
        /**
         * childSlots returns lower and upper before this body slot.
         */
        val expr = SeqNode(this)
        val lower = SeqNode(this)
        val upper = SeqNode(this)
    }

    /** Derivada d/dx(cuerpo), evaluada en atVal. */
    class DerivNode : MathNode() {
        /**
         * childSlots visits this body before atVal.
         */
        val expr = SeqNode(this)
        val atVal = SeqNode(this)
    }

    /** Sumatoria Σ(cuerpo) desde lower hasta upper. */
    class SumNode : MathNode() {
        val expr = SeqNode(this)
        val lower = SeqNode(this)
        val upper = SeqNode(this)
    }

    /** Función genérica de un argumento. */
    class CallNode(val displayFn: String, val evalFn: String) : MathNode() {
        val arg = SeqNode(this)
    }

    /** Borde: secuencia ordenada de hijos. */
    class SeqNode(var owner: MathNode? = null) : MathNode() {
        val items = ArrayList<MathNode>()
        /**
         * Clamps the index: on three items, insert(9, x) appends at 3 and insert(-1, x) puts x
         * first.
         */
        fun insert(idx: Int, node: MathNode) {
            node.parentSlot = this
            items.add(idx.coerceIn(0, items.size), node)
        }
        /**
         * Out-of-range indexes return null and change nothing; a removed node's parentSlot is
         * cleared.
         */
        fun removeAtSafe(idx: Int): MathNode? =
            if (idx in items.indices) items.removeAt(idx).also { it.parentSlot = null } else null
        fun isEmpty() = items.isEmpty()
        fun isNotEmpty() = items.isNotEmpty()
    }

    /** Hijos editables de este nodo. */
    fun childSlots(): List<SeqNode> = when (this) {
        is FracNode -> listOf(num, den)
        is SqrtNode -> listOf(radicand)
        is NthRootNode -> listOf(index, radicand)
        is PowNode -> listOf(exp)
        is LogBaseNode -> listOf(base, arg)
        is IntegralNode -> listOf(lower, upper, expr)
        is DerivNode -> listOf(expr, atVal)
        is SumNode -> listOf(lower, upper, expr)
        is AbsNode -> listOf(inner)
        is ParenNode -> listOf(inner)
        is CallNode -> listOf(arg)
        else -> emptyList()
    }
}
