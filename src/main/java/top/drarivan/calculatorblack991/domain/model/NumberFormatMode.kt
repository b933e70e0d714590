/*
 * Lists number display modes with the badge text each shows.
 */
package top.drarivan.calculatorblack991.domain.model

// ─── Enums ────────────────────────────────────────────────────────────────────

enum class NumberFormatMode(val badge: String) {
    /**
     * FIX and SCI badges carry a digit count; NORM and ENG do not.
     */
    NORM("NORM"), FIX("FIX-4"), SCI("SCI-6"), ENG("ENG")
}
