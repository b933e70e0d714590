/*
 * Turns calculator input text into numbers and formatted answers. Text passes through preprocess
 * and tokenize into tokens, and the Parser builds an Expr tree from them. evalExpr walks that tree
 * over complex values, using the chosen angle unit and a map of variable values, and evaluate
 * wraps the whole path and formats the result. compileToVm flattens a real-only tree into opcode
 * and constant arrays, so integration, root finding, plotting and meshes can run through
 * NativeCalcBridge. Kotlin loops take over when compilation fails or the native library is not
 * loaded. Symbolic differentiation, numeric limits, the vector, matrix, linear-system and
 * probability helpers, and the constant and unit catalogues all share the same parser and
 * formatter.
 */
package top.drarivan.calculatorblack991.data.engine

import java.util.Locale
import kotlin.math.E
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import top.drarivan.calculatorblack991.domain.model.AngleUnit
import top.drarivan.calculatorblack991.domain.model.ComplexVal
import top.drarivan.calculatorblack991.domain.model.NumberFormatMode
import top.drarivan.calculatorblack991.domain.model.PhysConstant
import top.drarivan.calculatorblack991.domain.model.UnitCategory
import top.drarivan.calculatorblack991.domain.model.UnitDef

/**
 * Motor matemático: parser recursivo descendente, evaluador con soporte complejo,
 * funciones trigonométricas con unidades DEG/RAD/GRA, derivada simbólica y
 * catálogos de constantes/unidades.
 */
object MathEngine {

    // -------------------------------------------------------------------------
    // Catálogos
    // -------------------------------------------------------------------------

    val CONSTANTS: List<PhysConstant> = listOf(
        PhysConstant("c", "Velocidad de la luz", "Speed of light", 2.99792458e8, "m/s"),
        PhysConstant("g", "Gravedad estándar", "Standard gravity", 9.80665, "m/s²"),
        PhysConstant("G", "Constante gravitacional", "Gravitational constant", 6.67430e-11, "m³/(kg·s²)"),
        PhysConstant("h", "Constante de Planck", "Planck constant", 6.62607015e-34, "J·s"),
        PhysConstant("kB", "Constante de Boltzmann", "Boltzmann constant", 1.380649e-23, "J/K"),
        PhysConstant("NA", "Número de Avogadro", "Avogadro constant", 6.02214076e23, "mol⁻¹"),
        PhysConstant("R", "Constante de gases ideales", "Molar gas constant", 8.314462618, "J/(mol·K)"),
        PhysConstant("e₀", "Carga elemental", "Elementary charge", 1.602176634e-19, "C"),
        PhysConstant("ε₀", "Permitividad del vacío", "Vacuum permittivity", 8.8541878128e-12, "F/m"),
        PhysConstant("μ₀", "Permeabilidad del vacío", "Vacuum permeability", 1.25663706212e-6, "N/A²"),
        PhysConstant("me", "Masa del electrón", "Electron mass", 9.1093837015e-31, "kg"),
        PhysConstant("mp", "Masa del protón", "Proton mass", 1.67262192369e-27, "kg")
    )

    /**
     * Each UnitDef carries two lambdas. The first maps a value in that unit to the category's
     * first unit, which uses the identity pair; the second maps back. A conversion therefore goes
     * through the base unit. For example, 5 km → 5 × 1000 = 5000 m → 5000 / 1609.344 ≈ 3.107 mi.
     * Temperature uses offsets rather than factors: 212 °F → (212 − 32) × 5/9 = 100 °C → 100 +
     * 273.15 = 373.15 K. Data sizes use powers of 1024, and a bit is 1/8 byte.
     */
    val UNIT_CATEGORIES: List<UnitCategory> = listOf(
        UnitCategory("length", "Longitud", "Length", listOf(
            UnitDef("m", "Metros", "Meters", { v -> v }, { v -> v }),
            UnitDef("km", "Kilómetros", "Kilometers", { v -> v * 1000.0 }, { v -> v / 1000.0 }),
            UnitDef("cm", "Centímetros", "Centimeters", { v -> v * 0.01 }, { v -> v / 0.01 }),
            UnitDef("mm", "Milímetros", "Millimeters", { v -> v * 0.001 }, { v -> v / 0.001 }),
            UnitDef("in", "Pulgadas", "Inches", { v -> v * 0.0254 }, { v -> v / 0.0254 }),
            UnitDef("ft", "Pies", "Feet", { v -> v * 0.3048 }, { v -> v / 0.3048 }),
            UnitDef("mi", "Millas", "Miles", { v -> v * 1609.344 }, { v -> v / 1609.344 })
        )),
        UnitCategory("mass", "Masa", "Mass", listOf(
            UnitDef("kg", "Kilogramos", "Kilograms", { v -> v }, { v -> v }),
            UnitDef("g", "Gramos", "Grams", { v -> v * 0.001 }, { v -> v * 1000.0 }),
            UnitDef("lb", "Libras", "Pounds", { v -> v * 0.45359237 }, { v -> v / 0.45359237 }),
            UnitDef("oz", "Onzas", "Ounces", { v -> v * 0.028349523125 }, { v -> v / 0.028349523125 }),
            UnitDef("t", "Toneladas", "Metric tons", { v -> v * 1000.0 }, { v -> v / 1000.0 })
        )),
        UnitCategory("temp", "Temperatura", "Temperature", listOf(
            UnitDef("°C", "Celsius", "Celsius", { v -> v }, { v -> v }),
            UnitDef("°F", "Fahrenheit", "Fahrenheit", { v -> (v - 32.0) * 5.0 / 9.0 }, { v -> v * 9.0 / 5.0 + 32.0 }),
            UnitDef("K", "Kelvin", "Kelvin", { v -> v - 273.15 }, { v -> v + 273.15 })
        )),
        UnitCategory("pressure", "Presión / Esfuerzo", "Pressure / Stress", listOf(
            UnitDef("Pa", "Pascales", "Pascals", { v -> v }, { v -> v }),
            UnitDef("kPa", "Kilopascales", "Kilopascals", { v -> v * 1e3 }, { v -> v / 1e3 }),
            UnitDef("MPa", "Megapascales", "Megapascals", { v -> v * 1e6 }, { v -> v / 1e6 }),
            UnitDef("bar", "Bar", "Bar", { v -> v * 1e5 }, { v -> v / 1e5 }),
            UnitDef("psi", "PSI", "PSI", { v -> v * 6894.757293 }, { v -> v / 6894.757293 }),
            UnitDef("atm", "Atmósferas", "Atmospheres", { v -> v * 101325.0 }, { v -> v / 101325.0 })
        )),
        UnitCategory("energy", "Energía", "Energy", listOf(
            UnitDef("J", "Julios", "Joules", { v -> v }, { v -> v }),
            UnitDef("kJ", "Kilojulios", "Kilojoules", { v -> v * 1e3 }, { v -> v / 1e3 }),
            UnitDef("cal", "Calorías", "Calories", { v -> v * 4.184 }, { v -> v / 4.184 }),
            UnitDef("kcal", "Kilocalorías", "Kilocalories", { v -> v * 4184.0 }, { v -> v / 4184.0 }),
            UnitDef("kWh", "Kilovatio-hora", "Kilowatt-hour", { v -> v * 3.6e6 }, { v -> v / 3.6e6 }),
            UnitDef("eV", "Electronvoltios", "Electronvolts", { v -> v * 1.602176634e-19 }, { v -> v / 1.602176634e-19 })
        )),
        UnitCategory("area", "Área", "Area", listOf(
            UnitDef("m²", "Metros²", "Square meters", { v -> v }, { v -> v }),
            UnitDef("cm²", "Centímetros²", "Square cm", { v -> v * 1e-4 }, { v -> v * 1e4 }),
            UnitDef("km²", "Kilómetros²", "Square km", { v -> v * 1e6 }, { v -> v * 1e-6 }),
            UnitDef("ha", "Hectáreas", "Hectares", { v -> v * 1e4 }, { v -> v * 1e-4 }),
            UnitDef("acre", "Acres", "Acres", { v -> v * 4046.8564224 }, { v -> v / 4046.8564224 }),
            UnitDef("ft²", "Pies²", "Square feet", { v -> v * 0.09290304 }, { v -> v / 0.09290304 })
        )),
        UnitCategory("volume", "Volumen", "Volume", listOf(
            UnitDef("L", "Litros", "Liters", { v -> v }, { v -> v }),
            UnitDef("mL", "Mililitros", "Milliliters", { v -> v * 0.001 }, { v -> v * 1000.0 }),
            UnitDef("m³", "Metros³", "Cubic meters", { v -> v * 1000.0 }, { v -> v * 0.001 }),
            UnitDef("gal", "Galones (US)", "US Gallons", { v -> v * 3.785411784 }, { v -> v / 3.785411784 }),
            UnitDef("fl oz", "Onzas líq.", "Fluid oz", { v -> v * 0.02957352956 }, { v -> v / 0.02957352956 })
        )),
        UnitCategory("speed", "Velocidad", "Speed", listOf(
            UnitDef("m/s", "Metros/seg", "Meters/sec", { v -> v }, { v -> v }),
            UnitDef("km/h", "Kilómetros/h", "Km/hour", { v -> v / 3.6 }, { v -> v * 3.6 }),
            UnitDef("mph", "Millas/h", "Miles/hour", { v -> v * 0.44704 }, { v -> v / 0.44704 }),
            UnitDef("kn", "Nudos", "Knots", { v -> v * 0.514444444 }, { v -> v / 0.514444444 }),
            UnitDef("Mach", "Mach", "Mach", { v -> v * 340.29 }, { v -> v / 340.29 })
        )),
        UnitCategory("power", "Potencia", "Power", listOf(
            UnitDef("W", "Vatios", "Watts", { v -> v }, { v -> v }),
            UnitDef("kW", "Kilovatios", "Kilowatts", { v -> v * 1e3 }, { v -> v / 1e3 }),
            UnitDef("MW", "Megavatios", "Megawatts", { v -> v * 1e6 }, { v -> v / 1e6 }),
            UnitDef("hp", "Caballos (hp)", "Horsepower", { v -> v * 745.699872 }, { v -> v / 745.699872 }),
            UnitDef("BTU/h", "BTU/h", "BTU/h", { v -> v * 0.29307107 }, { v -> v / 0.29307107 })
        )),
        UnitCategory("data", "Datos", "Digital Data", listOf(
            UnitDef("B", "Bytes", "Bytes", { v -> v }, { v -> v }),
            UnitDef("KB", "Kilobytes", "Kilobytes", { v -> v * 1024.0 }, { v -> v / 1024.0 }),
            UnitDef("MB", "Megabytes", "Megabytes", { v -> v * 1048576.0 }, { v -> v / 1048576.0 }),
            UnitDef("GB", "Gigabytes", "Gigabytes", { v -> v * 1073741824.0 }, { v -> v / 1073741824.0 }),
            UnitDef("TB", "Terabytes", "Terabytes", { v -> v * 1.099511627776e12 }, { v -> v / 1.099511627776e12 }),
            UnitDef("bit", "Bits", "Bits", { v -> v / 8.0 }, { v -> v * 8.0 })
        ))
    )

