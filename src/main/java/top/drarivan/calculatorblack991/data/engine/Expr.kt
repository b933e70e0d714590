/*
 * Sealed syntax-tree nodes: Num, Var and ImagUnit are leaves, while Binary, Unary and Call hold
 * operator or function names as strings over child expressions.
 */
package top.drarivan.calculatorblack991.data.engine

/**
 * 式の抽象構文木（AST）。
 */
sealed interface Expr {
    data class Num(val value: Double) : Expr
    data class Var(val name: String) : Expr
    /** 虚数単位 i */
    data object ImagUnit : Expr
    data class Binary(val op: String, val left: Expr, val right: Expr) : Expr
    data class Unary(val op: String, val child: Expr) : Expr
    data class Call(val name: String, val args: List<Expr>) : Expr
}
