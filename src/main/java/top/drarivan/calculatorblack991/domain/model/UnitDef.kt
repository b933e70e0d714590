/*
 * Defines a unit by its labels and two functions converting to and from a shared base value.
 */
package top.drarivan.calculatorblack991.domain.model

data class UnitDef(
  val symbol: String,
  val labelEs: String,
  val labelEn: String,
  val toBase: (Double) -> Double,
  val fromBase: (Double) -> Double,
)
