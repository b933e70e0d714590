package top.drarivan.calculatorblack991.data.engine

/** Un elemento de la tabla periódica. */
data class ChemicalElement(
    val number: Int,
    val symbol: String,
    val nameEs: String,
    val nameEn: String,
    val mass: Double,
    val groupType: String,
)
