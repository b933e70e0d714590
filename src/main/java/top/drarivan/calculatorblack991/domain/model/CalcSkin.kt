/*
 * Defines a fixed catalogue of twenty calculator skins, each an enum constant carrying a lookup
 * id, two display titles, three style flags (isLight, is3DHardware, isWireframe) and a full set of
 * color integers. The colors cover the body, display, status line, toolbar, six key families and
 * the direction pad. Every entry passes every constructor argument by name, so nothing has a
 * default and argument order within an entry does not matter. A few computed properties reduce
 * each key family to one background color, and only the shift and alpha getters switch to the
 * legend color when isWireframe is set. The companion lookup turns a stored id string back into a
 * constant and falls back to BLACK_991_CARBON, so callers always receive a non-null skin.
 */
package top.drarivan.calculatorblack991.domain.model

/**
 * Each color parameter is a plain Int holding the bits of a 32-bit hex literal. Entries write them
 * as 0xFF______ literals followed by toInt() because such a literal exceeds Int.MAX_VALUE, so
 * Kotlin types it as Long. toInt() keeps the low 32 bits: 0xFF000000 is 4278190080 as a Long and
 * becomes -16777216. A new constructor parameter without a default forces an edit to all twenty
 * entries. id must stay unique, because fromId returns the first match. titleEs and titleEn carry
 * the same string in every entry.
 */
