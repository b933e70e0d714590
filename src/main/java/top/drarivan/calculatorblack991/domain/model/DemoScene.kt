/*
 * Maps case-insensitive keys to demo scenes, falling back to CALC.
 */
package top.drarivan.calculatorblack991.domain.model

enum class DemoScene(val key: String) {
    CALC("calc"), GRAPH("graph"), MATRIX("matrix"), THEMES("themes"), SETTINGS("settings");
    companion object {
        /**
         * "GRAPH" matches GRAPH; null or unknown keys such as "graph2" give CALC.
         */
        fun fromKey(key: String?): DemoScene =
            entries.firstOrNull { it.key.equals(key, ignoreCase = true) } ?: CALC
    }
}
