package top.drarivan.calculatorblack991.domain.model

// ─── Physics constants ────────────────────────────────────────────────────────

data class PhysConstant(
  val symbol: String,
  val nameEs: String,
  val nameEn: String,
  val value: Double,
  val unit: String,
)
