/*
 * Loads formula reference data bundled in the app's assets and turns it into in-memory models for
 * math, physics and chemistry. Math and physics catalogs come from a per-subject minified JSON
 * tree whose titles are resolved through properties files, and are cached per subject and language
 * after the first load. Chemistry data is read from a zipped JSON file into lists of equations and
 * substances, built once under a lock and then reused. prettifyFormula is shared by the chemistry
 * loader and can also be called directly to render digits as subscripts.
 */
package top.drarivan.calculatorblack991.data.formulas

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.util.Locale
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject

object FormulaRepository {
    /**
     * One node of a catalog tree: resid is the key looked up in the language maps, imgs lists
     * image ids for loadImage, and items holds child nodes, parsed recursively to any depth.
     */
    data class FormulaNode(
        val resid: String,
        val title: String,
        val imgs: List<String>,
        val items: List<FormulaNode>
    )
    data class FormulaCatalog(
        val subject: Subject,
        val categories: List<FormulaNode>
    )
    /**
     * dir is used both as the asset folder name and as the JSON file name under that folder.
     */
    enum class Subject(val dir: String) {
        MATH("math"),
        PHYSICS("physics")
    }
    /**
     * Keyed by subject dir plus language suffix, e.g. "math_en"; entries are never evicted.
     */
    private val catalogCache = HashMap<String, FormulaCatalog>()
    /**
     * Returns the cached catalog when present, otherwise parses it from assets. A missing asset or
     * malformed JSON throws rather than returning an empty catalog.
     */
    fun loadCatalog(context: Context, subject: Subject, isEn: Boolean): FormulaCatalog {
        val key = subject.dir + "_" + if (isEn) "en" else "es"
        catalogCache[key]?.let { return it }
        val baseMap = readProperties(context, "formulas/${subject.dir}/language/base.properties")
        // In English both maps are base.properties, so the fallback lookup in parseNode never adds
        // anything.
        val langMap = if (isEn) baseMap else readProperties(context, "formulas/${subject.dir}/language/es.properties")
        val json = context.assets
            .open("formulas/${subject.dir}/json/${subject.dir}.min.json")
            .bufferedReader(Charsets.UTF_8).use { it.readText() }
        val root = JSONObject(json)
        // A missing "categories" array yields a catalog with no categories; non-object array
        // entries are skipped.
        val categoriesJson = root.optJSONArray("categories") ?: JSONArray()
        val categories = ArrayList<FormulaNode>(categoriesJson.length())
        for (i in 0 until categoriesJson.length()) {
            val node = categoriesJson.optJSONObject(i) ?: continue
            categories.add(parseNode(node, langMap, baseMap))
        }
        val catalog = FormulaCatalog(subject, categories)
        catalogCache[key] = catalog
        return catalog
    }
    /**
     * Any failure, such as a missing image file, is turned into null, and decodeStream itself may
     * also return null for data it cannot decode.
     */
    fun loadImage(context: Context, subject: Subject, imgId: String): Bitmap? {
        return runCatching {
            context.assets.open("formulas/${subject.dir}/images/${imgId}.jpg").use { stream ->
                BitmapFactory.decodeStream(stream)
            }
        }.getOrNull()
    }
    private fun parseNode(
        obj: JSONObject,
        lang: Map<String, String>,
        fallback: Map<String, String>
    ): FormulaNode {
        val resid = obj.optString("resid", "")
        // Title lookup order: a non-blank value in the selected language, then the base map (even
        // if blank), then the raw resid itself.
        val raw = lang[resid]?.takeIf { it.isNotBlank() } ?: fallback[resid] ?: resid
        // Turns the two-character escape backslash-n (either case) stored in the properties files
        // into a real line break.
        val title = raw
            .replace("\\n", "\n")
            .replace("\\N", "\n")
            .trim()

        // Blank image ids are dropped so loadImage is never asked for an empty name.
        val imgs = obj.optJSONArray("imgs")?.let { arr ->
            (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
        } ?: emptyList()
        val items = obj.optJSONArray("items")?.let { arr ->
            (0 until arr.length()).mapNotNull { idx ->
                arr.optJSONObject(idx)?.let { parseNode(it, lang, fallback) }
            }
        } ?: emptyList()
        return FormulaNode(resid = resid, title = title, imgs = imgs, items = items)
    }
    /**
     * Minimal properties reader: skips empty lines and lines starting with '#', and splits on the
     * first '=' only, so a value may itself contain '='. A later duplicate key overwrites an
     * earlier one.
     */
    private fun readProperties(context: Context, assetPath: String): Map<String, String> {
        val map = HashMap<String, String>(1024)
        context.assets.open(assetPath).bufferedReader(Charsets.UTF_8).use { reader ->
            reader.lineSequence().forEach { rawLine ->
                if (rawLine.isEmpty() || rawLine.startsWith("#")) return@forEach
                val i = rawLine.indexOf('=')
                // Drops lines with no '=' (index -1) and lines starting with '=' (index 0, an
                // empty key).
                if (i <= 0) return@forEach
                val key = rawLine.substring(0, i).trim()
                val value = rawLine.substring(i + 1).trim()
                map[key] = value
            }
        }
        return map
    }
    data class ChemEquation(
        val id: String,
        val equation: String,
        val pretty: String,
        val conditions: String,
        val phenomenon: String,
        val searchKey: String
    )
    data class ChemSubstance(
        val key: String,
        val formula: String,
        val prettyFormula: String,
        val name: String,
        val mass: String,
        val meltingTemp: String,
        val boilingTemp: String,
        val color: String,
        val state: String,
        val searchKey: String
    )
    data class ChemDatabase(
        val equations: List<ChemEquation>,
        val substances: List<ChemSubstance>
    )
    /**
     * Volatile so a database published by one thread inside the lock is seen by others on the
     * unlocked fast path.
     */
    @Volatile
    private var chemCache: ChemDatabase? = null
    fun loadChemistry(context: Context): ChemDatabase {
        chemCache?.let { return it }
        return synchronized(this) {
            // Checked again under the lock so that threads that waited do not rebuild the
            // database.
            chemCache?.let { return it }
            val zipText = context.assets.open("formulas/chemistry/chemistry_data.min.json.zip").use { input ->
                ZipInputStream(input).use { zis ->
                    var entry = zis.nextEntry
                    var text: String? = null
                    // Only the first entry whose name ends in ".json" is read; if there is none,
                    // text stays null and the database ends up empty.
                    while (entry != null) {
                        if (entry.name.endsWith(".json")) {
                            text = zis.bufferedReader(Charsets.UTF_8).readText()
                            break
                        }
                        entry = zis.nextEntry
                    }
                    text
                }
            }
            val equations = mutableListOf<ChemEquation>()
            val substances = mutableListOf<ChemSubstance>()
            val root = JSONObject(zipText ?: "{}")
            root.optJSONObject("equations")?.let { eqRoot ->
                val keys = eqRoot.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val eq = eqRoot.optJSONObject(key) ?: continue
                    val equation = eq.optString("equation", "").trim()
                    if (equation.isBlank()) continue
                    val langEn = eq.optJSONObject("languages")?.optJSONObject("en")
                    val conditionsJson = langEn?.optJSONArray("conditions")
                    // Conditions are joined into one line, e.g. ["heat", "", "catalyst"] becomes
                    // "heat, catalyst".
                    val conditions = if (conditionsJson != null && conditionsJson.length() > 0) {
                        (0 until conditionsJson.length())
                            .map { conditionsJson.optString(it) }
                            .filter { it.isNotBlank() }
                            .joinToString(", ")
                    } else ""
                    val phenomenon = langEn?.optString("phenomenon", "")?.trim().orEmpty()
                    // Example: "2H2+O2=2H2O" becomes "2H2 + O2 → 2H2O", then the subscript pass
                    // gives "2H₂ + O₂ → 2H₂O".
                    val pretty = prettifyFormula(equation.replace("=", " → ").replace("+", " + "))
                    // Locale.US keeps lowercasing independent of the device locale.
                    val searchKey = (equation.lowercase(Locale.US) + " " +
                            conditions.lowercase(Locale.US) + " " +
                            phenomenon.lowercase(Locale.US))
                    equations.add(
                        ChemEquation(
                            id = key,
                            equation = equation,
                            pretty = pretty,
                            conditions = conditions,
                            phenomenon = phenomenon,
                            searchKey = searchKey
                        )
                    )
                }
            }
            root.optJSONObject("atomic")?.let { atomRoot ->
                val keys = atomRoot.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val atom = atomRoot.optJSONObject(key) ?: continue
                    // A blank formula falls back to the upper-cased JSON key, so this check only
                    // skips entries whose key is also blank.
                    val formula = atom.optString("formula", "").trim().ifBlank { key.uppercase(Locale.US) }
                    if (formula.isEmpty()) continue
                    val langEn = atom.optJSONObject("languages")?.optJSONObject("en")
                    // Name order: English localized name, then top-level enName, then the formula
                    // itself.
                    val name = langEn?.optString("enName", "")?.trim()?.ifBlank { null }
                        ?: atom.optString("enName", "").trim().ifBlank { formula }
                    val mass = atom.optString("mass", "").trim()
                    val melting = atom.optString("meltingTemp", "").trim()
                    val boiling = atom.optString("boilingTemp", "").trim()
                    val color = langEn?.optString("color", "")?.trim().orEmpty()
                    val state = langEn?.optString("status", "")?.trim().orEmpty()
                    val pretty = prettifyFormula(formula)
                    val searchKey = (formula.lowercase(Locale.US) + " " +
                            name.lowercase(Locale.US))
                    substances.add(
                        ChemSubstance(
                            key = key,
                            formula = formula,
                            prettyFormula = pretty,
                            name = name,
                            mass = mass,
                            meltingTemp = melting,
                            boilingTemp = boiling,
                            color = color,
                            state = state,
                            searchKey = searchKey
                        )
                    )
                }
            }
            // Shortest first; sortBy is stable, so items of equal length keep their JSON key
            // order.
            equations.sortBy { it.equation.length }
            substances.sortBy { it.formula.length }
            val db = ChemDatabase(equations, substances)
            chemCache = db
            db
        }
    }
    /**
     * A digit becomes its Unicode subscript when the preceding raw character is a letter, ')', ']'
     * or already a subscript digit. A leading coefficient stays normal, e.g. "2Ca(OH)2" becomes
     * "2Ca(OH)₂".
     */
    fun prettifyFormula(raw: String): String {
        val sub = charArrayOf(
            '\u2080', '\u2081', '\u2082', '\u2083', '\u2084', '\u2085', '\u2086', '\u2087', '\u2088', '\u2089'
        )
        val out = StringBuilder(raw.length)
        for (i in raw.indices) {
            val c = raw[i]
            // A space stands in for the character before index 0, so a leading digit is never
            // subscripted.
            val prev = if (i > 0) out[i - 1] else ' '
            if (c in '0'..'9' && (prev.isLetter() || prev == ')' || prev == ']' || prev in sub)) {
                out.append(sub[c - '0'])
            } else {
                out.append(c)
            }
        }
        return out.toString()
    }
}
