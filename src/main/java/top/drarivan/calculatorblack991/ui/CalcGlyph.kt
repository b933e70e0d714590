/*
 * Names the icons the UI can draw; the constants hold no data and serve only as keys, and the
 * comments mark those whose purpose the name leaves unclear.
 */
package top.drarivan.calculatorblack991.ui

enum class CalcGlyph {
    MENU, BACK, CLOSE, HISTORY, GRAPH, THEMES, SETTINGS, MATRIX, CHEM, CAS, UNIT, UPDATE, SUPPORT,
    /** Копіювати */
    COPY,
    SIGMA,
    /** ± change sign */
    PLUS_MINUS,
    /** Увімкнути / вимкнути звук */
    SOUND_ON,
    /**
     * Paired with SOUND_ON so that one or the other can be shown, depending on whether sound is
     * enabled.
     */
    SOUND_OFF,
    FEEDBACK,
    SHARE,
    STAR,
    STAR_FILLED,
    VARIABLES,
    HELP,
    PHYSICS,
    CODE,
    MORE_VERT,
    CHECK,
    /** Кість */
    DICE,
    CHEVRON_LEFT,
    CHEVRON_RIGHT,
    SUBSTANCE,
    /** Пошук */
    SEARCH,
    /** Інвертувати */
    INVERT,
    /** Стрілка вниз */
    CHEVRON_DOWN,
    /** Поміняти місцями */
    SWAP,
    GALLERY,
    HUB_MATH,
    HUB_CHEM,
    /** Редагувати */
    EDIT,
}
