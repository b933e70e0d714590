/*
 * Computes molar masses from chemical formulas using a built-in table of the 118 elements. Each
 * table entry is a pipe-delimited text row that is parsed lazily into ChemicalElement objects,
 * then indexed by symbol. computeMolarMass starts a recursive-descent parse. parseGroup and
 * parseCount advance a single shared cursor through the formula string. parseGroup sums mass times
 * count for each element and each parenthesized group, and any unreadable input makes the whole
 * result null.
 */
package top.drarivan.calculatorblack991.data.engine

object PeriodicTableData {

    /**
     * Each row holds six fields in the order number|symbol|Spanish name|English
     * name|mass|category, and the rows are listed by atomic number.
     */
    private val RAW: List<String> = listOf(
        "1|H|Hidrógeno|Hydrogen|1.008|nonmetal",
        "2|He|Helio|Helium|4.0026|noble",
        "3|Li|Litio|Lithium|6.94|alkali",
        "4|Be|Berilio|Beryllium|9.0122|alkaline",
        "5|B|Boro|Boron|10.81|metalloid",
        "6|C|Carbono|Carbon|12.011|nonmetal",
        "7|N|Nitrógeno|Nitrogen|14.007|nonmetal",
        "8|O|Oxígeno|Oxygen|15.999|nonmetal",
        "9|F|Flúor|Fluorine|18.998|halogen",
        "10|Ne|Neón|Neon|20.180|noble",
        "11|Na|Sodio|Sodium|22.990|alkali",
        "12|Mg|Magnesio|Magnesium|24.305|alkaline",
        "13|Al|Aluminio|Aluminum|26.982|post",
        "14|Si|Silicio|Silicon|28.085|metalloid",
        "15|P|Fósforo|Phosphorus|30.974|nonmetal",
        "16|S|Azufre|Sulfur|32.06|nonmetal",
        "17|Cl|Cloro|Chlorine|35.45|halogen",
        "18|Ar|Argón|Argon|39.948|noble",
        "19|K|Potasio|Potassium|39.098|alkali",
        "20|Ca|Calcio|Calcium|40.078|alkaline",
        "21|Sc|Escandio|Scandium|44.956|transition",
        "22|Ti|Titanio|Titanium|47.867|transition",
        "23|V|Vanadio|Vanadium|50.942|transition",
        "24|Cr|Cromo|Chromium|51.996|transition",
        "25|Mn|Manganeso|Manganese|54.938|transition",
        "26|Fe|Hierro|Iron|55.845|transition",
        "27|Co|Cobalto|Cobalt|58.933|transition",
        "28|Ni|Níquel|Nickel|58.693|transition",
        "29|Cu|Cobre|Copper|63.546|transition",
        "30|Zn|Zinc|Zinc|65.38|transition",
        "31|Ga|Galio|Gallium|69.723|post",
        "32|Ge|Germanio|Germanium|72.630|metalloid",
        "33|As|Arsénico|Arsenic|74.922|metalloid",
        "34|Se|Selenio|Selenium|78.971|nonmetal",
        "35|Br|Bromo|Bromine|79.904|halogen",
        "36|Kr|Kriptón|Krypton|83.798|noble",
        "37|Rb|Rubidio|Rubidium|85.468|alkali",
        "38|Sr|Estroncio|Strontium|87.62|alkaline",
        "39|Y|Itrio|Yttrium|88.906|transition",
        "40|Zr|Circonio|Zirconium|91.224|transition",
        "41|Nb|Niobio|Niobium|92.906|transition",
        "42|Mo|Molibdeno|Molybdenum|95.95|transition",
        "43|Tc|Tecnecio|Technetium|98.0|transition",
        "44|Ru|Rutenio|Ruthenium|101.07|transition",
        "45|Rh|Rodio|Rhodium|102.91|transition",
        "46|Pd|Paladio|Palladium|106.42|transition",
        "47|Ag|Plata|Silver|107.87|transition",
        "48|Cd|Cadmio|Cadmium|112.41|transition",
        "49|In|Indio|Indium|114.82|post",
        "50|Sn|Estaño|Tin|118.71|post",
        "51|Sb|Antimonio|Antimony|121.76|metalloid",
        "52|Te|Telurio|Tellurium|127.60|metalloid",
        "53|I|Yodo|Iodine|126.90|halogen",
        "54|Xe|Xenón|Xenon|131.29|noble",
        "55|Cs|Cesio|Cesium|132.91|alkali",
        "56|Ba|Bario|Barium|137.33|alkaline",
        "57|La|Lantano|Lanthanum|138.91|lanthanide",
        "58|Ce|Cerio|Cerium|140.12|lanthanide",
        "59|Pr|Praseodimio|Praseodymium|140.91|lanthanide",
        "60|Nd|Neodimio|Neodymium|144.24|lanthanide",
        "61|Pm|Prometio|Promethium|145.0|lanthanide",
        "62|Sm|Samario|Samarium|150.36|lanthanide",
        "63|Eu|Europio|Europium|151.96|lanthanide",
        "64|Gd|Gadolinio|Gadolinium|157.25|lanthanide",
        "65|Tb|Terbio|Terbium|158.93|lanthanide",
        "66|Dy|Disprosio|Dysprosium|162.50|lanthanide",
        "67|Ho|Holmio|Holmium|164.93|lanthanide",
        "68|Er|Erbio|Erbium|167.26|lanthanide",
        "69|Tm|Tulio|Thulium|168.93|lanthanide",
        "70|Yb|Iterbio|Ytterbium|173.05|lanthanide",
        "71|Lu|Lutecio|Lutetium|174.97|lanthanide",
        "72|Hf|Hafnio|Hafnium|178.49|transition",
        "73|Ta|Tantalio|Tantalum|180.95|transition",
        "74|W|Wolframio|Tungsten|183.84|transition",
        "75|Re|Renio|Rhenium|186.21|transition",
        "76|Os|Osmio|Osmium|190.23|transition",
        "77|Ir|Iridio|Iridium|192.22|transition",
        "78|Pt|Platino|Platinum|195.08|transition",
        "79|Au|Oro|Gold|196.97|transition",
        "80|Hg|Mercurio|Mercury|200.59|transition",
        "81|Tl|Talio|Thallium|204.38|post",
        "82|Pb|Plomo|Lead|207.2|post",
        "83|Bi|Bismuto|Bismuth|208.98|post",
        "84|Po|Polonio|Polonium|209.0|metalloid",
        "85|At|Astato|Astatine|210.0|halogen",
        "86|Rn|Radón|Radon|222.0|noble",
        "87|Fr|Francio|Francium|223.0|alkali",
        "88|Ra|Radio|Radium|226.0|alkaline",
        "89|Ac|Actinio|Actinium|227.0|actinide",
        "90|Th|Torio|Thorium|232.04|actinide",
        "91|Pa|Protactinio|Protactinium|231.04|actinide",
        "92|U|Uranio|Uranium|238.03|actinide",
        "93|Np|Neptunio|Neptunium|237.0|actinide",
        "94|Pu|Plutonio|Plutonium|244.0|actinide",
        "95|Am|Americio|Americium|243.0|actinide",
        "96|Cm|Curio|Curium|247.0|actinide",
        "97|Bk|Berkelio|Berkelium|247.0|actinide",
        "98|Cf|Californio|Californium|251.0|actinide",
        "99|Es|Einstenio|Einsteinium|252.0|actinide",
        "100|Fm|Fermio|Fermium|257.0|actinide",
        "101|Md|Mendelevio|Mendelevium|258.0|actinide",
        "102|No|Nobelio|Nobelium|259.0|actinide",
        "103|Lr|Laurencio|Lawrencium|266.0|actinide",
        "104|Rf|Rutherfordio|Rutherfordium|267.0|transition",
        "105|Db|Dubnio|Dubnium|268.0|transition",
        "106|Sg|Seaborgio|Seaborgium|269.0|transition",
        "107|Bh|Bohrio|Bohrium|270.0|transition",
        "108|Hs|Hasio|Hassium|277.0|transition",
        "109|Mt|Meitnerio|Meitnerium|278.0|transition",
        "110|Ds|Darmstadtio|Darmstadtium|281.0|transition",
        "111|Rg|Roentgenio|Roentgenium|282.0|transition",
        "112|Cn|Copernicio|Copernicium|285.0|transition",
        "113|Nh|Nihonio|Nihonium|286.0|post",
        "114|Fl|Flerovio|Flerovium|289.0|post",
        "115|Mc|Moscovio|Moscovium|290.0|post",
        "116|Lv|Livermorio|Livermorium|293.0|post",
        "117|Ts|Teneso|Tennessine|294.0|halogen",
        "118|Og|Oganesón|Oganesson|294.0|noble",
    )

