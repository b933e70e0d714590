package top.drarivan.calculatorblack991.data.engine

/**
 * Programa de la Máquina Virtual de Expresiones compilado: códigos de operación y constantes.
 */
data class CompiledVm(
    val opcodes: IntArray,
    val consts: DoubleArray,
)
