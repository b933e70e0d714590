package top.drarivan.calculatorblack991.domain.model

// ─── Unit Converter ───────────────────────────────────────────────────────────

data class UnitCategory(
  val id: String,
  val nameEs: String,
  val nameEn: String,
  val units: List<UnitDef>,
)
