package top.drarivan.calculatorblack991.data.engine

import top.drarivan.calculatorblack991.domain.model.ComplexVal

/** Resultado de una evaluación. */
data class EvalOutput(
    val complex: ComplexVal? = null,
    val formattedDecimal: String = "",
    val formattedExact: String? = null,
    val formattedFactors: String? = null,
    val error: String? = null,
)
