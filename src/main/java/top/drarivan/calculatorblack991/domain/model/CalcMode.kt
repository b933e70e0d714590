/*
 * Lists the calculator's modes, each carrying a lowercase string key such as "base_n" for BASE_N.
 */
package top.drarivan.calculatorblack991.domain.model

enum class CalcMode(
    val key: String,
) {
    COMP("comp"),
    CMPLX("cmplx"),
    MATRIX("matrix"),
    VECTOR("vector"),
    STAT("stat"),
    BASE_N("base_n"),
    EQN("eqn"),
    GRAPH("graph"),
    TABLE("table"),
    CAS("cas"),
    UNITS("units"),
    CONSTANTS("constants"),
    CHEM("chem"),
}