    // -------------------------------------------------------------------------
    // Tokenizer
    // -------------------------------------------------------------------------

    private enum class TokType { NUM, IDENT, OP, LPAREN, RPAREN, COMMA, END }
    private data class Tok(val type: TokType, val text: String)

    /**
     * Rewrites display symbols into the ASCII forms tokenize understands. Spaces are removed last,
     * so "2 pi" reaches the tokenizer as "2pi". Every typed "·" becomes "*" here, which means a
     * "·" token can only come from the implicit-multiplication step in tokenize. "√(" is matched
     * before bare "√", so the parenthesised form keeps its bracket. A bare "√" or "∛" stays after
     * the name, where tokenize skips it, so "√9" reads as sqrt 9 and not as the one name "sqrt9".
     * A "⁻¹" right after sin, cos, tan or cot stays part of that name, so "sin⁻¹(0.5)" is asin.
     */
    private fun preprocess(raw: String): String {
        var s = raw
        s = s.replace("×", "*").replace("÷", "/").replace("−", "-").replace("–", "-")
        s = s.replace("²", "^2").replace("³", "^3").replace(Regex("(?i)(?<!sin|cos|tan|cot)⁻¹"), "^(-1)")
        s = s.replace("√(", "sqrt(").replace("√", "sqrt√")
        s = s.replace("∛(", "cbrt(").replace("∛", "cbrt∛")
        s = s.replace("∫(", "int(").replace("Σ(", "sum(").replace("Π(", "prod(")
        s = s.replace("d/dx(", "deriv(")
        s = s.replace("π", "pi").replace("∞", "inf")
        s = s.replace("·", "*").replace(" ", "")
        return s
    }