enum class CalcSkin(
    val id: String,
    val titleEs: String,
    val titleEn: String,
    val isLight: Boolean,
    val is3DHardware: Boolean,
    val isWireframe: Boolean,

    // --- Body & LCD ---
    val bodyBg: Int,
    val patternColor: Int,
    val lcdBg: Int,
    val lcdBorder: Int,
    val lcdInk: Int,
    val lcdSubtle: Int,
    val statusText: Int,
    val statusDim: Int,
    val toolbarBg: Int,
    val toolbarBorder: Int,
    val toolbarIcon: Int,

    // --- Palette ---
    val shiftKeyTop: Int,
    val shiftKeyBot: Int,
    val shiftKeyPressed: Int,
    val shiftKeyInk: Int,
    val shiftLegend: Int,

    val alphaKeyTop: Int,
    val alphaKeyBot: Int,
    val alphaKeyPressed: Int,
    val alphaKeyInk: Int,
    val alphaLegend: Int,

    val fnKeyTop: Int,
    val fnKeyBot: Int,
    val fnKeyPressed: Int,
    val fnKeyInk: Int,

    val numKeyTop: Int,
    val numKeyBot: Int,
    val numKeyPressed: Int,
    val numKeyInk: Int,

    val opKeyTop: Int,
    val opKeyBot: Int,
    val opKeyPressed: Int,

    val delAcTop: Int,
    val delAcBot: Int,
    val delAcPressed: Int,
    val delAcInk: Int,

    val dpadOuter: Int,
    val dpadWell: Int,
    val dpadTopFace: Int,
    val dpadMidFace: Int,
    val dpadBotFace: Int,
    val dpadArrow: Int,

    val keyShadow: Int,
    val cursorColor: Int,

    val hasCarbonWeave: Boolean,
) {
    /**
     * Default skin: fromId returns it for null, unknown or differently cased ids, so removing or
     * renaming this constant breaks the fallback. Its id "black_991" differs from the constant
     * name, and lookup compares only the id string, so the name can change without touching stored
     * ids. It is one of three entries with hasCarbonWeave true. Each key family lists Top, Bot and
     * Pressed in that order; with is3DHardware true, Top and Bot differ, e.g. numKeyTop 0xFF535453
     * against numKeyBot 0xFF404342. The opKey* values repeat numKey* exactly.
     */
    BLACK_991_CARBON(
        id = "black_991", titleEs = "Calc350ex", titleEn = "Calc350ex",
        isLight = false, is3DHardware = true, isWireframe = false,
        bodyBg = 0xFF1A1D1A.toInt(),
        patternColor = 0xFF1F221F.toInt(),
        lcdBg = 0xFFCFE4D9.toInt(),
        lcdBorder = 0xFF0C0D0C.toInt(),
        lcdInk = 0xFF000000.toInt(),
        lcdSubtle = 0xFF3A4E44.toInt(),
        statusText = 0xFFDDDFE0.toInt(),
        statusDim = 0xFF474B47.toInt(),
        toolbarBg = 0xFF1A1D1A.toInt(),
        toolbarBorder = 0xFF2C302C.toInt(),
        toolbarIcon = 0xFFECEFED.toInt(),
        shiftKeyTop = 0xFFE8BF68.toInt(),
        shiftKeyBot = 0xFFC5A350.toInt(),
        shiftKeyPressed = 0xFF8A733E.toInt(),
        shiftKeyInk = 0xFF1A1404.toInt(),
        shiftLegend = 0xFFF3CC72.toInt(),
        alphaKeyTop = 0xFFE38CAA.toInt(),
        alphaKeyBot = 0xFFC0748E.toInt(),
        alphaKeyPressed = 0xFF865066.toInt(),
        alphaKeyInk = 0xFF220A12.toInt(),
        alphaLegend = 0xFFF28FB2.toInt(),
        fnKeyTop = 0xFF383938.toInt(),
        fnKeyBot = 0xFF2A2C2B.toInt(),
        fnKeyPressed = 0xFF1B1E1E.toInt(),
        fnKeyInk = 0xFFF4F6F4.toInt(),
        numKeyTop = 0xFF535453.toInt(),
        numKeyBot = 0xFF404342.toInt(),
        numKeyPressed = 0xFF2F302F.toInt(),
        numKeyInk = 0xFFFFFFFF.toInt(),
        opKeyTop = 0xFF535453.toInt(),
        opKeyBot = 0xFF404342.toInt(),
        opKeyPressed = 0xFF2F302F.toInt(),
        delAcTop = 0xFFF1BD55.toInt(),
        delAcBot = 0xFFC5963B.toInt(),
        delAcPressed = 0xFF907031.toInt(),
        delAcInk = 0xFF231802.toInt(),
        dpadOuter = 0xFF0B0908.toInt(),
        dpadWell = 0xFF131717.toInt(),
        dpadTopFace = 0xFF4E4F4C.toInt(),
        dpadMidFace = 0xFF4C494A.toInt(),
        dpadBotFace = 0xFF434446.toInt(),
        dpadArrow = 0xFFDFE2DF.toInt(),
        keyShadow = 0xFF0B0908.toInt(),
        cursorColor = 0xFF9A8238.toInt(),
        hasCarbonWeave = true,
    ),
    /**
     * Lists isWireframe before is3DHardware, unlike the entry above; since every argument is
     * named, this does not change which parameter receives which value. Several values are
     * repeated literals rather than references. lcdBorder, numKeyPressed, opKeyPressed, dpadOuter
     * and keyShadow are all 0xFF0F0C0D, and cursorColor equals delAcBot, so a palette change must
     * edit each occurrence separately. Op keys again copy the number-key triple.
     */
    CALC_350_ES(
        id = "calc350es", titleEs = "Calc350es", titleEn = "Calc350es",
        isLight = false, isWireframe = false, is3DHardware = true,
        bodyBg = 0xFF202428.toInt(),
        patternColor = 0xFF262B30.toInt(),
        lcdBg = 0xFFD4E4E3.toInt(),
        lcdBorder = 0xFF0F0C0D.toInt(), lcdInk = 0xFF010202.toInt(),
        lcdSubtle = 0xFF38504E.toInt(), statusText = 0xFFE2E2E0.toInt(),
        statusDim = 0xFF565A5E.toInt(), toolbarBg = 0xFF202428.toInt(),
        toolbarBorder = 0xFF32383E.toInt(), toolbarIcon = 0xFFE2E2E0.toInt(),

        shiftKeyTop = 0xFFE8BF68.toInt(), shiftKeyBot = 0xFFC59B42.toInt(),
        shiftKeyPressed = 0xFF8F6C24.toInt(), shiftKeyInk = 0xFF010202.toInt(),
        shiftLegend = 0xFFF3CC72.toInt(), alphaKeyTop = 0xFFD65E6E.toInt(),
        alphaKeyBot = 0xFFB04352.toInt(), alphaKeyPressed = 0xFF822A36.toInt(),
        alphaKeyInk = 0xFFFFFEFF.toInt(), alphaLegend = 0xFFEC7A8A.toInt(),
        fnKeyTop = 0xFF363336.toInt(), fnKeyBot = 0xFF262326.toInt(),
        fnKeyPressed = 0xFF181518.toInt(), fnKeyInk = 0xFFF6F9F6.toInt(),
        numKeyTop = 0xFF2A2B2C.toInt(), numKeyBot = 0xFF18191A.toInt(),
        numKeyPressed = 0xFF0F0C0D.toInt(), numKeyInk = 0xFFE2E2E0.toInt(),
        opKeyTop = 0xFF2A2B2C.toInt(), opKeyBot = 0xFF18191A.toInt(),
        opKeyPressed = 0xFF0F0C0D.toInt(), delAcTop = 0xFFB96E3C.toInt(),
        delAcBot = 0xFF8F532C.toInt(), delAcPressed = 0xFF6B3A1A.toInt(),
        delAcInk = 0xFFFFFFFF.toInt(), dpadOuter = 0xFF0F0C0D.toInt(),
        dpadWell = 0xFF1B1C1E.toInt(), dpadTopFace = 0xFF4A4E54.toInt(),
        dpadMidFace = 0xFF3E4248.toInt(), dpadBotFace = 0xFF32363C.toInt(),
        dpadArrow = 0xFFE2E2E0.toInt(), keyShadow = 0xFF0F0C0D.toInt(),
        cursorColor = 0xFF8F532C.toInt(),
        hasCarbonWeave = false,
    ),
    /**
     * Here opKey* copies fnKey* (0xFF3C352F, 0xFF2C2722, 0xFF1D1916) rather than numKey*, so op
     * keys share the function-key colors while number keys get their own triple. lcdInk,
     * alphaLegend and cursorColor are the same literal 0xFFF97A6A. statusText, toolbarIcon,
     * alphaKeyInk, fnKeyInk, numKeyInk and dpadArrow share 0xFFE2DED5. keyShadow repeats dpadOuter
     * 0xFF0E090A.
     */
    RETRO(
        id = "retro", titleEs = "Retro", titleEn = "Retro",
        isLight = false, isWireframe = false, is3DHardware = true,
        bodyBg = 0xFF251E1B.toInt(),
        patternColor = 0xFF2E2521.toInt(),
        lcdBg = 0xFF360904.toInt(),
        lcdBorder = 0xFF1C1719.toInt(), lcdInk = 0xFFF97A6A.toInt(),
        lcdSubtle = 0xFFC75A4E.toInt(), statusText = 0xFFE2DED5.toInt(),
        statusDim = 0xFF6B5D55.toInt(), toolbarBg = 0xFF251E1B.toInt(),
        toolbarBorder = 0xFF423630.toInt(), toolbarIcon = 0xFFE2DED5.toInt(),

        shiftKeyTop = 0xFFD9AE52.toInt(), shiftKeyBot = 0xFFB28734.toInt(),
        shiftKeyPressed = 0xFF886420.toInt(), shiftKeyInk = 0xFF010202.toInt(),
        shiftLegend = 0xFFE5BE6A.toInt(), alphaKeyTop = 0xFF8C463B.toInt(),
        alphaKeyBot = 0xFF6B3229.toInt(), alphaKeyPressed = 0xFF4E221A.toInt(),
        alphaKeyInk = 0xFFE2DED5.toInt(), alphaLegend = 0xFFF97A6A.toInt(),
        fnKeyTop = 0xFF3C352F.toInt(), fnKeyBot = 0xFF2C2722.toInt(),
        fnKeyPressed = 0xFF1D1916.toInt(), fnKeyInk = 0xFFE2DED5.toInt(),
        numKeyTop = 0xFF4E352A.toInt(), numKeyBot = 0xFF412B22.toInt(),
        numKeyPressed = 0xFF2C1D16.toInt(), numKeyInk = 0xFFE2DED5.toInt(),
        opKeyTop = 0xFF3C352F.toInt(), opKeyBot = 0xFF2C2722.toInt(),
        opKeyPressed = 0xFF1D1916.toInt(), delAcTop = 0xFFAFA698.toInt(),
        delAcBot = 0xFFA09989.toInt(), delAcPressed = 0xFF7D7668.toInt(),
        delAcInk = 0xFF1A1412.toInt(), dpadOuter = 0xFF0E090A.toInt(),
        dpadWell = 0xFF1B1513.toInt(), dpadTopFace = 0xFF564840.toInt(),
        dpadMidFace = 0xFF473B34.toInt(), dpadBotFace = 0xFF392F29.toInt(),
        dpadArrow = 0xFFE2DED5.toInt(), keyShadow = 0xFF0E090A.toInt(),
        cursorColor = 0xFFF97A6A.toInt(),
        hasCarbonWeave = false,
    ),
    /**
     * Shares many literals with BLACK_991_CARBON: every body, display and status value from bodyBg
     * through toolbarBorder, plus shiftKeyPressed, alphaKeyPressed, fnKeyBot, fnKeyPressed,
     * dpadOuter, dpadWell and keyShadow, along with hasCarbonWeave true. It differs in
     * toolbarIcon, the shift and alpha tops, bottoms and inks, fnKeyTop, the number, op and DEL/AC
     * keys, and the dpad faces. isLight is false, so code branching on that flag groups it with
     * the non-light entries. cursorColor repeats delAcTop 0xFF2C5FC8.
     */
    WHITE_580_CLASSWIZ(
        id = "white_580", titleEs = "Calc580", titleEn = "Calc580",
        isLight = false, isWireframe = false, is3DHardware = true,
        bodyBg = 0xFF1A1D1A.toInt(),
        patternColor = 0xFF1F221F.toInt(),
        lcdBg = 0xFFCFE4D9.toInt(),
        lcdBorder = 0xFF0C0D0C.toInt(), lcdInk = 0xFF000000.toInt(),
        lcdSubtle = 0xFF3A4E44.toInt(), statusText = 0xFFDDDFE0.toInt(),
        statusDim = 0xFF474B47.toInt(), toolbarBg = 0xFF1A1D1A.toInt(),
        toolbarBorder = 0xFF2C302C.toInt(), toolbarIcon = 0xFFD9DDDE.toInt(),

        shiftKeyTop = 0xFFE7BE6A.toInt(), shiftKeyBot = 0xFFC3A557.toInt(),
        shiftKeyPressed = 0xFF8A733E.toInt(), shiftKeyInk = 0xFF231B05.toInt(),
        shiftLegend = 0xFFEDC572.toInt(), alphaKeyTop = 0xFFE18CAB.toInt(),
        alphaKeyBot = 0xFFBF758E.toInt(), alphaKeyPressed = 0xFF865066.toInt(),
        alphaKeyInk = 0xFF2B1017.toInt(), alphaLegend = 0xFFED8CAE.toInt(),
        fnKeyTop = 0xFF363736.toInt(), fnKeyBot = 0xFF2A2C2B.toInt(),
        fnKeyPressed = 0xFF1B1E1E.toInt(), fnKeyInk = 0xFFDDDFE0.toInt(),
        numKeyTop = 0xFFFDFCFF.toInt(), numKeyBot = 0xFFD8DADD.toInt(),
        numKeyPressed = 0xFFAAAAAD.toInt(), numKeyInk = 0xFF1B1C1C.toInt(),
        opKeyTop = 0xFFFDFCFF.toInt(), opKeyBot = 0xFFD8DADD.toInt(),
        opKeyPressed = 0xFFAAAAAD.toInt(), delAcTop = 0xFF2C5FC8.toInt(),
        delAcBot = 0xFF1F50A6.toInt(), delAcPressed = 0xFF16387A.toInt(),
        delAcInk = 0xFFDDDFE0.toInt(), dpadOuter = 0xFF0B0908.toInt(),
        dpadWell = 0xFF131717.toInt(), dpadTopFace = 0xFF6A6E72.toInt(),
        dpadMidFace = 0xFF5D6064.toInt(), dpadBotFace = 0xFF47494D.toInt(),
        dpadArrow = 0xFFECEFF1.toInt(), keyShadow = 0xFF0B0908.toInt(),
        cursorColor = 0xFF2C5FC8.toInt(),
        hasCarbonWeave = true,
    ),
    /**
     * First entry with isLight true. alphaKey* and delAc* use the identical Top/Bot/Pressed triple
     * (0xFFD44961, 0xFFA63448, 0xFF822436). cursorColor repeats that top value, and alphaLegend
     * repeats the bottom value. Op keys get a triple of their own here, distinct from both number
     * and function keys. shiftKeyInk, alphaKeyInk and delAcInk all share 0xFFFFFEFF.
     */
    COLORFUL(
        id = "colorful", titleEs = "Colorful", titleEn = "Colorful",
        isLight = true, isWireframe = false, is3DHardware = true,
        bodyBg = 0xFFE2DEE0.toInt(),
        patternColor = 0xFFD5D1D3.toInt(),
        lcdBg = 0xFFF8F3F3.toInt(),
        lcdBorder = 0xFF626265.toInt(), lcdInk = 0xFF111111.toInt(),
        lcdSubtle = 0xFF5A585A.toInt(), statusText = 0xFF303032.toInt(),
        statusDim = 0xFF9C989A.toInt(), toolbarBg = 0xFFE2DEE0.toInt(),
        toolbarBorder = 0xFFC4BEBF.toInt(), toolbarIcon = 0xFF414142.toInt(),

        shiftKeyTop = 0xFFF4A836.toInt(), shiftKeyBot = 0xFFD98E1F.toInt(),
        shiftKeyPressed = 0xFFB87412.toInt(), shiftKeyInk = 0xFFFFFEFF.toInt(),
        shiftLegend = 0xFFB5720C.toInt(), alphaKeyTop = 0xFFD44961.toInt(),
        alphaKeyBot = 0xFFA63448.toInt(), alphaKeyPressed = 0xFF822436.toInt(),
        alphaKeyInk = 0xFFFFFEFF.toInt(), alphaLegend = 0xFFA63448.toInt(),
        fnKeyTop = 0xFFECEAE6.toInt(), fnKeyBot = 0xFFD4D0CE.toInt(),
        fnKeyPressed = 0xFFBBBDBC.toInt(), fnKeyInk = 0xFF414142.toInt(),
        numKeyTop = 0xFFF5F4EF.toInt(), numKeyBot = 0xFFDBD7D6.toInt(),
        numKeyPressed = 0xFFC4BEBF.toInt(), numKeyInk = 0xFF303032.toInt(),
        opKeyTop = 0xFF6A6A69.toInt(), opKeyBot = 0xFF515150.toInt(),
        opKeyPressed = 0xFF3D3D3C.toInt(), delAcTop = 0xFFD44961.toInt(),
        delAcBot = 0xFFA63448.toInt(), delAcPressed = 0xFF822436.toInt(),
        delAcInk = 0xFFFFFEFF.toInt(), dpadOuter = 0xFF8E8A8C.toInt(),
        dpadWell = 0xFFB4B0B2.toInt(), dpadTopFace = 0xFFF5F4EF.toInt(),
        dpadMidFace = 0xFFE5E2DF.toInt(), dpadBotFace = 0xFFD0CCCA.toInt(),
        dpadArrow = 0xFF414142.toInt(), keyShadow = 0xFF8A8688.toInt(),
        cursorColor = 0xFFD44961.toInt(),
        hasCarbonWeave = false,
    ),
    /**
     * Number and op keys share 0xFF36464F / 0xFF243038 / 0xFF141C1D. That pressed value also
     * appears as lcdBorder, fnKeyPressed, dpadOuter and keyShadow. cursorColor 0xFF4CA2FF is not
     * copied from any other field of this entry, whereas most entries repeat one of their own key
     * or ink colors as the cursor.
     */
    BUSINESS(
        id = "business", titleEs = "Business", titleEn = "Business",
        isLight = false, isWireframe = false, is3DHardware = true,
        bodyBg = 0xFF253138.toInt(),
        patternColor = 0xFF2D3B44.toInt(),
        lcdBg = 0xFF364850.toInt(),
        lcdBorder = 0xFF141C1D.toInt(), lcdInk = 0xFFEAF2F5.toInt(),
        lcdSubtle = 0xFFA5B8C0.toInt(), statusText = 0xFFD3D4D4.toInt(),
        statusDim = 0xFF5C6C74.toInt(), toolbarBg = 0xFF253138.toInt(),
        toolbarBorder = 0xFF3E5059.toInt(), toolbarIcon = 0xFFD3D4D4.toInt(),

        shiftKeyTop = 0xFFDAB458.toInt(), shiftKeyBot = 0xFFB6923A.toInt(),
        shiftKeyPressed = 0xFF8A6C24.toInt(), shiftKeyInk = 0xFF010202.toInt(),
        shiftLegend = 0xFFE8C468.toInt(), alphaKeyTop = 0xFF3E6C94.toInt(),
        alphaKeyBot = 0xFF2A5072.toInt(), alphaKeyPressed = 0xFF1B3A56.toInt(),
        alphaKeyInk = 0xFFFFFEFF.toInt(), alphaLegend = 0xFF7CB6E8.toInt(),
        fnKeyTop = 0xFF2E3C44.toInt(), fnKeyBot = 0xFF1E282E.toInt(),
        fnKeyPressed = 0xFF141C1D.toInt(), fnKeyInk = 0xFFD3D4D4.toInt(),
        numKeyTop = 0xFF36464F.toInt(), numKeyBot = 0xFF243038.toInt(),
        numKeyPressed = 0xFF141C1D.toInt(), numKeyInk = 0xFFEFF4F6.toInt(),
        opKeyTop = 0xFF36464F.toInt(), opKeyBot = 0xFF243038.toInt(),
        opKeyPressed = 0xFF141C1D.toInt(), delAcTop = 0xFF1362C4.toInt(),
        delAcBot = 0xFF0B49A3.toInt(), delAcPressed = 0xFF013871.toInt(),
        delAcInk = 0xFFFFFFFF.toInt(), dpadOuter = 0xFF141C1D.toInt(),
        dpadWell = 0xFF1D272C.toInt(), dpadTopFace = 0xFF42545E.toInt(),
        dpadMidFace = 0xFF374750.toInt(), dpadBotFace = 0xFF2B3840.toInt(),
        dpadArrow = 0xFFE2EAEE.toInt(), keyShadow = 0xFF141C1D.toInt(),
        cursorColor = 0xFF4CA2FF.toInt(),
        hasCarbonWeave = false,
    ),
    /**
     * Shift and alpha keys share one Top/Bot/Pressed triple (0xFFEAECEF, 0xFFC7CBD4, 0xFFAEB3BE)
     * and differ only in ink, with each family's ink equal to its legend: 0xFF6D551F for shift and
     * 0xFF9C3B29 for alpha. Because isWireframe is false, shiftKeyBg and alphaKeyBg both return
     * the shared top value. The id "silver_991" matches neither the constant name nor the title.
     */
    CLASSWIZ_SILVER(
        id = "silver_991", titleEs = "Calc570", titleEn = "Calc570",
        isLight = true, isWireframe = false, is3DHardware = true,
        bodyBg = 0xFFD9D9E8.toInt(),
        patternColor = 0xFFC8CBD7.toInt(),
        lcdBg = 0xFFC5DBD5.toInt(),
        lcdBorder = 0xFF616271.toInt(), lcdInk = 0xFF1E2726.toInt(),
        lcdSubtle = 0xFF455754.toInt(), statusText = 0xFF252A34.toInt(),
        statusDim = 0xFF9EA2B2.toInt(), toolbarBg = 0xFFD9D9E8.toInt(),
        toolbarBorder = 0xFFB6B9C9.toInt(), toolbarIcon = 0xFF2A3142.toInt(),

        shiftKeyTop = 0xFFEAECEF.toInt(), shiftKeyBot = 0xFFC7CBD4.toInt(),
        shiftKeyPressed = 0xFFAEB3BE.toInt(), shiftKeyInk = 0xFF6D551F.toInt(),
        shiftLegend = 0xFF6D551F.toInt(), alphaKeyTop = 0xFFEAECEF.toInt(),
        alphaKeyBot = 0xFFC7CBD4.toInt(), alphaKeyPressed = 0xFFAEB3BE.toInt(),
        alphaKeyInk = 0xFF9C3B29.toInt(), alphaLegend = 0xFF9C3B29.toInt(),
        fnKeyTop = 0xFF3F4554.toInt(), fnKeyBot = 0xFF2A2F3B.toInt(),
        fnKeyPressed = 0xFF1D212B.toInt(), fnKeyInk = 0xFFF5F7FA.toInt(),
        numKeyTop = 0xFFF7F8FA.toInt(), numKeyBot = 0xFFDCE0E6.toInt(),
        numKeyPressed = 0xFFC4C8D0.toInt(), numKeyInk = 0xFF1F2329.toInt(),
        opKeyTop = 0xFFF7F8FA.toInt(), opKeyBot = 0xFFDCE0E6.toInt(),
        opKeyPressed = 0xFFC4C8D0.toInt(), delAcTop = 0xFFE08338.toInt(),
        delAcBot = 0xFFC26620.toInt(), delAcPressed = 0xFF9E4F15.toInt(),
        delAcInk = 0xFFFFFFFF.toInt(), dpadOuter = 0xFF7A818E.toInt(),
        dpadWell = 0xFF9DA4B2.toInt(), dpadTopFace = 0xFFE2E6F2.toInt(),
        dpadMidFace = 0xFFD5DAE8.toInt(), dpadBotFace = 0xFFC2C7D6.toInt(),
        dpadArrow = 0xFF2A3142.toInt(), keyShadow = 0xFF6E7382.toInt(),
        cursorColor = 0xFF3F4D74.toInt(),
        hasCarbonWeave = false,
    ),
    /**
     * First entry with is3DHardware false. Like every entry with that flag, it gives each key
     * family equal Top and Bot, e.g. numKeyTop and numKeyBot are both 0xFF424242, so only the
     * Pressed value varies within a family. lcdBorder, bodyBg and toolbarBg are the same literal
     * 0xFF201F20. lcdBg repeats numKeyPressed and opKeyPressed (0xFF303030). The dpad top and
     * middle faces are equal while the bottom face differs.
     */
    MATERIAL_DARK(
        id = "material_dark", titleEs = "Material Dark", titleEn = "Material Dark",
        isLight = false, isWireframe = false, is3DHardware = false,
        bodyBg = 0xFF201F20.toInt(),
        patternColor = 0xFF262626.toInt(),
        lcdBg = 0xFF303030.toInt(),
        lcdBorder = 0xFF201F20.toInt(), lcdInk = 0xFFFFFFFF.toInt(),
        lcdSubtle = 0xFFDADCD9.toInt(), statusText = 0xFFFFFFFF.toInt(),
        statusDim = 0xFF525452.toInt(), toolbarBg = 0xFF201F20.toInt(),
        toolbarBorder = 0xFF3E4140.toInt(), toolbarIcon = 0xFFDADCD9.toInt(),

        shiftKeyTop = 0xFFFFA102.toInt(), shiftKeyBot = 0xFFFFA102.toInt(),
        shiftKeyPressed = 0xFFFD6D00.toInt(), shiftKeyInk = 0xFF010202.toInt(),
        shiftLegend = 0xFFFBDA37.toInt(), alphaKeyTop = 0xFFD52E2F.toInt(),
        alphaKeyBot = 0xFFD52E2F.toInt(), alphaKeyPressed = 0xFFB71E1C.toInt(),
        alphaKeyInk = 0xFFFFFEFF.toInt(), alphaLegend = 0xFFF0554E.toInt(),
        fnKeyTop = 0xFF383838.toInt(), fnKeyBot = 0xFF383838.toInt(),
        fnKeyPressed = 0xFF2B2B2B.toInt(), fnKeyInk = 0xFFFFFEFF.toInt(),
        numKeyTop = 0xFF424242.toInt(), numKeyBot = 0xFF424242.toInt(),
        numKeyPressed = 0xFF303030.toInt(), numKeyInk = 0xFFFFFEFF.toInt(),
        opKeyTop = 0xFF424242.toInt(), opKeyBot = 0xFF424242.toInt(),
        opKeyPressed = 0xFF303030.toInt(), delAcTop = 0xFF007A69.toInt(),
        delAcBot = 0xFF007A69.toInt(), delAcPressed = 0xFF014D3F.toInt(),
        delAcInk = 0xFFFFFEFF.toInt(), dpadOuter = 0xFF262626.toInt(),
        dpadWell = 0xFF2A2A2A.toInt(), dpadTopFace = 0xFF424242.toInt(),
        dpadMidFace = 0xFF424242.toInt(), dpadBotFace = 0xFF3A3A3A.toInt(),
        dpadArrow = 0xFFFFFFFF.toInt(), keyShadow = 0xFF161616.toInt(),
        cursorColor = 0xFF24A799.toInt(),
        hasCarbonWeave = false,
    ),
    /**
     * Only entry whose toolbarBg (0xFFE8E8E8) differs from bodyBg (0xFFE0E0E0); every other entry
     * repeats bodyBg there. fnKeyPressed, numKeyPressed, opKeyPressed, lcdBorder, toolbarBorder,
     * dpadOuter and keyShadow all repeat 0xFFBDBDBD. cursorColor repeats delAcTop 0xFF0058F1.
     */
    MATERIAL_LIGHT(
        id = "material_light", titleEs = "Material Light", titleEn = "Material Light",
        isLight = true, isWireframe = false, is3DHardware = false,
        bodyBg = 0xFFE0E0E0.toInt(),
        patternColor = 0xFFD4D4D4.toInt(),
        lcdBg = 0xFFF5F5F5.toInt(),
        lcdBorder = 0xFFBDBDBD.toInt(), lcdInk = 0xFF111111.toInt(),
        lcdSubtle = 0xFF555555.toInt(), statusText = 0xFF1A1A1A.toInt(),
        statusDim = 0xFF9E9E9E.toInt(), toolbarBg = 0xFFE8E8E8.toInt(),
        toolbarBorder = 0xFFBDBDBD.toInt(), toolbarIcon = 0xFF212121.toInt(),

        shiftKeyTop = 0xFFFFB300.toInt(), shiftKeyBot = 0xFFFFB300.toInt(),
        shiftKeyPressed = 0xFFE69A00.toInt(), shiftKeyInk = 0xFF010202.toInt(),
        shiftLegend = 0xFFB26A00.toInt(), alphaKeyTop = 0xFFE53935.toInt(),
        alphaKeyBot = 0xFFE53935.toInt(), alphaKeyPressed = 0xFFC62828.toInt(),
        alphaKeyInk = 0xFFFFFEFF.toInt(), alphaLegend = 0xFFC62828.toInt(),
        fnKeyTop = 0xFFEEEEEE.toInt(), fnKeyBot = 0xFFEEEEEE.toInt(),
        fnKeyPressed = 0xFFBDBDBD.toInt(), fnKeyInk = 0xFF0F1112.toInt(),
        numKeyTop = 0xFFFDFFFF.toInt(), numKeyBot = 0xFFFDFFFF.toInt(),
        numKeyPressed = 0xFFBDBDBD.toInt(), numKeyInk = 0xFF0F1112.toInt(),
        opKeyTop = 0xFFFDFFFF.toInt(), opKeyBot = 0xFFFDFFFF.toInt(),
        opKeyPressed = 0xFFBDBDBD.toInt(), delAcTop = 0xFF0058F1.toInt(),
        delAcBot = 0xFF0058F1.toInt(), delAcPressed = 0xFF0B49A3.toInt(),
        delAcInk = 0xFFFFFFFF.toInt(), dpadOuter = 0xFFBDBDBD.toInt(),
        dpadWell = 0xFFD5D5D5.toInt(), dpadTopFace = 0xFFFDFFFF.toInt(),
        dpadMidFace = 0xFFF2F2F2.toInt(), dpadBotFace = 0xFFE5E5E5.toInt(),
        dpadArrow = 0xFF111111.toInt(), keyShadow = 0xFFBDBDBD.toInt(),
        cursorColor = 0xFF0058F1.toInt(),
        hasCarbonWeave = false,
    ),
    /**
     * A 3D entry with isLight false, whose number and op keys share one triple while alpha keys
     * use a separate one with alphaKeyInk 0xFFFFFEFF. cursorColor repeats numKeyBot 0xFF16181C,
     * and keyShadow repeats dpadOuter 0xFF16161C. These two literals differ by a single digit, so
     * they are separate values, not one shared color.
     */
    SLATE(
        id = "slate", titleEs = "Slate", titleEn = "Slate",
        isLight = false, isWireframe = false, is3DHardware = true,
        bodyBg = 0xFF50565E.toInt(),
        patternColor = 0xFF5B626B.toInt(),
        lcdBg = 0xFF98A2A8.toInt(),
        lcdBorder = 0xFF24272B.toInt(), lcdInk = 0xFF111111.toInt(),
        lcdSubtle = 0xFF2D3338.toInt(), statusText = 0xFFF0F2F4.toInt(),
        statusDim = 0xFF8C949E.toInt(), toolbarBg = 0xFF50565E.toInt(),
        toolbarBorder = 0xFF3A3F46.toInt(), toolbarIcon = 0xFFF0F2F4.toInt(),

        shiftKeyTop = 0xFFE5C468.toInt(), shiftKeyBot = 0xFFC5A246.toInt(),
        shiftKeyPressed = 0xFF9A7B2C.toInt(), shiftKeyInk = 0xFF241E04.toInt(),
        shiftLegend = 0xFFF3D47E.toInt(), alphaKeyTop = 0xFF3E444C.toInt(),
        alphaKeyBot = 0xFF2B3036.toInt(), alphaKeyPressed = 0xFF1C2024.toInt(),
        alphaKeyInk = 0xFFFFFEFF.toInt(), alphaLegend = 0xFFF0B8C2.toInt(),
        fnKeyTop = 0xFFA29F9D.toInt(), fnKeyBot = 0xFF8E8C88.toInt(),
        fnKeyPressed = 0xFF706E6A.toInt(), fnKeyInk = 0xFF272422.toInt(),
        numKeyTop = 0xFF22252B.toInt(), numKeyBot = 0xFF16181C.toInt(),
        numKeyPressed = 0xFF060E13.toInt(), numKeyInk = 0xFFFFFEFF.toInt(),
        opKeyTop = 0xFF22252B.toInt(), opKeyBot = 0xFF16181C.toInt(),
        opKeyPressed = 0xFF060E13.toInt(), delAcTop = 0xFF686967.toInt(),
        delAcBot = 0xFF5B6161.toInt(), delAcPressed = 0xFF3C4040.toInt(),
        delAcInk = 0xFFFFFFFF.toInt(), dpadOuter = 0xFF16161C.toInt(),
        dpadWell = 0xFF2A2E34.toInt(), dpadTopFace = 0xFF969792.toInt(),
        dpadMidFace = 0xFF82847F.toInt(), dpadBotFace = 0xFF6E706C.toInt(),
        dpadArrow = 0xFF1B1C1E.toInt(), keyShadow = 0xFF16161C.toInt(),
        cursorColor = 0xFF16181C.toInt(),
        hasCarbonWeave = false,
    ),
    /**
     * First wireframe entry. Every key Top and Bot is 0xFF000000, the same literal as bodyBg and
     * lcdBg, so at rest only ink, legend and the Pressed values (0xFF1E1E1E, or 0xFF1A1A1A for
     * function keys) differ from the body. With isWireframe true, shiftKeyBg returns shiftLegend
     * 0xFFBDBD94 instead of the top value, and alphaKeyBg returns 0xFFD196A8. cursorColor repeats
     * lcdSubtle 0xFF09DBD8, while dpadArrow and delAcInk share the distinct literal 0xFF07DBD6.
     */
    BLACK_GOLD_OLED(
        id = "black_gold", titleEs = "Amoled", titleEn = "Amoled",
        isLight = false, isWireframe = true, is3DHardware = false,
        bodyBg = 0xFF000000.toInt(),
        patternColor = 0xFF0A0A0A.toInt(),
        lcdBg = 0xFF000000.toInt(),
        lcdBorder = 0xFF2A2A2A.toInt(), lcdInk = 0xFFFFFFFF.toInt(),
        lcdSubtle = 0xFF09DBD8.toInt(), statusText = 0xFFDBDEDB.toInt(),
        statusDim = 0xFF343434.toInt(), toolbarBg = 0xFF000000.toInt(),
        toolbarBorder = 0xFF222222.toInt(), toolbarIcon = 0xFFDBDEDB.toInt(),

        shiftKeyTop = 0xFF000000.toInt(), shiftKeyBot = 0xFF000000.toInt(),
        shiftKeyPressed = 0xFF1E1E1E.toInt(), shiftKeyInk = 0xFFBEBE95.toInt(),
        shiftLegend = 0xFFBDBD94.toInt(), alphaKeyTop = 0xFF000000.toInt(),
        alphaKeyBot = 0xFF000000.toInt(), alphaKeyPressed = 0xFF1E1E1E.toInt(),
        alphaKeyInk = 0xFFD499A4.toInt(), alphaLegend = 0xFFD196A8.toInt(),
        fnKeyTop = 0xFF000000.toInt(), fnKeyBot = 0xFF000000.toInt(),
        fnKeyPressed = 0xFF1A1A1A.toInt(), fnKeyInk = 0xFFDBDEDB.toInt(),
        numKeyTop = 0xFF000000.toInt(), numKeyBot = 0xFF000000.toInt(),
        numKeyPressed = 0xFF1E1E1E.toInt(), numKeyInk = 0xFFFFFFFF.toInt(),
        opKeyTop = 0xFF000000.toInt(), opKeyBot = 0xFF000000.toInt(),
        opKeyPressed = 0xFF1E1E1E.toInt(), delAcTop = 0xFF000000.toInt(),
        delAcBot = 0xFF000000.toInt(), delAcPressed = 0xFF1E1E1E.toInt(),
        delAcInk = 0xFF07DBD6.toInt(), dpadOuter = 0xFF2A2A2A.toInt(),
        dpadWell = 0xFF000000.toInt(), dpadTopFace = 0xFF0E0E0E.toInt(),
        dpadMidFace = 0xFF0E0E0E.toInt(), dpadBotFace = 0xFF0E0E0E.toInt(),
        dpadArrow = 0xFF07DBD6.toInt(), keyShadow = 0xFF2C2C2C.toInt(),
        cursorColor = 0xFF09DBD8.toInt(),
        hasCarbonWeave = false,
    ),
    /**
     * Wireframe entry where every key family uses 0xFF204D8E for Top and Bot (also bodyBg and
     * toolbarBg) and 0xFF173A6D for Pressed. It is the only wireframe entry with hasCarbonWeave
     * true. keyShadow 0xB3E4EEF9 is the only literal in the file whose top byte is not FF. It
     * still needs toInt() because it also exceeds Int.MAX_VALUE. Through the wireframe getter,
     * shiftKeyBg becomes shiftLegend 0xFFE5C66A rather than 0xFF204D8E.
     */
    BLUEPRINT(
        id = "blueprint", titleEs = "Blueprint", titleEn = "Blueprint",
        isLight = false, isWireframe = true, is3DHardware = false,
        bodyBg = 0xFF204D8E.toInt(),
        patternColor = 0xFF2B5B9E.toInt(),
        lcdBg = 0xFF1A427B.toInt(),
        lcdBorder = 0xFFE5F0FA.toInt(), lcdInk = 0xFFF0F8FF.toInt(),
        lcdSubtle = 0xFF90D0F6.toInt(), statusText = 0xFFE5F0FA.toInt(),
        statusDim = 0xFF567EB6.toInt(), toolbarBg = 0xFF204D8E.toInt(),
        toolbarBorder = 0xFF6794CD.toInt(), toolbarIcon = 0xFFE5F0FA.toInt(),

        shiftKeyTop = 0xFF204D8E.toInt(), shiftKeyBot = 0xFF204D8E.toInt(),
        shiftKeyPressed = 0xFF173A6D.toInt(), shiftKeyInk = 0xFFE5C66A.toInt(),
        shiftLegend = 0xFFE5C66A.toInt(), alphaKeyTop = 0xFF204D8E.toInt(),
        alphaKeyBot = 0xFF204D8E.toInt(), alphaKeyPressed = 0xFF173A6D.toInt(),
        alphaKeyInk = 0xFFFFA99A.toInt(), alphaLegend = 0xFFFFA99A.toInt(),
        fnKeyTop = 0xFF204D8E.toInt(), fnKeyBot = 0xFF204D8E.toInt(),
        fnKeyPressed = 0xFF173A6D.toInt(), fnKeyInk = 0xFFDBE8F6.toInt(),
        numKeyTop = 0xFF204D8E.toInt(), numKeyBot = 0xFF204D8E.toInt(),
        numKeyPressed = 0xFF173A6D.toInt(), numKeyInk = 0xFFF0F8FF.toInt(),
        opKeyTop = 0xFF204D8E.toInt(), opKeyBot = 0xFF204D8E.toInt(),
        opKeyPressed = 0xFF173A6D.toInt(), delAcTop = 0xFF204D8E.toInt(),
        delAcBot = 0xFF204D8E.toInt(), delAcPressed = 0xFF173A6D.toInt(),
        delAcInk = 0xFFFFA99A.toInt(), dpadOuter = 0xFFE5F0FA.toInt(),
        dpadWell = 0xFF1A427B.toInt(), dpadTopFace = 0xFF25569C.toInt(),
        dpadMidFace = 0xFF25569C.toInt(), dpadBotFace = 0xFF25569C.toInt(),
        dpadArrow = 0xFFF0F8FF.toInt(), keyShadow = 0xB3E4EEF9.toInt(),
        cursorColor = 0xFF90D0F6.toInt(),
        hasCarbonWeave = true,
    ),
    /**
     * Shift and alpha keys share Top/Bot 0xFF231338 and Pressed 0xFF3B1E5C and differ only by ink
     * and legend. Number and op keys share a separate triple, and fn keys use a third. lcdBorder
     * and dpadOuter are both 0xFFC12786, and keyShadow repeats toolbarBorder 0xFF722866.
     * cursorColor repeats the shift ink and legend 0xFFFFD36C. alphaKeyInk, alphaLegend, lcdSubtle
     * and dpadArrow all share 0xFF61E4EC.
     */
    SYNTHWAVE(
        id = "synthwave", titleEs = "Synthwave", titleEn = "Synthwave",
        isLight = false, isWireframe = true, is3DHardware = false,
        bodyBg = 0xFF180F27.toInt(),
        patternColor = 0xFF24163B.toInt(),
        lcdBg = 0xFF211235.toInt(),
        lcdBorder = 0xFFC12786.toInt(), lcdInk = 0xFFF3DCEE.toInt(),
        lcdSubtle = 0xFF61E4EC.toInt(), statusText = 0xFFF4E4F6.toInt(),
        statusDim = 0xFF6E4B8A.toInt(), toolbarBg = 0xFF180F27.toInt(),
        toolbarBorder = 0xFF722866.toInt(), toolbarIcon = 0xFFF4E4F6.toInt(),

        shiftKeyTop = 0xFF231338.toInt(), shiftKeyBot = 0xFF231338.toInt(),
        shiftKeyPressed = 0xFF3B1E5C.toInt(), shiftKeyInk = 0xFFFFD36C.toInt(),
        shiftLegend = 0xFFFFD36C.toInt(), alphaKeyTop = 0xFF231338.toInt(),
        alphaKeyBot = 0xFF231338.toInt(), alphaKeyPressed = 0xFF3B1E5C.toInt(),
        alphaKeyInk = 0xFF61E4EC.toInt(), alphaLegend = 0xFF61E4EC.toInt(),
        fnKeyTop = 0xFF1E1130.toInt(), fnKeyBot = 0xFF1E1130.toInt(),
        fnKeyPressed = 0xFF361D52.toInt(), fnKeyInk = 0xFFECE1FD.toInt(),
        numKeyTop = 0xFF26153D.toInt(), numKeyBot = 0xFF26153D.toInt(),
        numKeyPressed = 0xFF42216B.toInt(), numKeyInk = 0xFFF4E4F6.toInt(),
        opKeyTop = 0xFF26153D.toInt(), opKeyBot = 0xFF26153D.toInt(),
        opKeyPressed = 0xFF42216B.toInt(), delAcTop = 0xFF381642.toInt(),
        delAcBot = 0xFF381642.toInt(), delAcPressed = 0xFF591F69.toInt(),
        delAcInk = 0xFFFF6EC7.toInt(), dpadOuter = 0xFFC12786.toInt(),
        dpadWell = 0xFF180F27.toInt(), dpadTopFace = 0xFF2B1845.toInt(),
        dpadMidFace = 0xFF2B1845.toInt(), dpadBotFace = 0xFF2B1845.toInt(),
        dpadArrow = 0xFF61E4EC.toInt(), keyShadow = 0xFF722866.toInt(),
        cursorColor = 0xFFFFD36C.toInt(),
        hasCarbonWeave = false,
    ),
    /**
     * Layout reused by TRON_RED and NEON_GREEN: bodyBg, toolbarBg and every key Top and Bot are
     * 0xFF111111, all three dpad faces hold one value, and each family's ink equals its legend.
     * Pressed values split in two: shift and alpha use 0xFF1E3B47, the other families 0xFF1C3845.
     * Two near-identical literals appear. lcdInk, statusText, dpadArrow, delAcInk and cursorColor
     * use 0xFF00CEFF, while toolbarIcon, fnKeyInk and numKeyInk use 0xFF02CEFF. lcdBorder matches
     * dpadOuter, and keyShadow matches toolbarBorder.
     */
    TRON_BLUE(
        id = "tron_blue", titleEs = "Tron Blue", titleEn = "Tron Blue",
        isLight = false, isWireframe = true, is3DHardware = false,
        bodyBg = 0xFF111111.toInt(),
        patternColor = 0xFF162126.toInt(),
        lcdBg = 0xFF0E161B.toInt(),
        lcdBorder = 0xFF32B3E6.toInt(), lcdInk = 0xFF00CEFF.toInt(),
        lcdSubtle = 0xFFAAE3F0.toInt(), statusText = 0xFF00CEFF.toInt(),
        statusDim = 0xFF254C5C.toInt(), toolbarBg = 0xFF111111.toInt(),
        toolbarBorder = 0xFF39748B.toInt(), toolbarIcon = 0xFF02CEFF.toInt(),

        shiftKeyTop = 0xFF111111.toInt(), shiftKeyBot = 0xFF111111.toInt(),
        shiftKeyPressed = 0xFF1E3B47.toInt(), shiftKeyInk = 0xFFAAE3F0.toInt(),
        shiftLegend = 0xFFAAE3F0.toInt(), alphaKeyTop = 0xFF111111.toInt(),
        alphaKeyBot = 0xFF111111.toInt(), alphaKeyPressed = 0xFF1E3B47.toInt(),
        alphaKeyInk = 0xFF4FD5EF.toInt(), alphaLegend = 0xFF4FD5EF.toInt(),
        fnKeyTop = 0xFF111111.toInt(), fnKeyBot = 0xFF111111.toInt(),
        fnKeyPressed = 0xFF1C3845.toInt(), fnKeyInk = 0xFF02CEFF.toInt(),
        numKeyTop = 0xFF111111.toInt(), numKeyBot = 0xFF111111.toInt(),
        numKeyPressed = 0xFF1C3845.toInt(), numKeyInk = 0xFF02CEFF.toInt(),
        opKeyTop = 0xFF111111.toInt(), opKeyBot = 0xFF111111.toInt(),
        opKeyPressed = 0xFF1C3845.toInt(), delAcTop = 0xFF111111.toInt(),
        delAcBot = 0xFF111111.toInt(), delAcPressed = 0xFF1C3845.toInt(),
        delAcInk = 0xFF00CEFF.toInt(), dpadOuter = 0xFF32B3E6.toInt(),
        dpadWell = 0xFF0B1114.toInt(), dpadTopFace = 0xFF132229.toInt(),
        dpadMidFace = 0xFF132229.toInt(), dpadBotFace = 0xFF132229.toInt(),
        dpadArrow = 0xFF00CEFF.toInt(), keyShadow = 0xFF39748B.toInt(),
        cursorColor = 0xFF00CEFF.toInt(),
        hasCarbonWeave = false,
    ),
    /**
     * Same structure as TRON_BLUE, except every Pressed value is the single literal 0xFF3D1D16
     * instead of being split by family. lcdInk, statusText, toolbarIcon, fnKeyInk, numKeyInk,
     * delAcInk, dpadArrow and cursorColor all repeat 0xFFFE3502. lcdBorder matches dpadOuter
     * (0xFFE35533), and keyShadow matches toolbarBorder (0xFF8B4939).
     */
    TRON_RED(
        id = "tron_red", titleEs = "Tron Red", titleEn = "Tron Red",
        isLight = false, isWireframe = true, is3DHardware = false,
        bodyBg = 0xFF111111.toInt(),
        patternColor = 0xFF241412.toInt(),
        lcdBg = 0xFF170D0B.toInt(),
        lcdBorder = 0xFFE35533.toInt(), lcdInk = 0xFFFE3502.toInt(),
        lcdSubtle = 0xFFEFB6A9.toInt(), statusText = 0xFFFE3502.toInt(),
        statusDim = 0xFF5C281E.toInt(), toolbarBg = 0xFF111111.toInt(),
        toolbarBorder = 0xFF8B4939.toInt(), toolbarIcon = 0xFFFE3502.toInt(),

        shiftKeyTop = 0xFF111111.toInt(), shiftKeyBot = 0xFF111111.toInt(),
        shiftKeyPressed = 0xFF3D1D16.toInt(), shiftKeyInk = 0xFFEFB6A9.toInt(),
        shiftLegend = 0xFFEFB6A9.toInt(), alphaKeyTop = 0xFF111111.toInt(),
        alphaKeyBot = 0xFF111111.toInt(), alphaKeyPressed = 0xFF3D1D16.toInt(),
        alphaKeyInk = 0xFFF26F51.toInt(), alphaLegend = 0xFFF26F51.toInt(),
        fnKeyTop = 0xFF111111.toInt(), fnKeyBot = 0xFF111111.toInt(),
        fnKeyPressed = 0xFF3D1D16.toInt(), fnKeyInk = 0xFFFE3502.toInt(),
        numKeyTop = 0xFF111111.toInt(), numKeyBot = 0xFF111111.toInt(),
        numKeyPressed = 0xFF3D1D16.toInt(), numKeyInk = 0xFFFE3502.toInt(),
        opKeyTop = 0xFF111111.toInt(), opKeyBot = 0xFF111111.toInt(),
        opKeyPressed = 0xFF3D1D16.toInt(), delAcTop = 0xFF111111.toInt(),
        delAcBot = 0xFF111111.toInt(), delAcPressed = 0xFF3D1D16.toInt(),
        delAcInk = 0xFFFE3502.toInt(), dpadOuter = 0xFFE35533.toInt(),
        dpadWell = 0xFF120A08.toInt(), dpadTopFace = 0xFF26120D.toInt(),
        dpadMidFace = 0xFF26120D.toInt(), dpadBotFace = 0xFF26120D.toInt(),
        dpadArrow = 0xFFFE3502.toInt(), keyShadow = 0xFF8B4939.toInt(),
        cursorColor = 0xFFFE3502.toInt(),
        hasCarbonWeave = false,
    ),
    /**
     * Follows the TRON layout, with every Pressed value and toolbarBorder set to 0xFF1E4208.
     * keyShadow 0xFF2B6E18 is its own value rather than a copy of toolbarBorder as in the two TRON
     * entries. lcdSubtle, alphaKeyInk, alphaLegend and delAcInk repeat 0xFFC5F118. lcdInk,
     * statusText, dpadArrow and cursorColor use 0xFF65DD17, while toolbarIcon, fnKeyInk and
     * numKeyInk use the separate literal 0xFF62DD17.
     */
    NEON_GREEN(
        id = "neon_green", titleEs = "Neon Green", titleEn = "Neon Green",
        isLight = false, isWireframe = true, is3DHardware = false,
        bodyBg = 0xFF111111.toInt(),
        patternColor = 0xFF162112.toInt(),
        lcdBg = 0xFF0E170A.toInt(),
        lcdBorder = 0xFF00C946.toInt(), lcdInk = 0xFF65DD17.toInt(),
        lcdSubtle = 0xFFC5F118.toInt(), statusText = 0xFF65DD17.toInt(),
        statusDim = 0xFF264718.toInt(), toolbarBg = 0xFF111111.toInt(),
        toolbarBorder = 0xFF1E4208.toInt(), toolbarIcon = 0xFF62DD17.toInt(),

        shiftKeyTop = 0xFF111111.toInt(), shiftKeyBot = 0xFF111111.toInt(),
        shiftKeyPressed = 0xFF1E4208.toInt(), shiftKeyInk = 0xFF11AB73.toInt(),
        shiftLegend = 0xFF11AB73.toInt(), alphaKeyTop = 0xFF111111.toInt(),
        alphaKeyBot = 0xFF111111.toInt(), alphaKeyPressed = 0xFF1E4208.toInt(),
        alphaKeyInk = 0xFFC5F118.toInt(), alphaLegend = 0xFFC5F118.toInt(),
        fnKeyTop = 0xFF111111.toInt(), fnKeyBot = 0xFF111111.toInt(),
        fnKeyPressed = 0xFF1E4208.toInt(), fnKeyInk = 0xFF62DD17.toInt(),
        numKeyTop = 0xFF111111.toInt(), numKeyBot = 0xFF111111.toInt(),
        numKeyPressed = 0xFF1E4208.toInt(), numKeyInk = 0xFF62DD17.toInt(),
        opKeyTop = 0xFF111111.toInt(), opKeyBot = 0xFF111111.toInt(),
        opKeyPressed = 0xFF1E4208.toInt(), delAcTop = 0xFF111111.toInt(),
        delAcBot = 0xFF111111.toInt(), delAcPressed = 0xFF1E4208.toInt(),
        delAcInk = 0xFFC5F118.toInt(), dpadOuter = 0xFF00C946.toInt(),
        dpadWell = 0xFF0B1408.toInt(), dpadTopFace = 0xFF15290E.toInt(),
        dpadMidFace = 0xFF15290E.toInt(), dpadBotFace = 0xFF15290E.toInt(),
        dpadArrow = 0xFF65DD17.toInt(), keyShadow = 0xFF2B6E18.toInt(),
        cursorColor = 0xFF65DD17.toInt(),
        hasCarbonWeave = false,
    ),
    /**
     * Flat non-wireframe entry (is3DHardware and isWireframe both false), so Top equals Bot in
     * every family and shiftKeyBg still returns shiftKeyTop. shiftLegend and alphaLegend repeat
     * their own key tops (0xFFC79F32 and 0xFF9BAA2B), and cursorColor repeats the shift value. It
     * mirrors SOLARIZE_LIGHT: this entry's lcdInk and statusText 0xFFECE7D4 is that entry's
     * bodyBg, and this lcdBg 0xFF053541 is that entry's lcdInk. statusDim, lcdBorder and dpadOuter
     * share 0xFF456069.
     */
    SOLARIZE_DARK(
        id = "solarize_dark", titleEs = "Solarize", titleEn = "Solarize",
        isLight = false, isWireframe = false, is3DHardware = false,
        bodyBg = 0xFF022D35.toInt(),
        patternColor = 0xFF063842.toInt(),
        lcdBg = 0xFF053541.toInt(),
        lcdBorder = 0xFF456069.toInt(), lcdInk = 0xFFECE7D4.toInt(),
        lcdSubtle = 0xFF93A1A1.toInt(), statusText = 0xFFECE7D4.toInt(),
        statusDim = 0xFF456069.toInt(), toolbarBg = 0xFF022D35.toInt(),
        toolbarBorder = 0xFF1B4B57.toInt(), toolbarIcon = 0xFFECE7D4.toInt(),

        shiftKeyTop = 0xFFC79F32.toInt(), shiftKeyBot = 0xFFC79F32.toInt(),
        shiftKeyPressed = 0xFF9B791E.toInt(), shiftKeyInk = 0xFF022D35.toInt(),
        shiftLegend = 0xFFC79F32.toInt(), alphaKeyTop = 0xFF9BAA2B.toInt(),
        alphaKeyBot = 0xFF9BAA2B.toInt(), alphaKeyPressed = 0xFF77841C.toInt(),
        alphaKeyInk = 0xFF022D35.toInt(), alphaLegend = 0xFF9BAA2B.toInt(),
        fnKeyTop = 0xFF083945.toInt(), fnKeyBot = 0xFF083945.toInt(),
        fnKeyPressed = 0xFF04252E.toInt(), fnKeyInk = 0xFFECE7D4.toInt(),
        numKeyTop = 0xFF0B4452.toInt(), numKeyBot = 0xFF0B4452.toInt(),
        numKeyPressed = 0xFF05303B.toInt(), numKeyInk = 0xFFECE7D4.toInt(),
        opKeyTop = 0xFF0B4452.toInt(), opKeyBot = 0xFF0B4452.toInt(),
        opKeyPressed = 0xFF05303B.toInt(), delAcTop = 0xFFCB4B16.toInt(),
        delAcBot = 0xFFCB4B16.toInt(), delAcPressed = 0xFF9E380E.toInt(),
        delAcInk = 0xFFECE7D4.toInt(), dpadOuter = 0xFF456069.toInt(),
        dpadWell = 0xFF022D35.toInt(), dpadTopFace = 0xFF0D4A59.toInt(),
        dpadMidFace = 0xFF0B4452.toInt(), dpadBotFace = 0xFF083945.toInt(),
        dpadArrow = 0xFFECE7D4.toInt(), keyShadow = 0xFF011F24.toInt(),
        cursorColor = 0xFFC79F32.toInt(),
        hasCarbonWeave = false,
    ),
    /**
     * isLight true counterpart of SOLARIZE_DARK, sharing its DEL/AC top 0xFFCB4B16, which is also
     * cursorColor here. numKeyTop, opKeyTop, lcdBg, dpadTopFace, shiftKeyInk, alphaKeyInk and
     * delAcInk all repeat 0xFFFEF6E2. lcdBorder equals dpadOuter 0xFFA1A999, and shiftLegend
     * repeats shiftKeyPressed 0xFF846202.
     */
    SOLARIZE_LIGHT(
        id = "solarize_light", titleEs = "Solarize Light", titleEn = "Solarize Light",
        isLight = true, isWireframe = false, is3DHardware = false,
        bodyBg = 0xFFECE7D4.toInt(),
        patternColor = 0xFFE0DAC5.toInt(),
        lcdBg = 0xFFFEF6E2.toInt(),
        lcdBorder = 0xFFA1A999.toInt(), lcdInk = 0xFF053541.toInt(),
        lcdSubtle = 0xFF586E75.toInt(), statusText = 0xFF053541.toInt(),
        statusDim = 0xFF93A1A1.toInt(), toolbarBg = 0xFFECE7D4.toInt(),
        toolbarBorder = 0xFFC5C0AE.toInt(), toolbarIcon = 0xFF053541.toInt(),

        shiftKeyTop = 0xFFB58900.toInt(), shiftKeyBot = 0xFFB58900.toInt(),
        shiftKeyPressed = 0xFF846202.toInt(), shiftKeyInk = 0xFFFEF6E2.toInt(),
        shiftLegend = 0xFF846202.toInt(), alphaKeyTop = 0xFF6B7B00.toInt(),
        alphaKeyBot = 0xFF6B7B00.toInt(), alphaKeyPressed = 0xFF525E00.toInt(),
        alphaKeyInk = 0xFFFEF6E2.toInt(), alphaLegend = 0xFF5F6D00.toInt(),
        fnKeyTop = 0xFFE3DEC9.toInt(), fnKeyBot = 0xFFE3DEC9.toInt(),
        fnKeyPressed = 0xFFD0CBB5.toInt(), fnKeyInk = 0xFF053541.toInt(),
        numKeyTop = 0xFFFEF6E2.toInt(), numKeyBot = 0xFFFEF6E2.toInt(),
        numKeyPressed = 0xFFE2DBCA.toInt(), numKeyInk = 0xFF053541.toInt(),
        opKeyTop = 0xFFFEF6E2.toInt(), opKeyBot = 0xFFFEF6E2.toInt(),
        opKeyPressed = 0xFFE2DBCA.toInt(), delAcTop = 0xFFCB4B16.toInt(),
        delAcBot = 0xFFCB4B16.toInt(), delAcPressed = 0xFFA03A10.toInt(),
        delAcInk = 0xFFFEF6E2.toInt(), dpadOuter = 0xFFA1A999.toInt(),
        dpadWell = 0xFFDAD5C2.toInt(), dpadTopFace = 0xFFFEF6E2.toInt(),
        dpadMidFace = 0xFFF2EBDA.toInt(), dpadBotFace = 0xFFE3DEC9.toInt(),
        dpadArrow = 0xFF053541.toInt(), keyShadow = 0xFFC2BDB0.toInt(),
        cursorColor = 0xFFCB4B16.toInt(),
        hasCarbonWeave = false,
    ),
    /**
     * Only entry with both isLight and isWireframe true. Every key Top and Bot, lcdBg and
     * dpadTopFace is 0xFFFFFDF8. Every Pressed value except delAcPressed (0xFFEEDDD6) is
     * 0xFFEAE5D9, which is also patternColor and dpadWell. Through the wireframe getters,
     * shiftKeyBg becomes 0xFF886227 and alphaKeyBg 0xFF417750. cursorColor repeats delAcInk
     * 0xFF6A3B2D.
     */
    PAPER(
        id = "paper", titleEs = "Paper", titleEn = "Paper",
        isLight = true, isWireframe = true, is3DHardware = false,
        bodyBg = 0xFFF7F4EC.toInt(),
        patternColor = 0xFFEAE5D9.toInt(),
        lcdBg = 0xFFFFFDF8.toInt(),
        lcdBorder = 0xFFCDCBC3.toInt(), lcdInk = 0xFF221F1B.toInt(),
        lcdSubtle = 0xFF6B655C.toInt(), statusText = 0xFF221F1B.toInt(),
        statusDim = 0xFF98968E.toInt(), toolbarBg = 0xFFF7F4EC.toInt(),
        toolbarBorder = 0xFFCDCBC3.toInt(), toolbarIcon = 0xFF221F1B.toInt(),

        shiftKeyTop = 0xFFFFFDF8.toInt(), shiftKeyBot = 0xFFFFFDF8.toInt(),
        shiftKeyPressed = 0xFFEAE5D9.toInt(), shiftKeyInk = 0xFF886227.toInt(),
        shiftLegend = 0xFF886227.toInt(), alphaKeyTop = 0xFFFFFDF8.toInt(),
        alphaKeyBot = 0xFFFFFDF8.toInt(), alphaKeyPressed = 0xFFEAE5D9.toInt(),
        alphaKeyInk = 0xFF417750.toInt(), alphaLegend = 0xFF417750.toInt(),
        fnKeyTop = 0xFFFFFDF8.toInt(), fnKeyBot = 0xFFFFFDF8.toInt(),
        fnKeyPressed = 0xFFEAE5D9.toInt(), fnKeyInk = 0xFF4A433E.toInt(),
        numKeyTop = 0xFFFFFDF8.toInt(), numKeyBot = 0xFFFFFDF8.toInt(),
        numKeyPressed = 0xFFEAE5D9.toInt(), numKeyInk = 0xFF221F1B.toInt(),
        opKeyTop = 0xFFFFFDF8.toInt(), opKeyBot = 0xFFFFFDF8.toInt(),
        opKeyPressed = 0xFFEAE5D9.toInt(), delAcTop = 0xFFFFFDF8.toInt(),
        delAcBot = 0xFFFFFDF8.toInt(), delAcPressed = 0xFFEEDDD6.toInt(),
        delAcInk = 0xFF6A3B2D.toInt(), dpadOuter = 0xFF7C7C74.toInt(),
        dpadWell = 0xFFEAE5D9.toInt(), dpadTopFace = 0xFFFFFDF8.toInt(),
        dpadMidFace = 0xFFF7F4EC.toInt(), dpadBotFace = 0xFFEEEAE0.toInt(),
        dpadArrow = 0xFF221F1B.toInt(), keyShadow = 0xFF98968E.toInt(),
        cursorColor = 0xFF6A3B2D.toInt(),
        hasCarbonWeave = false,
    ),
    /**
     * Last entry, a 3D skin with isLight true. opKey* copies fnKey* (0xFFEBF3F2, 0xFFC1DFDD,
     * 0xFFA2CECB) rather than numKey*. 0xFF007875 recurs as statusText, toolbarIcon, fnKeyInk,
     * delAcBot, dpadArrow and cursorColor, and alphaLegend repeats alphaKeyPressed 0xFF144FC1. The
     * entry list ends with a semicolon, which Kotlin requires before the member declarations that
     * follow.
     */
    TURQUOISE_WHITE(
        id = "turquoise_white", titleEs = "Turquoise White", titleEn = "Turquoise White",
        isLight = true, isWireframe = false, is3DHardware = true,
        bodyBg = 0xFFF8F8F8.toInt(),
        patternColor = 0xFFEBF3F2.toInt(),
        lcdBg = 0xFF88DFDA.toInt(),
        lcdBorder = 0xFF4A968E.toInt(), lcdInk = 0xFF010202.toInt(),
        lcdSubtle = 0xFF005C56.toInt(), statusText = 0xFF007875.toInt(),
        statusDim = 0xFF9AC2BF.toInt(), toolbarBg = 0xFFF8F8F8.toInt(),
        toolbarBorder = 0xFFC1DFDD.toInt(), toolbarIcon = 0xFF007875.toInt(),

        shiftKeyTop = 0xFFF8D078.toInt(), shiftKeyBot = 0xFFD9AE50.toInt(),
        shiftKeyPressed = 0xFFB58A32.toInt(), shiftKeyInk = 0xFF543700.toInt(),
        shiftLegend = 0xFF976200.toInt(), alphaKeyTop = 0xFF4E86E4.toInt(),
        alphaKeyBot = 0xFF2B64C6.toInt(), alphaKeyPressed = 0xFF144FC1.toInt(),
        alphaKeyInk = 0xFFFFFFFF.toInt(), alphaLegend = 0xFF144FC1.toInt(),
        fnKeyTop = 0xFFEBF3F2.toInt(), fnKeyBot = 0xFFC1DFDD.toInt(),
        fnKeyPressed = 0xFFA2CECB.toInt(), fnKeyInk = 0xFF007875.toInt(),
        numKeyTop = 0xFFFFFFFF.toInt(), numKeyBot = 0xFFD3F1EF.toInt(),
        numKeyPressed = 0xFFB0E2DF.toInt(), numKeyInk = 0xFF009D95.toInt(),
        opKeyTop = 0xFFEBF3F2.toInt(), opKeyBot = 0xFFC1DFDD.toInt(),
        opKeyPressed = 0xFFA2CECB.toInt(), delAcTop = 0xFF009D95.toInt(),
        delAcBot = 0xFF007875.toInt(), delAcPressed = 0xFF005855.toInt(),
        delAcInk = 0xFFFFFFFF.toInt(), dpadOuter = 0xFF4A968E.toInt(),
        dpadWell = 0xFFC1DFDD.toInt(), dpadTopFace = 0xFFFFFFFF.toInt(),
        dpadMidFace = 0xFFEBF3F2.toInt(), dpadBotFace = 0xFFD3F1EF.toInt(),
        dpadArrow = 0xFF007875.toInt(), keyShadow = 0xFF8AB5B2.toInt(),
        cursorColor = 0xFF007875.toInt(),
        hasCarbonWeave = false,
    );
    // Wireframe skins fill shift and alpha keys with their legend color.
    val shiftKeyBg: Int get() = if (isWireframe) shiftLegend else shiftKeyTop
    /**
     * Same switch for alpha keys. TRON_RED yields alphaLegend 0xFFF26F51, while the non-wireframe
     * COLORFUL yields alphaKeyTop 0xFFD44961. Only this getter and shiftKeyBg consult isWireframe.
     */
    val alphaKeyBg: Int get() = if (isWireframe) alphaLegend else alphaKeyTop
    /**
     * This and the next getters return the family's Top value under every flag combination. A
     * wireframe skin's fnKeyBg, numKeyBg, opKeyBg and delAcBg are therefore its flat top colors,
     * e.g. 0xFF111111 for all four in TRON_BLUE. Bot and Pressed colors have no derived getter and
     * are read straight from the constructor properties.
     */
    val fnKeyBg: Int get() = fnKeyTop
    val numKeyBg: Int get() = numKeyTop
    val opKeyBg: Int get() = opKeyTop
    /**
     * Unlike the shift and alpha getters, delAcBg stays on delAcTop in wireframe entries.
     * BLACK_GOLD_OLED returns 0xFF000000 here while its shiftKeyBg returns the legend color.
     */
    val delAcBg: Int get() = delAcTop
    /**
     * Only the top face feeds the dpad background; dpadMidFace, dpadBotFace and dpadWell have no
     * derived getter.
     */
    val dpadBg: Int get() = dpadTopFace
    /**
     * Plain alias computed on each read, so editing an entry's dpadOuter also changes dpadBorder.
     * In most 3D entries that same literal is repeated separately as keyShadow.
     */
    val dpadBorder: Int get() = dpadOuter

    /**
     * Holds the id lookup so callers can resolve a skin through CalcSkin.fromId without an
     * instance.
     */
    companion object {
        /**
         * Scans entries in declaration order and returns the first whose id equals the argument
         * under case-sensitive String equality. null, or any string no entry uses, falls through
         * to BLACK_991_CARBON, so the result is never null. fromId("silver_991") returns
         * CLASSWIZ_SILVER, but fromId("CLASSWIZ_SILVER") or fromId("Retro") returns
         * BLACK_991_CARBON because constant names are not consulted and case must match.
         * Reordering entries changes ordinals but not this lookup while ids stay unique.
         */
        fun fromId(id: String?): CalcSkin = entries.firstOrNull { it.id == id } ?: BLACK_991_CARBON
    }
}
