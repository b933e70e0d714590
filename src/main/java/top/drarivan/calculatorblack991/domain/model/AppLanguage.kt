/*
 * Lists the app's language choices, each tied to a stored code string.
 */
package top.drarivan.calculatorblack991.domain.model

enum class AppLanguage(val code: String) {
    SYSTEM("system"),
    ES("es"),
    EN("en"),
    ;

    companion object {
        /**
         * Matching ignores case, so "EN" gives EN. Null or unknown codes give SYSTEM.
         */
        fun fromCode(code: String?): AppLanguage =
            entries.find { it.code.equals(code, ignoreCase = true) } ?: SYSTEM
    }
}