    /**
     * The rows are parsed on first access, using the field positions listed for RAW. A row with
     * too few fields or a non-numeric number or mass would throw during this first access.
     */
    val ALL: List<ChemicalElement> by lazy {
        RAW.map { line ->
            val parts = line.split('|')
            ChemicalElement(
                number = parts[0].toInt(),
                symbol = parts[1],
                nameEs = parts[2],
                nameEn = parts[3],
                mass = parts[4].toDouble(),
                groupType = parts[5],
            )
        }
    }

    /**
     * Keys are exact-case symbols, so the parser can tell a one-letter symbol followed by a second
     * capital ("CO", carbon plus oxygen) from a two-letter symbol ("Co", cobalt).
     */
    private val BY_SYMBOL: Map<String, ChemicalElement> by lazy {
        ALL.associateBy { it.symbol }
    }

    /**
     * Soporta fórmulas con subíndices, paréntesis y números de varios dígitos.
     */
    fun computeMolarMass(formula: String): Double? {
        // Only the space character is removed, so any other whitespace reaches the parser's else
        // branch and yields null.
        val f = formula.replace(" ", "")
        if (f.isEmpty()) return null
        // A one-element array serves as a mutable cursor that parseGroup and parseCount share
        // across recursive calls, since each of them advances it in place.
        val pos = intArrayOf(0)
        val counts = parseGroup(f, pos) ?: return null
        // The top-level parseGroup stops at an unmatched ')' without consuming it. For example,
        // "H2O)" stops at index 3 of length 4, so the formula is rejected here.
        if (pos[0] != f.length) return null
        // A zero count makes the total zero: "H0" computes 1.008 × 0 = 0.0, so it is rejected. An
        // empty group "()" gives the same result.
        if (counts <= 0.0) return null
        return counts
    }