    /**
     * Scans the preprocessed string once into tokens. A second pass then inserts implicit
     * multiplication and appends an END sentinel. Characters that fit no rule are skipped without
     * any error.
     */
    private fun tokenize(input: String): List<Tok> {
        val s = preprocess(input)
        val toks = mutableListOf<Tok>()
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                c.isDigit() || (c == '.' && i + 1 < s.length && s[i + 1].isDigit()) -> {
                    val start = i
                    while (i < s.length && (s[i].isDigit() || s[i] == '.')) i++
                    // notación científica: el exponente solo se consume si tiene dígitos
                    if (i < s.length && (s[i] == 'E' || (s[i] == 'e' &&
                                i + 1 < s.length && (s[i + 1] == '+' || s[i + 1] == '-' || s[i + 1].isDigit())))
                    ) {
                        // The exponent is kept only if at least one digit follows the optional
                        // sign. "1e5" is one NUM. In "2e" the "e" has nothing after it, so the
                        // result is NUM "2" and then IDENT "e", which is read as 2·e. In "3E" with
                        // no digits, the index does not move, so the number is just "3".
                        var expStart = i + 1
                        if (expStart < s.length && (s[expStart] == '+' || s[expStart] == '-')) expStart = i + 2
                        var expEnd = expStart
                        while (expEnd < s.length && s[expEnd].isDigit()) expEnd++
                        if (expEnd != expStart) i = expEnd
                    }
                    toks.add(Tok(TokType.NUM, s.substring(start, i)))
                }
                // Identifiers run over letters, digits and underscores. "x2" is therefore a single
                // name, while "2x" is NUM then IDENT, joined by the inserted multiplication.
                c.isLetter() || c == '_' -> {
                    val start = i
                    while (i < s.length && (s[i].isLetterOrDigit() || s[i] == '_' ||
                                s[i] == '⁻' || s[i] == '¹')
                    ) i++
                    toks.add(Tok(TokType.IDENT, s.substring(start, i)))
                }
                c == '(' -> { toks.add(Tok(TokType.LPAREN, "(")); i++ }
                c == ')' -> { toks.add(Tok(TokType.RPAREN, ")")); i++ }
                // ";" is accepted as an argument separator and produces the same COMMA token as
                // ",".
                c == ',' || c == ';' -> { toks.add(Tok(TokType.COMMA, ",")); i++ }
                c in "+-*/^!%∠" -> { toks.add(Tok(TokType.OP, c.toString())); i++ }
                else -> i++ // ignorar caracter desconocido
            }
        }
        // multiplicación implícita: valor seguido de (, IDENT o NUM -> 2(3), (2)(3), 2pi
        val out = mutableListOf<Tok>()
        // Implicit multiplication pass. It inserts a "·" operator between a token that ends a
        // value and one that starts a value. For example, "2(3)", "(2)(3)" and "2pi" each gain one
        // "·".
        for ((idx, t) in toks.withIndex()) {
            if (idx > 0) {
                val prev = toks[idx - 1]
                // A known function name does not end a value. So in "sin.5" the IDENT "sin"
                // followed by NUM ".5" gets no "·", and the parser later applies sin to .5. A
                // closing "!" or "%" does end a value, so "5!2" becomes 5!·2.
                val prevEndsValue = prev.type == TokType.NUM || prev.type == TokType.RPAREN ||
                        (prev.type == TokType.OP && (prev.text == "!" || prev.text == "%")) ||
                        (prev.type == TokType.IDENT && !isFunctionName(prev.text))
                val curStartsValue = t.type == TokType.LPAREN || t.type == TokType.IDENT ||
                        t.type == TokType.NUM
                if (prevEndsValue && curStartsValue) {
                    // IDENT seguido de '(' es llamada a función, no multiplicación
                    if (!(prev.type == TokType.IDENT && t.type == TokType.LPAREN)) {
                        // The text "·" marks the multiplication as implied. The parser relies on
                        // this to give it the same precedence as "*" or a higher one, then
                        // rewrites it to "*" in the tree.
                        out.add(Tok(TokType.OP, "·"))
                    }
                }
            }
            out.add(t)
        }
        // END closes the list, so the parser always has a terminal token to stop at.
        out.add(Tok(TokType.END, ""))
        return out
    }

    /**
     * Matching ignores case because of lowercase(Locale.US). tokenize uses this to block implicit
     * multiplication after a function name, and parsePrimary uses it to let a function take an
     * argument without parentheses.
     */
    private fun isFunctionName(name: String): Boolean = name.lowercase(Locale.US) in setOf(
        "sin", "cos", "tan", "asin", "acos", "atan",
        "sin⁻¹", "cos⁻¹", "tan⁻¹",
        "sinh", "cosh", "tanh", "asinh", "acosh", "atanh",
        "cot", "acot", "cot⁻¹", "sec", "csc",
        "sqrt", "cbrt", "nroot", "ln", "log", "log10", "logb", "exp", "abs",
        "floor", "ceil", "round", "sign",
        "ncr", "npr", "gcd", "lcm", "mod",
        "min", "max", "pol", "rec",
        "int", "deriv", "sum", "prod", "solve", "limit",
        "fact", "ran", "ranint"
    )

    // -------------------------------------------------------------------------
    // Parser recursivo descendente -> AST
    // -------------------------------------------------------------------------

    private class Parser(private val tokens: List<Tok>, private val impliedHighPrecedence: Boolean = false) {
        // Index of the next unread token. It only moves forward, through next().
        private var pos = 0

        // Reading past the end yields a synthetic END instead of throwing, so missing closing
        // tokens do not cause index errors.
        private fun peek(): Tok = tokens.getOrElse(pos) { Tok(TokType.END, "") }
        private fun next(): Tok = tokens.getOrElse(pos++) { Tok(TokType.END, "") }

        // Entry point of the grammar, and the lowest precedence level. It folds "+" and "-" from
        // the left: "8-3-2" becomes (8−3)−2 = 3. Parsing stops at the first token this level
        // cannot take.
        fun parseAddSub(): Expr {
            var left = parseMulDiv()
            while (peek().type == TokType.OP && (peek().text == "+" || peek().text == "-")) {
                val op = next().text
                val right = parseMulDiv()
                left = Expr.Binary(op, left, right)
            }
            return left
        }

        // Folds "*", "/" and "∠" from the left. When impliedHighPrecedence is false, "·" joins
        // this same level, so "6/2(3)" is (6/2)·3 = 9. When it is true, each operand is an
        // implied-multiplication group, so the same input is 6/(2·3) = 1.
        private fun parseMulDiv(): Expr {
            var left = if (impliedHighPrecedence) parseImpliedMul() else parseUnary()
            while (peek().type == TokType.OP &&
                (peek().text == "*" || peek().text == "/" || peek().text == "∠" ||
                        (!impliedHighPrecedence && peek().text == "·"))
            ) {
                val op = next().text
                val right = if (impliedHighPrecedence) parseImpliedMul() else parseUnary()
                left = Expr.Binary(if (op == "·") "*" else op, left, right)
            }
            return left
        }

        // Con precedencia alta, la multiplicación implícita se agrupa antes que * y /
        private fun parseImpliedMul(): Expr {
            // Used only with high precedence. It groups a chain of implied multiplications into
            // one operand before "*" or "/" see it.
            var left = parseUnary()
            while (peek().type == TokType.OP && peek().text == "·") {
                next()
                left = Expr.Binary("*", left, parseUnary())
            }
            return left
        }

        // A prefix sign binds more loosely than "^", so "-2^2" is −(2^2) = −4. A leading "+" is
        // dropped, and repeated signs nest, as in "--3".
        private fun parseUnary(): Expr {
            if (peek().type == TokType.OP && (peek().text == "+" || peek().text == "-")) {
                val op = next().text
                val operand = parseUnary()
                return if (op == "-") Expr.Unary("-", operand) else operand
            }
            return parsePow()
        }

        // The exponent is parsed through parseUnary, and that recursion makes "^"
        // right-associative and allows a signed exponent. "2^3^2" is 2^(3^2) = 512, and "2^-1" is
        // 0.5.
        private fun parsePow(): Expr {
            val base = parsePostfix()
            if (peek().type == TokType.OP && peek().text == "^") {
                next()
                val exp = parseUnary()
                return Expr.Binary("^", base, exp)
            }
            return base
        }

        // Applies any run of postfix "!" or "%" to the primary before a following "^" is read.
        // "3!^2" is therefore (3!)^2 = 36.
        private fun parsePostfix(): Expr {
            var node = parsePrimary()
            while (peek().type == TokType.OP && (peek().text == "!" || peek().text == "%")) {
                val op = next().text
                node = Expr.Unary(op, node)
            }
            return node
        }

        // Handles the smallest units. A NUM becomes a literal, a bracketed sub-expression is
        // parsed from the top level again, and a name becomes a call, a constant or a variable.
        // Any other token, such as a stray ")" or "*", or END, throws, and parse turns that into
        // null.
        private fun parsePrimary(): Expr {
            val t = peek()
            when (t.type) {
                TokType.NUM -> { next(); return Expr.Num(t.text.toDouble()) }
                TokType.LPAREN -> {
                    next()
                    val inner = parseAddSub()
                    // A missing ")" is accepted, so "(2+3" parses as 2+3.
                    if (peek().type == TokType.RPAREN) next()
                    return inner
                }
                TokType.IDENT -> {
                    next()
                    val name = t.text.lowercase(Locale.US)
                    // A name directly followed by "(" is always a call, even if it is not a known
                    // function. An empty list, as in "ran()", yields a call with no arguments.
                    if (peek().type == TokType.LPAREN) {
                        next() // (
                        val args = mutableListOf<Expr>()
                        if (peek().type != TokType.RPAREN && peek().type != TokType.END) {
                            args.add(parseAddSub())
                            while (peek().type == TokType.COMMA) {
                                next()
                                args.add(parseAddSub())
                            }
                        }
                        if (peek().type == TokType.RPAREN) next()
                        return Expr.Call(name, args)
                    }
                    // A known function without parentheses takes the next unary expression as its
                    // single argument. For example, "sin-.5" is sin(−0.5).
                    if (isFunctionName(name)) {
                        // función sin paréntesis: aplicar a siguiente primario
                        val arg = parseUnary()
                        return Expr.Call(name, listOf(arg))
                    }
                    // Names are already lowercased here, so "PI" and "Pi" both give π. "e" is
                    // Euler's number and "i" is the imaginary unit. Any other name becomes a
                    // variable, to be looked up at evaluation time.
                    return when (name) {
                        "pi" -> Expr.Num(PI)
                        "e" -> Expr.Num(E)
                        "i" -> Expr.ImagUnit
                        "inf" -> Expr.Num(Double.POSITIVE_INFINITY)
                        else -> Expr.Var(name)
                    }
                }
                else -> throw IllegalStateException("Unexpected token ${t.text}")
            }
        }
    }

    // -------------------------------------------------------------------------
    // Compilación a bytecode del VM nativo
    // -------------------------------------------------------------------------
    fun compileToVm(expr: Expr): CompiledVm? {
        // Builds postfix code: operands are emitted before their operator. Literals go into consts
        // and are referenced by index from a packed opcode. The result is either the full program
        // or null, with nothing in between.
        val opcodes = ArrayList<Int>()
        val consts = ArrayList<Double>()

        // Every literal gets a new slot, even when the same value already occurs, so slot indexes
        // follow emission order.
        fun emitConst(value: Double) {
            val idx = consts.size
            consts.add(value)
            opcodes.add(NativeCalcBridge.packOp(NativeCalcBridge.OP_PUSH_CONST, idx))
        }

        // The index given to each name must match the slot order of buildVars10, because the
        // native side reads variables from that 10-element array. Any other name makes the whole
        // expression uncompilable.
        fun emitVar(name: String): Boolean {
            val vIdx = when (name.lowercase(Locale.US)) {
                "x" -> 0
                "y" -> 1
                "z" -> 2
                "t" -> 3
                "a" -> 4
                "b" -> 5
                "c" -> 6
                "d" -> 7
                "m" -> 8
                "ans" -> 9
                else -> return false
            }
            opcodes.add(NativeCalcBridge.packOp(NativeCalcBridge.OP_LOAD_VAR, vIdx))
            return true
        }

        // Walks the tree depth-first and left-to-right. "2*x+1" emits: const 2, var x, the "*"
        // code, const 1, the "+" code. Returning false anywhere aborts the whole compilation.
        fun visit(e: Expr): Boolean {
            when (e) {
                is Expr.Num -> {
                    emitConst(e.value)
                    return true
                }
                is Expr.Var -> {
                    return emitVar(e.name)
                }
                is Expr.ImagUnit -> {
                    // Los valores complejos no se pueden compilar al VM nativo
                    return false
                }
                is Expr.Unary -> {
                    // The child's code is emitted first, so the unary code acts on the value it
                    // just produced.
                    if (!visit(e.child)) return false
                    when (e.op) {
                        "-" -> opcodes.add(NativeCalcBridge.OP_NEG)
                        "%" -> {
                            // Percent compiles to multiplying by 0.01, using the same code as "*".
                            // Compiled code has nothing matching the a ± b% rule in evalExpr.
                            emitConst(0.01)
                            opcodes.add(NativeCalcBridge.OP_MUL)
                        }
                        "!" -> opcodes.add(NativeCalcBridge.OP_FACT)
                        else -> return false
                    }
                    return true
                }
                is Expr.Binary -> {
                    // Both operands must compile. Any operator other than + - * / ^, including
                    // "∠", makes compilation fail.
                    if (!visit(e.left) || !visit(e.right)) return false
                    when (e.op) {
                        "+" -> opcodes.add(NativeCalcBridge.OP_ADD)
                        "-" -> opcodes.add(NativeCalcBridge.OP_SUB)
                        "*" -> opcodes.add(NativeCalcBridge.OP_MUL)
                        "/" -> opcodes.add(NativeCalcBridge.OP_DIV)
                        "^" -> opcodes.add(NativeCalcBridge.OP_POW)
                        else -> return false
                    }
                    return true
                }
                is Expr.Call -> {
                    val args = e.args
                    // Each supported function needs its exact arity, and its arguments are emitted
                    // in order before the function code. Names with no case here, such as cot,
                    // min, pol, int or nroot, make the whole expression uncompilable, so callers
                    // fall back to evalExpr.
                    return when (e.name) {
                        "sin" -> if (args.size == 1 && visit(args[0])) { opcodes.add(NativeCalcBridge.OP_SIN); true } else false
                        "cos" -> if (args.size == 1 && visit(args[0])) { opcodes.add(NativeCalcBridge.OP_COS); true } else false
                        "tan" -> if (args.size == 1 && visit(args[0])) { opcodes.add(NativeCalcBridge.OP_TAN); true } else false
                        "asin", "sin⁻¹" -> if (args.size == 1 && visit(args[0])) { opcodes.add(NativeCalcBridge.OP_ASIN); true } else false
                        "acos", "cos⁻¹" -> if (args.size == 1 && visit(args[0])) { opcodes.add(NativeCalcBridge.OP_ACOS); true } else false
                        "atan", "tan⁻¹" -> if (args.size == 1 && visit(args[0])) { opcodes.add(NativeCalcBridge.OP_ATAN); true } else false
                        "exp" -> if (args.size == 1 && visit(args[0])) { opcodes.add(NativeCalcBridge.OP_EXP); true } else false
                        "log", "log10" -> {
                            // One argument selects the single-argument log code. Two arguments
                            // share code 24 with logb, with the first argument emitted first.
                            if (args.size == 1) {
                                if (visit(args[0])) { opcodes.add(NativeCalcBridge.OP_LOG10); true } else false
                            } else if (args.size == 2) {
                                if (visit(args[0]) && visit(args[1])) { opcodes.add(NativeCalcBridge.OP_LOG_BASE); true } else false
                            } else false
                        }
                        "ln" -> if (args.size == 1 && visit(args[0])) { opcodes.add(NativeCalcBridge.OP_LN); true } else false
                        "logb" -> if (args.size == 2 && visit(args[0]) && visit(args[1])) { opcodes.add(NativeCalcBridge.OP_LOG_BASE); true } else false
                        "sqrt" -> if (args.size == 1 && visit(args[0])) { opcodes.add(NativeCalcBridge.OP_SQRT); true } else false
                        "cbrt" -> if (args.size == 1 && visit(args[0])) { opcodes.add(NativeCalcBridge.OP_CBRT); true } else false
                        "sinh" -> if (args.size == 1 && visit(args[0])) { opcodes.add(NativeCalcBridge.OP_SINH); true } else false
                        "cosh" -> if (args.size == 1 && visit(args[0])) { opcodes.add(NativeCalcBridge.OP_COSH); true } else false
                        "tanh" -> if (args.size == 1 && visit(args[0])) { opcodes.add(NativeCalcBridge.OP_TANH); true } else false
                        "asinh" -> if (args.size == 1 && visit(args[0])) { opcodes.add(NativeCalcBridge.OP_ASINH); true } else false
                        "acosh" -> if (args.size == 1 && visit(args[0])) { opcodes.add(NativeCalcBridge.OP_ACOSH); true } else false
                        "atanh" -> if (args.size == 1 && visit(args[0])) { opcodes.add(NativeCalcBridge.OP_ATANH); true } else false
                        "abs" -> if (args.size == 1 && visit(args[0])) { opcodes.add(NativeCalcBridge.OP_ABS); true } else false
                        "floor" -> if (args.size == 1 && visit(args[0])) { opcodes.add(NativeCalcBridge.OP_FLOOR); true } else false
                        "ceil" -> if (args.size == 1 && visit(args[0])) { opcodes.add(NativeCalcBridge.OP_CEIL); true } else false
                        "round" -> if (args.size == 1 && visit(args[0])) { opcodes.add(NativeCalcBridge.OP_ROUND); true } else false
                        "mod" -> if (args.size == 2 && visit(args[0]) && visit(args[1])) { opcodes.add(NativeCalcBridge.OP_MOD); true } else false
                        "ncr" -> if (args.size == 2 && visit(args[0]) && visit(args[1])) { opcodes.add(NativeCalcBridge.OP_NCR); true } else false
                        "npr" -> if (args.size == 2 && visit(args[0]) && visit(args[1])) { opcodes.add(NativeCalcBridge.OP_NPR); true } else false
                        "gcd" -> if (args.size == 2 && visit(args[0]) && visit(args[1])) { opcodes.add(NativeCalcBridge.OP_GCD); true } else false
                        "lcm" -> if (args.size == 2 && visit(args[0]) && visit(args[1])) { opcodes.add(NativeCalcBridge.OP_LCM); true } else false
                        else -> false
                    }
                }
            }
        }

        // Only a tree that compiled completely becomes a CompiledVm. The arrays built before a
        // failure are thrown away.
        return if (visit(expr)) {
            CompiledVm(opcodes.toIntArray(), consts.toDoubleArray())
        } else {
            null
        }
    }

    // -------------------------------------------------------------------------
    // Evaluador
    // -------------------------------------------------------------------------

    fun parse(input: String, impliedHighPrecedence: Boolean = false): Expr? {
        // Blank input returns null without tokenizing. Any exception from tokenizing or parsing,
        // such as an unexpected token or a malformed number, also returns null instead of
        // escaping.
        if (input.isBlank()) return null
        return runCatching { Parser(tokenize(input), impliedHighPrecedence).parseAddSub() }.getOrNull()
    }

    /**
     * Evalúa [expression]. [vars] permite valores para x, y, ans, etc.
     * Devuelve [EvalOutput] con resultado exacto/aproximado o mensaje de error.
     */
    fun evaluate(
        expression: String,
        angleUnit: AngleUnit,
        vars: Map<String, Double>,
        format: NumberFormatMode = NumberFormatMode.NORM,
        impliedHighPrecedence: Boolean = false,
        pctAdditive: Boolean = true
    ): EvalOutput {
        // Goes from parse to evalExpr, then a finiteness check, then formatting, and collects the
        // optional extra views. A parse failure gives Syntax ERROR. A non-finite value or any
        // exception gives Math ERROR.
        val expr = parse(expression, impliedHighPrecedence) ?: return EvalOutput(error = "Syntax ERROR")
        return runCatching {
            val value = evalExpr(expr, angleUnit, vars, pctAdditive)
            // runCatching is inline, so this return leaves evaluate directly with the error and
            // skips formatting.
            if (!value.isFinite()) return EvalOutput(error = "Math ERROR")
            val exact = formatComplex(value, format)
            // The fraction is filled in only for real results, and only when bestRational returns
            // a pair with a denominator above 1. A whole-number result therefore shows no
            // fraction.
            val aprox = if (value.isReal()) {
                NativeCalcBridge.bestRational(value.re, 10_000)?.let { (p, q) ->
                    if (q > 1) "${p}/${q}" else null
                }
            } else null
            // Si es entero muestra factorización prima
            val factorization = if (value.isReal() && abs(value.re - kotlin.math.round(value.re)) < 1e-9 && value.re >= 2.0 && value.re <= 1e15) {
                // Factorization runs only for a real value within 1e-9 of a whole number between 2
                // and 1e15. The value is rounded to a Long first. Each returned (prime, exponent)
                // pair is shown as p^e, or just p when the exponent is 1, and the pairs are joined
                // with " × ".
                val n = kotlin.math.round(value.re).toLong()
                NativeCalcBridge.primeFactorize(n).takeIf { it.isNotEmpty() }
                    ?.joinToString(" × ") { (p, e) -> if (e > 1) "${p}^${e}" else "${p}" }
            } else null
            EvalOutput(value, exact, aprox, factorization)
        }.getOrElse {
            // Any exception thrown while evaluating or formatting ends up here as Math ERROR.
            EvalOutput(error = "Math ERROR")
        }
    }

    /**
     * Converts user angles into the radians that kotlin.math expects. In DEG, 180 becomes π; in
     * GRA, 200 becomes π.
     */
    private fun toRad(x: Double, angle: AngleUnit): Double = when (angle) {
        AngleUnit.DEG -> x * (PI / 180.0)
        AngleUnit.RAD -> x
        AngleUnit.GRA -> x * (PI / 200.0)
    }

    /**
     * The inverse of toRad, applied to results of the inverse trig functions. π radians reads as
     * 180 in DEG and 200 in GRA.
     */
    private fun fromRad(x: Double, angle: AngleUnit): Double = when (angle) {
        AngleUnit.DEG -> x * (180.0 / PI)
        AngleUnit.RAD -> x
        AngleUnit.GRA -> x * (200.0 / PI)
    }

    /**
     * Evaluates the tree recursively into a ComplexVal. A variable missing from vars reads as 0,
     * and names are looked up in lowercase. pctAdditive only decides how a percent on the right of
     * "+" or "-" is read.
     */
    private fun evalExpr(e: Expr, angle: AngleUnit, vars: Map<String, Double>, pctAdditive: Boolean = true): ComplexVal = when (e) {
        is Expr.Num -> ComplexVal(e.value, 0.0)
        is Expr.ImagUnit -> ComplexVal(0.0, 1.0)
        is Expr.Var -> ComplexVal(vars[e.name.lowercase(Locale.US)] ?: 0.0, 0.0)
        is Expr.Unary -> {
            // Negation flips both parts and "%" scales both parts by 0.01. Factorial uses only the
            // real part and always returns a real number.
            val v = evalExpr(e.child, angle, vars, pctAdditive)
            when (e.op) {
                "-" -> ComplexVal(-v.re, -v.im)
                "%" -> ComplexVal(v.re * 0.01, v.im * 0.01)
                "!" -> ComplexVal(NativeCalcBridge.factorial(v.re), 0.0)
                else -> ComplexVal(Double.NaN)
            }
        }
        is Expr.Binary -> {
            // The left side is evaluated first, because the percent rule needs its value as the
            // base.
            val l = evalExpr(e.left, angle, vars, pctAdditive)
            val right = e.right
            // a ± b% se calcula como a ± a·b/100
            if (pctAdditive && (e.op == "+" || e.op == "-") && right is Expr.Unary && right.op == "%") {
                // With pctAdditive, "200 + 10%" gives 200 + 200·10·0.01 = 220, and "200 − 10%"
                // gives 180. Only the real part of the percentage is used. Other operators, such
                // as "200*10%", go through the general path and give 20.
                val pct = evalExpr(right.child, angle, vars, pctAdditive)
                val deltaRe = l.re * pct.re * 0.01
                val deltaIm = l.im * pct.re * 0.01
                if (e.op == "+") ComplexVal(l.re + deltaRe, l.im + deltaIm)
                else ComplexVal(l.re - deltaRe, l.im - deltaIm)
            } else {
                val r = evalExpr(e.right, angle, vars, pctAdditive)
                when (e.op) {
                    "+" -> ComplexVal(l.re + r.re, l.im + r.im)
                    "-" -> ComplexVal(l.re - r.re, l.im - r.im)
                    "*" -> ComplexVal(l.re * r.re - l.im * r.im, l.re * r.im + l.im * r.re)
                    "/" -> {
                        // Complex division multiplies by the conjugate. A divisor of exactly 0 +
                        // 0i yields NaN, which evaluate turns into Math ERROR.
                        val den = r.re * r.re + r.im * r.im
                        if (den == 0.0) ComplexVal(Double.NaN)
                        else ComplexVal(
                            (l.re * r.re + l.im * r.im) / den,
                            (l.im * r.re - l.re * r.im) / den
                        )
                    }
                    "^" -> {
                        // The real pow is used when the base is non-negative or the exponent is
                        // within 1e-12 of a whole number, so (−2)^3 = −8 stays real. (−8)^(1/3)
                        // has a non-whole exponent and a negative base, so it takes the complex
                        // path.
                        if (l.isReal() && r.isReal() && (l.re >= 0 || abs(r.re - kotlin.math.round(r.re)) < 1e-12)) {
                            ComplexVal(l.re.pow(r.re), 0.0)
                        } else if (NativeCalcBridge.isNativeLoaded()) {
                            // The native complex power writes the real and imaginary parts into
                            // out. A false return becomes NaN.
                            val out = DoubleArray(2)
                            val success = NativeCalcBridge.nativeComplexPow(l.re, l.im, r.re, r.im, out)
                            if (success) ComplexVal(out[0], out[1]) else ComplexVal(Double.NaN)
                        } else {
                            // Alternativa en Kotlin si la biblioteca nativa no está cargada
                            val modulus = hypot(l.re, l.im)
                            // Computes z^w as exp(w·ln z), where ln z = ln|z| + iθ. For (−1)^0.5:
                            // modulus 1, θ = π, lnMod 0, newMod 0 and newTheta π/2, which gives
                            // (cos π/2, sin π/2) ≈ i.
                            val theta = atan2(l.im, l.re)
                            val lnMod = ln(modulus)
                            val newMod = r.re * lnMod - r.im * theta
                            val newTheta = r.re * theta + r.im * lnMod
                            val rMod = exp(newMod)
                            ComplexVal(rMod * cos(newTheta), rMod * sin(newTheta))
                        }
                    }
                    "∠" -> {
                        // r ∠ θ -> (r*cosθ, r*senθ)
                        val rad = toRad(r.re, angle)
                        // The polar-to-rectangular operator uses only the real parts of both
                        // sides. Its angle follows the current unit, so in DEG "2∠90" ≈ 0 + 2i.
                        ComplexVal(l.re * cos(rad), l.re * sin(rad))
                    }
                    else -> ComplexVal(Double.NaN)
                }
            }
        }
        is Expr.Call -> evalCall(e.name, e.args, angle, vars, pctAdditive)
    }

    /**
     * The calculus forms int, deriv, sum, prod, limit and solve run first and evaluate their first
     * argument themselves, substituting x. Every other function evaluates all arguments and then
     * branches on complex or real input. A calculus name with too few arguments falls through to
     * the generic table, which has no entry for it and returns NaN.
     */
    private fun evalCall(name: String, args: List<Expr>, angle: AngleUnit, vars: Map<String, Double>, pctAdditive: Boolean = true): ComplexVal {
        // Calculus Functions (Bypass standard real/complex pre-evaluation of args)
        if (name == "int" && args.size >= 3) {
            // int(f, a, b) integrates the first argument in x between the real parts of the second
            // and third arguments. Any extra arguments are ignored.
            val a = evalExpr(args[1], angle, vars, pctAdditive).re
            val b = evalExpr(args[2], angle, vars, pctAdditive).re
            val compiled = compileToVm(args[0])
            if (compiled != null && NativeCalcBridge.isNativeLoaded()) {
                val v = buildVars10(vars)
                // The native Gauss–Kronrod path needs both a compiled integrand and the loaded
                // library. The current variables are passed in buildVars10 order.
                val res = NativeCalcBridge.nativeIntegrateGK15(compiled.opcodes, compiled.consts, a, b, angle.nativeCode, v)
                return ComplexVal(res)
            } else {
                // Fallback Simpson's 1/3
                val n = 200
                // Composite Simpson rule with 200 intervals, which is 201 samples weighted 1, 4,
                // 2, 4, …, 2, 4, 1 and scaled by h/3. For int(x, 0, 2), h = 0.01 and the result is
                // 2. The rule is exact for polynomials up to cubic.
                val h = (b - a) / n
                var sum = 0.0
                for (i in 0..n) {
                    val xi = a + i * h
                    val coeff = if (i == 0 || i == n) 1.0 else if (i % 2 == 1) 4.0 else 2.0
                    // Adding a map replaces only x in the copy. Every other variable keeps its
                    // caller value, and the caller's map is not modified.
                    val fVal = evalExpr(args[0], angle, vars + mapOf("x" to xi), pctAdditive).re
                    sum += coeff * fVal
                }
                return ComplexVal(sum * h / 3.0)
            }
        }
        if (name == "deriv" && args.size >= 2) {
            // Central difference with a step scaled to the point: at 0 the step is 1e-6, at 1000
            // it is 1e-3. Only real parts of the samples are used.
            val point = evalExpr(args[1], angle, vars, pctAdditive).re
            val eps = max(1.0, abs(point)) * 1e-6
            val fPlus = evalExpr(args[0], angle, vars + mapOf("x" to (point + eps)), pctAdditive).re
            val fMinus = evalExpr(args[0], angle, vars + mapOf("x" to (point - eps)), pctAdditive).re
            return ComplexVal((fPlus - fMinus) / (2 * eps))
        }
        if (name == "sum" || name == "prod") {
            if (args.size >= 3) {
                // Bounds are truncated toward zero, so 2.9 counts as 2. The index is bound to x,
                // so sum(x^2, 1, 3) = 1 + 4 + 9 = 14.
                val start = evalExpr(args[1], angle, vars, pctAdditive).re.toInt()
                val end = evalExpr(args[2], angle, vars, pctAdditive).re.toInt()
                var res = if (name == "sum") 0.0 else 1.0
                // At most 10001 terms are taken. If end < start the range is empty, which leaves 0
                // for sum and 1 for prod.
                val safeEnd = minOf(end, start + 10_000) // límite de seguridad
                for (k in start..safeEnd) {
                    val newVars = vars + mapOf("x" to k.toDouble())
                    val v = evalExpr(args[0], angle, newVars, pctAdditive).re
                    res = if (name == "sum") res + v else res * v
                }
                return ComplexVal(res)
            }
        }
        if (name == "limit" && args.size >= 2) {
            // limit(f, a) returns only the two-sided value from computeLimitAst. That value is NaN
            // when the two sides disagree.
            val a = evalExpr(args[1], angle, vars, pctAdditive).re
            val limRes = computeLimitAst(args[0], a, angle, vars)
            return ComplexVal(limRes.twoSided)
        }
        if (name == "solve" && args.size >= 1) {
            // Roots are searched only on [−100, 100] and only through the native path. The first
            // root reported is returned. With no compiled form, no native library or no root, the
            // result is NaN.
            val compiled = compileToVm(args[0])
            if (compiled != null && NativeCalcBridge.isNativeLoaded()) {
                val outRoots = DoubleArray(16)
                val count = NativeCalcBridge.nativeFindRootsBrent(compiled.opcodes, compiled.consts, -100.0, 100.0, angle.nativeCode, buildVars10(vars), outRoots)
                if (count > 0) {
                    return ComplexVal(outRoots[0])
                }
            }
            return ComplexVal(Double.NaN)
        }

        // Arguments not supplied read as 0 + 0i, so single-argument functions can read b freely.
        val vals = args.map { evalExpr(it, angle, vars, pctAdditive) }
        val a = vals.getOrElse(0) { ComplexVal(0.0) }
        val b = vals.getOrElse(1) { ComplexVal(0.0) }
        
        // A complex first argument goes to the native complex version when the function has a code
        // here. Functions without a code continue below with the real part only.
        if (!a.isReal()) {
            // Funciones elementales complejas en la biblioteca nativa
            val funcCode = when (name) {
                "sin" -> NativeCalcBridge.CX_SIN
                "cos" -> NativeCalcBridge.CX_COS
                "tan" -> NativeCalcBridge.CX_TAN
                "asin", "sin⁻¹" -> NativeCalcBridge.CX_ASIN
                "acos", "cos⁻¹" -> NativeCalcBridge.CX_ACOS
                "atan", "tan⁻¹" -> NativeCalcBridge.CX_ATAN
                "sinh" -> NativeCalcBridge.CX_SINH
                "cosh" -> NativeCalcBridge.CX_COSH
                "tanh" -> NativeCalcBridge.CX_TANH
                "exp" -> NativeCalcBridge.CX_EXP
                "ln" -> NativeCalcBridge.CX_LN
                "log", "log10" -> NativeCalcBridge.CX_LOG10
                "sqrt" -> NativeCalcBridge.CX_SQRT
                else -> 0
            }
            if (funcCode != 0) {
                // A null result from the native call falls through to the real table, and the
                // imaginary part is dropped.
                val result = NativeCalcBridge.complexUnary(funcCode, a.re, a.im)
                if (result != null) {
                    return ComplexVal(result.first, result.second)
                }
            }
            // For a complex argument, abs is the modulus: abs(3+4i) = 5.
            if (name == "abs") {
                return ComplexVal(hypot(a.re, a.im))
            }
        }
        // From here on only real parts are used. x is the first argument and y the second.
        val x = a.re
        val y = b.re
        // Direct trig functions convert their input with toRad, and inverse ones convert their
        // output with fromRad. With two arguments, log takes the first as the base: log(2, 8) = ln
        // 8 / ln 2 = 3. nroot(3, 27) = 27^(1/3) = 3. Integer functions truncate to Long first. mod
        // follows the sign of the dividend, so −7 mod 3 = −1. ranint includes both ends, and its
        // upper bound is raised to at least the lower one. Unknown names give NaN.
        val r = when (name) {
            "sin" -> kotlin.math.sin(toRad(x, angle))
            "cos" -> kotlin.math.cos(toRad(x, angle))
            "tan" -> kotlin.math.tan(toRad(x, angle))
            "cot" -> 1.0 / kotlin.math.tan(toRad(x, angle))
            "sec" -> 1.0 / kotlin.math.cos(toRad(x, angle))
            "csc" -> 1.0 / kotlin.math.sin(toRad(x, angle))
            "asin", "sin⁻¹" -> fromRad(kotlin.math.asin(x), angle)
            "acos", "cos⁻¹" -> fromRad(kotlin.math.acos(x), angle)
            "atan", "tan⁻¹" -> fromRad(kotlin.math.atan(x), angle)
            "acot", "cot⁻¹" -> fromRad(kotlin.math.atan(1.0 / x), angle)
            "sinh" -> kotlin.math.sinh(x)
            "cosh" -> kotlin.math.cosh(x)
            "tanh" -> kotlin.math.tanh(x)
            "asinh" -> kotlin.math.asinh(x)
            "acosh" -> kotlin.math.acosh(x)
            "atanh" -> kotlin.math.atanh(x)
            "ln" -> kotlin.math.ln(x)
            "log", "log10" -> if (args.size >= 2) kotlin.math.ln(y) / kotlin.math.ln(x) else kotlin.math.log10(x)
            "logb" -> kotlin.math.ln(y) / kotlin.math.ln(x)
            "exp" -> kotlin.math.exp(x)
            "sqrt" -> {
                // A negative real square root returns a pure imaginary value, so sqrt(−4) = 2i. It
                // does not give NaN.
                if (x < 0) return ComplexVal(0.0, sqrt(-x)) // raíz imaginaria pura
                sqrt(x)
            }
            "cbrt" -> kotlin.math.cbrt(x)
            "nroot" -> if (args.size >= 2) y.pow(1.0 / x) else sqrt(x)
            "abs" -> kotlin.math.abs(x)
            "floor" -> kotlin.math.floor(x)
            "ceil" -> kotlin.math.ceil(x)
            "round" -> kotlin.math.round(x)
            "ncr" -> NativeCalcBridge.nCr(x.toLong(), y.toLong())
            "npr" -> NativeCalcBridge.nPr(x.toLong(), y.toLong())
            "gcd" -> NativeCalcBridge.gcd(x.toLong(), y.toLong()).toDouble()
            "lcm" -> NativeCalcBridge.lcm(x.toLong(), y.toLong()).toDouble()
            "mod" -> x % y
            "min" -> kotlin.math.min(x, y)
            "max" -> kotlin.math.max(x, y)
            "pol" -> hypot(x, y) // modo rectangular->polar: módulo
            "rec" -> kotlin.math.cos(toRad(y, angle)) * x
            "ran" -> kotlin.random.Random.nextDouble()
            "ranint" -> kotlin.random.Random.nextInt(x.toInt(), y.toInt().coerceAtLeast(x.toInt()) + 1).toDouble()
            "sign" -> kotlin.math.sign(x)
            else -> Double.NaN
        }
        // Every real-table result is wrapped as a real ComplexVal.
        return ComplexVal(r)
    }

    // -------------------------------------------------------------------------
    // Derivada simbólica
    // -------------------------------------------------------------------------

    /** Deriva la expresión respecto a [varName] y la devuelve como texto simplificado. */
    fun symbolicDerivative(expression: String, varName: String = "x"): String {
        // Parses with default precedence, differentiates, simplifies, then prints. d/dx of "x^2"
        // starts as (2·x^1)·1 and simplifies to "2*x".
        val expr = parse(expression) ?: return "Syntax ERROR"
        val d = diff(expr, varName)
        return exprToString(simplify(d))
    }

    /**
     * Applies the differentiation rules structurally and never evaluates anything. Variables are
     * compared to v ignoring case. A unary operator other than "-", such as "!" or "%", and any
     * operator without a rule, differentiate to 0.
     */
    private fun diff(e: Expr, v: String): Expr = when (e) {
        is Expr.Num, is Expr.ImagUnit -> Expr.Num(0.0)
        is Expr.Var -> Expr.Num(if (e.name.equals(v, true)) 1.0 else 0.0)
        is Expr.Unary -> if (e.op == "-") Expr.Unary("-", diff(e.child, v)) else Expr.Num(0.0)
        is Expr.Binary -> {
            val f = e.left; val g = e.right
            when (e.op) {
                "+" -> Expr.Binary("+", diff(f, v), diff(g, v))
                "-" -> Expr.Binary("-", diff(f, v), diff(g, v))
                "*" -> Expr.Binary("+",
                    Expr.Binary("*", diff(f, v), g),
                    Expr.Binary("*", f, diff(g, v)))
                "/" -> Expr.Binary("/",
                    Expr.Binary("-", Expr.Binary("*", diff(f, v), g), Expr.Binary("*", f, diff(g, v))),
                    Expr.Binary("^", g, Expr.Num(2.0)))
                "^" -> {
                    // The power rule is used only when the exponent node is a literal. "x^-2" has
                    // a unary minus node as its exponent, so it takes the general f^g·(g'·ln f +
                    // g·f'/f) rule below.
                    if (g is Expr.Num) {
                        // n * f^(n-1) * f'
                        val n = g.value
                        Expr.Binary("*",
                            Expr.Binary("*", Expr.Num(n), Expr.Binary("^", f, Expr.Num(n - 1))),
                            diff(f, v))
                    } else {
                        // f^g * (g' ln f + g f'/f)  — usamos general con ln
                        Expr.Binary("*",
                            e,
                            Expr.Binary("+",
                                Expr.Binary("*", diff(g, v), Expr.Call("ln", listOf(f))),
                                Expr.Binary("*", g, Expr.Binary("/", diff(f, v), f))))
                    }
                }
                else -> Expr.Num(0.0)
            }
        }
        is Expr.Call -> {
            // Chain rule on the first argument only: the outer derivative times u. Functions with
            // no rule here, such as log or asin, get an outer derivative of 0, so the whole term
            // simplifies to 0.
            val f = e.args.firstOrNull() ?: Expr.Num(0.0)
            val u = diff(f, v)
            val derivFn: Expr = when (e.name) {
                "sin" -> Expr.Call("cos", listOf(f))
                "cos" -> Expr.Unary("-", Expr.Call("sin", listOf(f)))
                "tan" -> Expr.Binary("/", Expr.Num(1.0), Expr.Binary("^", Expr.Call("cos", listOf(f)), Expr.Num(2.0)))
                "exp" -> Expr.Call("exp", listOf(f))
                "ln" -> Expr.Binary("/", Expr.Num(1.0), f)
                "sqrt" -> Expr.Binary("/", Expr.Num(1.0), Expr.Binary("*", Expr.Num(2.0), Expr.Call("sqrt", listOf(f))))
                else -> Expr.Num(0.0)
            }
            Expr.Binary("*", derivFn, u)
        }
    }

    /** Simplificación ligera de reglas (constantes y neutros). */
    private fun simplify(e: Expr): Expr = when (e) {
        is Expr.Unary -> {
            // Children are simplified first. A negated literal becomes a negative literal, and a
            // double negation −(−a) collapses to a.
            val c = simplify(e.child)
            if (e.op == "-" && c is Expr.Num) Expr.Num(-c.value)
            else if (e.op == "-" && c is Expr.Unary && c.op == "-") c.child
            else Expr.Unary(e.op, c)
        }
        is Expr.Binary -> {
            // Works bottom-up, so the rules below see already-simplified operands.
            val l = simplify(e.left)
            val r = simplify(e.right)
            // Two literal operands are folded into one value. Division by a literal 0 is left as a
            // node, so the printed form keeps it instead of showing an infinity.
            if (l is Expr.Num && r is Expr.Num) {
                when (e.op) {
                    "+" -> Expr.Num(l.value + r.value)
                    "-" -> Expr.Num(l.value - r.value)
                    "*" -> Expr.Num(l.value * r.value)
                    "/" -> if (r.value == 0.0) Expr.Binary("/", l, r) else Expr.Num(l.value / r.value)
                    "^" -> Expr.Num(l.value.pow(r.value))
                    else -> Expr.Binary(e.op, l, r)
                }
            } else when (e.op) {
                "+" -> when {
                    l is Expr.Num && l.value == 0.0 -> r
                    r is Expr.Num && r.value == 0.0 -> l
                    else -> Expr.Binary("+", l, r)
                }
                "-" -> when {
                    r is Expr.Num && r.value == 0.0 -> l
                    // 0 − r becomes −r, and this is simplified again so a literal r folds into a
                    // negative literal.
                    l is Expr.Num && l.value == 0.0 -> simplify(Expr.Unary("-", r))
                    else -> Expr.Binary("-", l, r)
                }
                "*" -> when {
                    // A zero factor on either side gives 0 before the unit-factor rules are
                    // checked. For example, cos(x)·1 reduces to cos(x).
                    l is Expr.Num && l.value == 0.0 -> Expr.Num(0.0)
                    r is Expr.Num && r.value == 0.0 -> Expr.Num(0.0)
                    l is Expr.Num && l.value == 1.0 -> r
                    r is Expr.Num && r.value == 1.0 -> l
                    else -> Expr.Binary("*", l, r)
                }
                "^" -> when {
                    // Any base to a literal power of 0 becomes 1, and a power of 1 returns the
                    // base.
                    r is Expr.Num && r.value == 0.0 -> Expr.Num(1.0)
                    r is Expr.Num && r.value == 1.0 -> l
                    else -> Expr.Binary("^", l, r)
                }
                else -> Expr.Binary(e.op, l, r)
            }
        }
        is Expr.Call -> Expr.Call(e.name, e.args.map { simplify(it) })
        else -> e
    }

    /**
     * Prints without spaces. Numbers use formatReal in NORM mode, so 2.0 prints as "2". Unary "-"
     * is written before its operand, bracketing a sum or difference as in -(x+x), and the other
     * unary operators after it.
     */
    private fun exprToString(e: Expr): String = when (e) {
        is Expr.Num -> formatReal(e.value)
        is Expr.Var -> e.name
        is Expr.ImagUnit -> "i"
        is Expr.Unary -> if (e.op == "-") {
            val c = e.child
            if (c is Expr.Binary && (c.op == "+" || c.op == "-")) "-(${exprToString(c)})" else "-${exprToString(c)}"
        } else "${exprToString(e.child)}${e.op}"
        is Expr.Binary -> {
            val l = e.left
            val r = e.right
            // A child sum or difference is wrapped in parentheses under "*" or "/", and so is a
            // right-hand sum or difference under "-" and a right-hand product or quotient under
            // "/". Under "^", any binary child on either side is wrapped: (x+1)*2 keeps its
            // brackets, 1/(2*sqrt(x)) and x^(n-1) print with brackets.
            val strL = if (l is Expr.Binary && ((e.op == "*" || e.op == "/") && (l.op == "+" || l.op == "-") || e.op == "^")) "(${exprToString(l)})" else exprToString(l)
            val strR = if (r is Expr.Binary && ((e.op == "*" || e.op == "/" || e.op == "-") && (r.op == "+" || r.op == "-") || e.op == "/" && (r.op == "*" || r.op == "/") || e.op == "^")) "(${exprToString(r)})" else exprToString(r)
            if (e.op == "*") "$strL*$strR" else "$strL${e.op}$strR"
        }
        is Expr.Call -> "${e.name}(${e.args.joinToString(", ") { exprToString(it) }})"
    }

    /**
     * left and right are the one-sided estimates. twoSided is their agreed value or NaN, and
     * indeterminate is set when no single value was accepted.
     */
    data class LimitResult(val left: Double, val right: Double, val twoSided: Double, val indeterminate: Boolean)
    
    fun computeLimit(exprStr: String, target: Double, angleUnit: AngleUnit, vars: Map<String, Double> = emptyMap()): LimitResult {
        /**
         * Text that does not parse gives all-NaN results marked indeterminate.
         */
        val ast = parse(exprStr) ?: return LimitResult(Double.NaN, Double.NaN, Double.NaN, true)
        return computeLimitAst(ast, target, angleUnit, vars)
    }

    /**
     * Evaluates the tree with x replaced by the sample point. A complex result or a thrown
     * exception counts as NaN, so it is dropped by the finite filters of the callers.
     */
    private fun sampleAt(ast: Expr, angle: AngleUnit, map: Map<String, Double>, x: Double): Double {
        return runCatching {
            val res = evalExpr(ast, angle, map + mapOf("x" to x))
            if (res.isReal()) res.re else Double.NaN
        }.getOrDefault(Double.NaN)
    }

    private fun computeLimitAst(ast: Expr, target: Double, angle: AngleUnit, vars: Map<String, Double>): LimitResult {
        // For ±∞ the function is sampled at ±1e3 through ±1e7. Non-finite samples are discarded,
        // and at least two must remain.
        if (target.isInfinite()) {
            val sign = if (target > 0) 1.0 else -1.0
            val xs = listOf(1e3, 1e4, 1e5, 1e6, 1e7).map { x -> x * sign }
            val ys = xs.map { x -> sampleAt(ast, angle, vars, x) }.filter { it.isFinite() }
            if (ys.size < 2) return LimitResult(Double.NaN, Double.NaN, Double.NaN, true)
            val last = ys.last()
            val prev = ys[ys.size - 2]
            // The samples have converged when the last two differ by at most 1e-4 times max(1,
            // |last|). For 1/x, the last two samples 1e-6 and 1e-7 agree, so the limit is reported
            // as the last sample.
            val converged = abs(last - prev) <= (max(1.0, abs(last)) * 1e-4)
            // Divergence needs a last magnitude above 1e8 and more than twice the previous one.
            // For x^2 at +∞ the samples end at 1e12 and then 1e14, giving +∞. Any other case is
            // NaN, and only a NaN marks the result as indeterminate.
            val limitVal = if (converged) last else if (abs(last) > 1e8 && abs(last) > abs(prev) * 2) {
                if (last > 0) Double.POSITIVE_INFINITY else Double.NEGATIVE_INFINITY
            } else Double.NaN
            return LimitResult(limitVal, limitVal, limitVal, limitVal.isNaN())
        } else {
            // A finite target is approached from each side at distances 1e-3 down to 1e-7.
            val epsilons = doubleArrayOf(1e-3, 1e-4, 1e-5, 1e-6, 1e-7)
            val leftLimit = oneSidedLimit(epsilons, target, ast, angle, vars, -1.0)
            val rightLimit = oneSidedLimit(epsilons, target, ast, angle, vars, 1.0)
            
            // Two infinite sides agree only if their signs match. Otherwise both sides must be
            // finite and within 1e-3 relative to the larger magnitude. For 1/x at 0 the sides are
            // −∞ and +∞, so the limit is NaN and marked indeterminate.
            val converged = !leftLimit.isNaN() && !rightLimit.isNaN() &&
                (if (leftLimit.isInfinite() && rightLimit.isInfinite()) leftLimit > 0 == rightLimit > 0
                else abs(leftLimit) <= Double.MAX_VALUE && abs(rightLimit) <= Double.MAX_VALUE &&
                    abs(leftLimit - rightLimit) <= max(1.0, max(abs(leftLimit), abs(rightLimit))) * 1e-3)
            
            val twoSided = if (converged) {
                // An infinite limit is returned as it is, because averaging two equal infinities
                // is not needed. Finite sides are averaged, which gives about 1 for sin(x)/x at 0.
                if (leftLimit.isInfinite()) leftLimit else 0.5 * (leftLimit + rightLimit)
            } else Double.NaN
            
            return LimitResult(leftLimit, rightLimit, twoSided, !converged)
        }
    }

    /**
     * Samples a + sign·eps, moving closer to a, and judges the last two finite samples. For 1/x
     * from the right the samples are 1e3 … 1e7, and the final jump from 1e6 to 1e7 passes the
     * blow-up test, so the result is +∞.
     */
    private fun oneSidedLimit(epsilons: DoubleArray, a: Double, ast: Expr, angle: AngleUnit, vars: Map<String, Double>, sign: Double): Double {
        val ys = epsilons.map { eps -> sampleAt(ast, angle, vars, a + sign * eps) }.filter { it.isFinite() }
        if (ys.isEmpty()) return Double.NaN
        if (ys.size == 1) return ys[0]
        val last = ys.last()
        val prev = ys[ys.size - 2]
        val converged = abs(last - prev) <= (max(1.0, abs(last)) * 1e-4)
        return if (converged) {
            last
        } else if (abs(last) > 1e6 && abs(last) > abs(prev) * 4) {
            if (last > 0) Double.POSITIVE_INFINITY else Double.NEGATIVE_INFINITY
        } else {
            // When the samples neither settle nor blow up, the second-to-last sample is taken as
            // the estimate.
            ys[ys.size - 2]
        }
    }

    /**
     * angleInUnit is in the caller's angle unit. The unit vectors and the projection are null when
     * the needed vector has length 1e-12 or less. scalarComp is NaN in that case.
     */
    data class Vector3DResult(
        val sum: DoubleArray,
        val diff: DoubleArray,
        val dot: Double,
        val cross: DoubleArray,
        val normU: Double,
        val normV: Double,
        val angleInUnit: Double,
        val unitU: DoubleArray?,
        val unitV: DoubleArray?,
        val projUonV: DoubleArray?,
        val scalarComp: Double
    )

    /**
     * Reads only indices 0 to 2 of each array, so both must hold at least three values. For u =
     * (1,0,0) and v = (0,2,0): dot 0, cross (0,0,2), angle 90 in DEG, and projection (0,0,0).
     */
    fun analyzeVector3D(u: DoubleArray, v: DoubleArray, angleUnit: AngleUnit): Vector3DResult {
        val sum = doubleArrayOf(u[0] + v[0], u[1] + v[1], u[2] + v[2])
        val diff = doubleArrayOf(u[0] - v[0], u[1] - v[1], u[2] - v[2])
        val dot = u[0] * v[0] + u[1] * v[1] + u[2] * v[2]
        val cross = doubleArrayOf(
            u[1] * v[2] - u[2] * v[1],
            u[2] * v[0] - u[0] * v[2],
            u[0] * v[1] - u[1] * v[0]
        )
        val normU = sqrt(u[0] * u[0] + u[1] * u[1] + u[2] * u[2])
        val normV = sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2])
        /**
         * The cosine is clamped to [−1, 1] so that rounding cannot push acos out of its domain. A
         * near-zero length on either side leaves the angle as NaN.
         */
        val cosTheta = if (normU > 1e-12 && normV > 1e-12) (dot / (normU * normV)).coerceIn(-1.0, 1.0) else Double.NaN
        val angleInUnit = if (abs(cosTheta).isFinite()) fromRad(kotlin.math.acos(cosTheta), angleUnit) else Double.NaN

        val unitU = if (normU > 1e-12) doubleArrayOf(u[0] / normU, u[1] / normU, u[2] / normU) else null
        val unitV = if (normV > 1e-12) doubleArrayOf(v[0] / normV, v[1] / normV, v[2] / normV) else null
        /**
         * The projection of u on v is v scaled by (u·v)/|v|². The scalar component is (u·v)/|v|.
         */
        val projUonV = if (normV > 1e-12) {
            val scale = dot / (normV * normV)
            doubleArrayOf(v[0] * scale, v[1] * scale, v[2] * scale)
        } else null
        val scalarComp = if (normV > 1e-12) dot / normV else Double.NaN

        return Vector3DResult(sum, diff, dot, cross, normU, normV, angleInUnit, unitU, unitV, projUonV, scalarComp)
    }

    /**
     * Solves a1·x + b1·y = c1 and a2·x + b2·y = c2 by Cramer's rule. The determinant is always
     * returned, and the solution is null when |det| < 1e-12. For x+y=3 and x−y=1: det −2, x = 2, y
     * = 1.
     */
    fun solveLinear2x2(a1: Double, b1: Double, c1: Double, a2: Double, b2: Double, c2: Double): Pair<Double, DoubleArray?> {
        val det = a1 * b2 - a2 * b1
        if (kotlin.math.abs(det) < 1e-12) return det to null
        val x = (c1 * b2 - b1 * c2) / det
        val y = (a1 * c2 - a2 * c1) / det
        return det to doubleArrayOf(x, y)
    }

    /**
     * The determinant from analyzeMatrix3x3 decides singularity before any elimination. Gaussian
     * elimination then runs on a copied 3×4 augmented matrix, so a and b are never modified.
     */
    fun solveLinear3x3(a: Array<DoubleArray>, b: DoubleArray): Pair<Double, DoubleArray?> {
        val det = analyzeMatrix3x3(a.map { it.toList() }).det
        if (kotlin.math.abs(det) < 1e-12) return det to null
        // Gaussian elimination with row swapping pivot
        val S = Array(3) { i -> doubleArrayOf(a[i][0], a[i][1], a[i][2], b[i]) }
        // Partial pivoting: the row with the largest magnitude in the column is swapped up.
        // Swapping whole augmented rows keeps each right-hand side with its equation. The returned
        // determinant comes from the original matrix, so the swaps do not change its sign.
        for (col in 0..2) {
            var piv = col
            for (r in col + 1..2) if (kotlin.math.abs(S[r][col]) > kotlin.math.abs(S[piv][col])) piv = r
            val temp = S[col]; S[col] = S[piv]; S[piv] = temp
            val d = S[col][col]
            if (kotlin.math.abs(d) < 1e-14) return det to null
            for (r in col + 1..2) {
                val f = S[r][col] / d
                // The update subtracts a multiple of the pivot row. It starts at column col
                // because the entries to the left are already zero.
                for (k in col..3) S[r][k] -= f * S[col][k]
            }
        }
        val sol = DoubleArray(3)
        // Back-substitution from the last row up, using the solution values already found for the
        // rows below.
        for (i in 2 downTo 0) {
            var sum = S[i][3]
            for (j in i + 1..2) sum -= S[i][j] * sol[j]
            sol[i] = sum / S[i][i]
        }
        return det to sol
    }

    /**
     * Uses a polynomial in t = 1/(1 + p|x|) multiplied by exp(−x²) for |x|, then restores the
     * sign, since erf is odd. At 0 the result is about 1e-9, close to 0.
     */
    fun erf(x: Double): Double {
        val sign = if (x < 0) -1.0 else 1.0
        val absX = kotlin.math.abs(x)
        val p = 0.3275911
        val a1 = 0.254829592
        val a2 = -0.284496736
        val a3 = 1.421413741
        val a4 = -1.453152027
        val a5 = 1.061405429
        val t = 1.0 / (1.0 + p * absX)
        val y = 1.0 - (((((a5 * t + a4) * t) + a3) * t + a2) * t + a1) * t * kotlin.math.exp(-absX * absX)
        return sign * y
    }

    /**
     * The standard z-score density. A non-positive sigma gives NaN.
     */
    fun normalPdf(x: Double, mu: Double, sigma: Double): Double {
        if (sigma <= 0.0) return Double.NaN
        val z = (x - mu) / sigma
        return kotlin.math.exp(-0.5 * z * z) / (sigma * sqrt(2.0 * PI))
    }

    /**
     * Computed as 0.5·(1 + erf((x − mu)/(sigma·√2))), so x = mu gives 0.5. A non-positive sigma
     * gives NaN.
     */
    fun normalCdf(x: Double, mu: Double, sigma: Double): Double {
        if (sigma <= 0.0) return Double.NaN
        return 0.5 * (1.0 + erf((x - mu) / (sigma * sqrt(2.0))))
    }

    /**
     * Rational approximation of the standard normal quantile, then scaled by sigma and shifted by
     * mu. The ends p = 0 and p = 1 are excluded because their quantiles are infinite. The middle,
     * lower and upper regions each use their own formula.
     */
    fun invNormal(p: Double, mu: Double, sigma: Double): Double {
        if (p <= 0.0 || p >= 1.0 || sigma <= 0.0) return Double.NaN
        val a = doubleArrayOf(-3.969683028665376e1, 2.209460984245205e2, -2.759285104469687e2, 1.383577518672690e2, -3.066479806614716e1, 2.506628277459239)
        val b = doubleArrayOf(-5.447609879822406e1, 1.615858368580409e2, -1.556989798598866e2, 6.680131188771972e1, -1.328068155288572e1)
        val c = doubleArrayOf(-7.784894002430293e-3, -3.223964580411365e-1, -2.400758277161838, -2.549732539343734, 4.374664141464968, 2.938163982698783)
        val d = doubleArrayOf(7.784695709041462e-3, 3.224671290700398e-1, 2.445134137142996, 3.754408661907416)
        val q: Double
        val r: Double
        val u: Double
        // Lower tail, below 0.02425: the formula is in q = √(−2 ln p), and the result is negative.
        if (p < 0.02425) {
            q = kotlin.math.sqrt(-2 * kotlin.math.ln(p))
            u = (((((c[0] * q + c[1]) * q + c[2]) * q + c[3]) * q + c[4]) * q + c[5])
            r = (((d[0] * q + d[1]) * q + d[2]) * q + d[3]) * q
            return mu + sigma * (u / (r + 1.0))
        } else if (p <= 0.97575) {
            // Central region: the formula is in r = (p − 0.5)², multiplied by p − 0.5. This makes
            // p = 0.5 return exactly mu.
            val q2 = p - 0.5
            r = q2 * q2
            u = (((((a[0] * r + a[1]) * r + a[2]) * r + a[3]) * r + a[4]) * r + a[5]) * q2
            q = (((((b[0] * r + b[1]) * r + b[2]) * r + b[3]) * r + b[4]) * r + 1.0)
            return mu + sigma * (u / q)
        } else {
            // The upper tail mirrors the lower tail by using 1 − p and negating the result.
            val qq = kotlin.math.sqrt(-2 * kotlin.math.ln(1 - p))
            u = (((((c[0] * qq + c[1]) * qq + c[2]) * qq + c[3]) * qq + c[4]) * qq + c[5])
            val rr = (((d[0] * qq + d[1]) * qq + d[2]) * qq + d[3]) * qq
            return mu + sigma * (-(u) / (rr + 1.0))
        }
    }

    /**
     * Series approximation of ln Γ(x) with g = 7 and nine coefficients, worked on x − 1. For
     * integer n, lnGamma(n + 1) is ln(n!). Working with logs keeps values such as 1000! inside the
     * double range.
     */
    private fun lnGamma(x: Double): Double {
        val g = 7.0
        val coeff = doubleArrayOf(0.99999999999980993, 676.5203681218851, -1259.1392167224028, 771.32342877765313, -176.61502916214059, 12.507343278686905, -0.13857109526572012, 9.9843695780195716e-6, 1.5056327351493116e-7)
        var X = x - 1.0
        var a = coeff[0]
        for (i in 1 until (g.toInt() + 2)) {
            a += coeff[i] / (X + i)
        }
        val t = X + g + 0.5
        return (0.5 * kotlin.math.ln(2.0 * PI)) + (X + 0.5) * kotlin.math.ln(t) - t + kotlin.math.ln(a)
    }

    /**
     * Inputs outside their valid ranges give probability 0. p = 0 and p = 1 are handled exactly so
     * the code never takes ln(0). For k = 2, n = 4, p = 0.5 the result is 6 · 0.5^4 = 0.375.
     */
    fun binomialPmf(k: Int, n: Int, p: Double): Double {
        if (k < 0 || k > n || n < 0 || p < 0.0 || p > 1.0) return 0.0
        if (p == 0.0) return if (k == 0) 1.0 else 0.0
        if (p == 1.0) return if (k == n) 1.0 else 0.0
        // ln C(n, k) is built from three lnGamma terms instead of factorials, so large n does not
        // overflow before the final exp.
        val lnNCk = lnGamma(n + 1.0) - lnGamma(k + 1.0) - lnGamma((n - k) + 1.0)
        val lnProb = lnNCk + k * kotlin.math.ln(p) + (n - k) * kotlin.math.ln(1.0 - p)
        return kotlin.math.exp(lnProb)
    }

    /**
     * Sums the pmf from 0 to k. k ≥ n returns 1 directly, and the sum is clamped to [0, 1] to
     * absorb rounding.
     */
    fun binomialCdf(k: Int, n: Int, p: Double): Double {
        if (k < 0) return 0.0
        if (k >= n) return 1.0
        var sum = 0.0
        for (i in 0..k) sum += binomialPmf(i, n, p)
        return sum.coerceIn(0.0, 1.0)
    }

    /**
     * The log form is λ^k·e^−λ/k!. k = 0 gives e^−λ, and a non-positive λ gives 0.
     */
    fun poissonPmf(k: Int, lambda: Double): Double {
        if (k < 0 || lambda <= 0.0) return 0.0
        val lnProb = k * kotlin.math.ln(lambda) - lambda - lnGamma(k + 1.0)
        return kotlin.math.exp(lnProb)
    }

    fun poissonCdf(k: Int, lambda: Double): Double {
        if (k < 0 || lambda <= 0.0) return 0.0
        // The sum stops at 5000 terms however large k is, and the total is clamped to [0, 1].
        val limit = k.coerceAtMost(5000)
        var sum = 0.0
        for (i in 0..limit) sum += poissonPmf(i, lambda)
        return sum.coerceIn(0.0, 1.0)
    }

    /**
     * inverse is null when the matrix is treated as singular. transpose is always filled.
     */
    data class MatrixAnalysis(
        val det: Double,
        val trace: Double,
        val transpose: List<List<Double>>,
        val inverse: List<List<Double>>?
    )

    /**
     * Reads only the leading 3×3 block, so the input needs at least three rows of three values.
     */
    fun analyzeMatrix3x3(m: List<List<Double>>): MatrixAnalysis {
        val a00 = m[0][0]; val a01 = m[0][1]; val a02 = m[0][2]
        val a10 = m[1][0]; val a11 = m[1][1]; val a12 = m[1][2]
        val a20 = m[2][0]; val a21 = m[2][1]; val a22 = m[2][2]

        val c00 = a11 * a22 - a12 * a21
        val c01 = a10 * a22 - a12 * a20
        val c02 = a10 * a21 - a11 * a20

        /**
         * Cofactor expansion along the first row. c01 is stored without its sign, so it is
         * subtracted here.
         */
        val det = a00 * c00 - a01 * c01 + a02 * c02
        val trace = a00 + a11 + a22
        val transpose = List(3) { i -> List(3) { j -> m[j][i] } }

        /**
         * The inverse is the adjugate divided by det. It is skipped when |det| < 1e-12, the same
         * threshold solveLinear3x3 uses.
         */
        val inverse = if (kotlin.math.abs(det) < 1e-12) null else {
            listOf(
                listOf((a11 * a22 - a12 * a21) / det, (a02 * a21 - a01 * a22) / det, (a01 * a12 - a02 * a11) / det),
                listOf((a12 * a20 - a10 * a22) / det, (a00 * a22 - a02 * a20) / det, (a02 * a10 - a00 * a12) / det),
                listOf((a10 * a21 - a11 * a20) / det, (a01 * a20 - a00 * a21) / det, (a00 * a11 - a01 * a10) / det)
            )
        }
        return MatrixAnalysis(det, trace, transpose, inverse)
    }

    /**
     * Returns samples evenly spaced in x from xMin to xMax, plus any roots found. If the text does
     * not parse, every sample stays NaN and the root list is empty. Roots are only found on the
     * native path.
     */
    fun evaluateCurve2D(exprStr: String, xMin: Double, xMax: Double, samples: Int, angleUnit: AngleUnit): Pair<DoubleArray, List<Double>> {
        val ys = DoubleArray(samples) { Double.NaN }
        val ast = parse(exprStr) ?: return ys to emptyList()
        val compiled = compileToVm(ast)
        // Every variable slot is 0, so only x varies across the curve on the native path.
        val vars = DoubleArray(10)
        val roots = mutableListOf<Double>()
        if (compiled != null && NativeCalcBridge.isNativeLoaded()) {
            // Evaluación por lotes en código nativo
            NativeCalcBridge.nativeEvalBatch1D(compiled.opcodes, compiled.consts, xMin, xMax, samples, angleUnit.nativeCode, vars, ys)
            // Búsqueda de raíces (Brent) en código nativo
            val rootsArr = DoubleArray(32)
            val count = NativeCalcBridge.nativeFindRootsBrent(compiled.opcodes, compiled.consts, xMin, xMax, angleUnit.nativeCode, vars, rootsArr)
            for (i in 0 until count) roots.add(rootsArr[i])
        } else {
            // Fallback Kotlin sequential plotting
            for (i in 0 until samples) {
                // Dividing by samples − 1 makes both ends exact: 5 samples on [0, 4] give x = 0,
                // 1, 2, 3, 4. The coerceAtLeast keeps a single sample at xMin instead of dividing
                // by zero.
                val x = xMin + (xMax - xMin) * i / (samples - 1).coerceAtLeast(1)
                val v = evalExpr(ast, angleUnit, mapOf("x" to x)).re
                ys[i] = v
            }
        }
        return ys to roots
    }

    /**
     * Returns z values for a gridN × gridN grid over [−range, range] in both x and y. They start
     * as NaN, and NaN is all that is returned when the text does not parse.
     */
    fun evaluateMesh3D(exprStr: String, gridN: Int, range: Double, angleUnit: AngleUnit): DoubleArray {
        val zVals = DoubleArray(gridN * gridN) { Double.NaN }
        val ast = parse(exprStr) ?: return zVals
        val compiled = compileToVm(ast)
        if (compiled != null && NativeCalcBridge.isNativeLoaded()) {
            // Evaluación de la malla en código nativo
            NativeCalcBridge.nativeEvalMesh3D(compiled.opcodes, compiled.consts, -range, range, -range, range, gridN, angleUnit.nativeCode, zVals)
        } else {
            for (iy in 0 until gridN) {
                // Grid lines are evenly spaced with both ends included. gridN = 3 and range = 2
                // give −2, 0, 2.
                val yy = -range + (2.0 * range) * iy / (gridN - 1)
                for (ix in 0 until gridN) {
                    val xx = -range + (2.0 * range) * ix / (gridN - 1)
                    val z = evalExpr(ast, angleUnit, mapOf("x" to xx, "y" to yy)).re
                    // The layout is row-major by y: the row index iy is multiplied by gridN and
                    // the column ix is added.
                    zVals[iy * gridN + ix] = z
                }
            }
        }
        return zVals
    }

    /**
     * The slot order must match the variable indexes in emitVar. Missing names become 0. Keys are
     * looked up exactly as written, so the map must use lowercase names.
     */
    fun buildVars10(vars: Map<String, Double>): DoubleArray {
        return doubleArrayOf(
            vars["x"] ?: 0.0,
            vars["y"] ?: 0.0,
            vars["z"] ?: 0.0,
            vars["t"] ?: 0.0,
            vars["a"] ?: 0.0,
            vars["b"] ?: 0.0,
            vars["c"] ?: 0.0,
            vars["d"] ?: 0.0,
            vars["m"] ?: 0.0,
            vars["ans"] ?: 0.0
        )
    }

    // -------------------------------------------------------------------------
    // Formatos de salida
    // -------------------------------------------------------------------------

    fun formatComplex(v: ComplexVal, mode: NumberFormatMode = NumberFormatMode.NORM): String {
        // A real value goes to formatReal. Otherwise a real part below 1e-11 is dropped, and an
        // imaginary magnitude of 1 prints as just "i". For example, (3, −1) prints "3 − i" and (0,
        // 2) prints "2i".
        if (!v.isFinite()) return "Math ERROR"
        if (v.isReal()) return formatReal(v.re, mode)
        val reStr = if (abs(v.re) < 1e-11) "" else formatReal(v.re, mode)
        val imAbs = kotlin.math.abs(v.im)
        // The imaginary part is printed as a magnitude, and its sign is written separately below.
        val imStr = if (abs(imAbs - 1.0) < 1e-11) "i" else "${formatReal(imAbs, mode)}i"
        return when {
            // A pure imaginary value uses an ASCII "-". The two-part form uses "−" between spaced
            // terms.
            reStr.isEmpty() -> if (v.im < 0) "-$imStr" else imStr
            v.im < 0 -> "$reStr − $imStr"
            else -> "$reStr + $imStr"
        }
    }

    /** Formatea un Double según el modo de representación del usuario. */
    fun formatReal(value: Double, mode: NumberFormatMode = NumberFormatMode.NORM): String {
        // Infinity and NaN print as Math ERROR. Magnitudes below 1e-13 print as zero, which hides
        // floating-point residue.
        if (value.isInfinite() || value.isNaN()) return "Math ERROR"
        // redondeo de ruido de punto flotante
        val v = if (abs(value) < 1e-13) 0.0 else value
        return when (mode) {
            NumberFormatMode.NORM -> {
                // NORM uses scientific form when |v| ≥ 1e11 or |v| < 1e-7. Otherwise it prints 10
                // decimals and trims trailing zeros, so 0.1 + 0.2 prints as "0.3".
                if (v == 0.0) "0"
                else if (abs(v) >= 1e11 || (abs(v) < 1e-7)) {
                    formatSci(v)
                } else trimZeros(String.format(Locale.US, "%.10f", v))
            }
            // SCI prints six mantissa decimals, so 12345 becomes "1.234500E+04". FIX always prints
            // four decimals.
            NumberFormatMode.SCI -> String.format(Locale.US, "%.6E", v)
            NumberFormatMode.FIX -> String.format(Locale.US, "%.4f", v)
            NumberFormatMode.ENG -> {
                if (v == 0.0) "0" else {
                    // The exponent is rounded down to a multiple of 3, and the mantissa is then
                    // trimmed to at most four decimals. 12345 gives "12.345×10^3", and 0.00045
                    // gives exponent −6 and "450×10^-6".
                    val exp3 = (floor(kotlin.math.log10(abs(v)) / 3) * 3).toInt()
                    val mantissa = v / 10.0.pow(exp3)
                    val m = trimZeros(String.format(Locale.US, "%.4f", mantissa))
                    // When the exponent is 0 the mantissa is the value itself. It is printed with
                    // six decimals instead of four, and no power suffix is added.
                    if (exp3 == 0) trimZeros(String.format(Locale.US, "%.6f", mantissa))
                    else "$m×10^$exp3"
                }
            }
        }
    }

    /**
     * Prints eight mantissa decimals, then strips trailing zeros before the "E" and a dot left
     * bare. "1.50000000E+12" becomes "1.5E+12", and "1.00000000E+12" becomes "1E+12".
     */
    private fun formatSci(v: Double): String {
        val s = String.format(Locale.US, "%.8E", v)
        // limpia ceros innecesarios de la mantisa
        return s.replace(Regex("0+E"), "E").replace(".E", "E")
    }

    /**
     * Only strings that contain a "." are touched, so integer text keeps its zeros. "2.5000"
     * becomes "2.5" and "3.0000" becomes "3".
     */
    private fun trimZeros(s: String): String {
        if (!s.contains('.')) return s
        var r = s.trimEnd('0')
        if (r.endsWith('.')) r = r.dropLast(1)
        return if (r.isEmpty()) "0" else r
    }
}