    /**
     * Adds up the masses from the cursor until it reaches the end of the string or a ')'. The ')'
     * is left unconsumed so that the caller can decide whether it closes a group. Any unexpected
     * character or unknown symbol returns null.
     */
    private fun parseGroup(f: String, pos: IntArray): Double? {
        var total = 0.0
        while (pos[0] < f.length) {
            when {
                // The ')' is not consumed here. The '(' branch checks for it and consumes it,
                // while at top level the position check in computeMolarMass catches it.
                f[pos[0]] == ')' -> return total
                f[pos[0]] == '(' -> {
                    pos[0]++
                    val inner = parseGroup(f, pos) ?: return null
                    // A group that runs to the end of the string without closing, such as "(OH",
                    // fails here.
                    if (pos[0] >= f.length || f[pos[0]] != ')') return null
                    pos[0]++
                    val mult = parseCount(f, pos)
                    // For Ca(OH)2, the inner total is 15.999 + 1.008 = 17.007, and multiplying by
                    // 2 gives 34.014. Adding Ca's 40.078 then gives 74.092.
                    total += inner * mult
                }
                // A symbol is one uppercase letter plus at most one following lowercase letter. A
                // lowercase letter at the start of a token falls into the else branch.
                f[pos[0]].isUpperCase() -> {
                    val start = pos[0]
                    pos[0]++
                    if (pos[0] < f.length && f[pos[0]].isLowerCase()) pos[0]++
                    val sym = f.substring(start, pos[0])
                    // A symbol that is well formed but absent from the table, such as "Xy",
                    // rejects the whole formula.
                    val e = BY_SYMBOL[sym] ?: return null
                    val mult = parseCount(f, pos)
                    // For H2O, H adds 1.008 × 2 = 2.016 and O adds 15.999 × 1, for a total of
                    // 18.015.
                    total += e.mass * mult
                }
                else -> return null
            }
        }
        // Reached only at the end of the string. An empty group body contributes 0.0 to the group
        // total.
        return total
    }

    /**
     * Reads the run of digits that follows an element or a ')', and moves the cursor past it.
     */
    private fun parseCount(f: String, pos: IntArray): Int {
        var num = 0
        var digits = 0
        while (pos[0] < f.length && f[pos[0]].isDigit()) {
            // Builds the number in decimal, one digit at a time: "12" yields 1, then 1 × 10 + 2 =
            // 12.
            num = num * 10 + (f[pos[0]] - '0')
            pos[0]++
            digits++
        }
        // When no digits follow, the count defaults to 1, so a bare "O" counts once. An explicit
        // "0" still yields zero.
        return if (digits == 0) 1 else num
    }
}
