/*
 * Reads bundled JSON assets into typed catalog lists: scientific constants, metric conversion
 * factors, and a graph gallery index with presets for each gallery file. The three list loaders
 * each keep their first result in a private field, so later calls return that same list without
 * touching the assets again. Conversion factors are evaluated through MathEngine when a value is
 * converted, not when they are loaded. Loading a preset builds one or two expression strings,
 * substituting slider values into the file's functions or using built-in curves keyed on the file
 * name.
 */
package top.drarivan.calculatorblack991.data.formulas

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import top.drarivan.calculatorblack991.data.engine.MathEngine
import top.drarivan.calculatorblack991.domain.model.AngleUnit

/**
 * Catalog loader for the bundled asset JSON files: scientific constants,
 * metric conversions and the graph gallery with its presets.
 */
object XenonAssetsRepository {

    /**
     * One constant from the constants file; group is the most recent header seen above it in the
     * file, and missing numeric values become 0.0.
     */
    data class SciConstantEntry(
        val group: String,
        val code: String,
        val symbol: String,
        val name: String,
        val value: Double,
        val unitHtml: String
    )

    /**
     * One conversion row; factorExpr holds the raw factor text, which is evaluated later by
     * applyMetricConversion.
     */
    data class MetricConvEntry(
        val order: String,
        val code: String,
        val symbol: String,
        val desc: String,
        val factorExpr: String,
        val category: String
    )

    /**
     * One gallery entry; file is a path relative to the gallery folder and is what loadGraphPreset
     * opens.
     */
    data class GraphGalleryItem(
        val category: String,
        val file: String,
        val title: String,
        val description: String
    )

    /**
     * Result of loading a preset. expr2 may be empty when the file yields only one curve, and
     * isPolarOrParam always keeps its default here.
     */
    data class LoadedGraphPreset(
        val name: String,
        val expr1: String,
        val expr2: String,
        val isPolarOrParam: Boolean = false
    )

    /**
     * Caches for the three loaders; null means not loaded yet, and a non-null list is returned
     * as-is by every later call.
     */
    private var cachedConstants: List<SciConstantEntry>? = null
    private var cachedMetricConvs: List<MetricConvEntry>? = null
    private var cachedGallery: List<GraphGalleryItem>? = null

    fun loadConstants(context: Context): List<SciConstantEntry> {
        // Cache hit: the same list instance is returned on every call after the first.
        cachedConstants?.let { return it }
        val out = ArrayList<SciConstantEntry>(48)
        // Any read or parse error ends the loop early. Entries already added stay in the list and
        // are cached, so later calls never retry.
        runCatching {
            val raw =
                context.assets.open("scientific_constants.json")
                    .bufferedReader()
                    .use { it.readText() }
            val root = JSONObject(raw)
            val data = root.optJSONArray("data") ?: JSONArray()
            // Entries that come before any header object get this group.
            var group = "Universal"
            for (i in 0 until data.length()) {
                val item = data.optJSONObject(i) ?: continue
                // A header object only switches the current group and is not added as an entry
                // itself.
                if (item.has("header")) {
                    group = item.optString("header", group)
                    continue
                }
                out.add(
                    SciConstantEntry(
                        group = group,
                        code = item.optString("code", ""),
                        symbol = item.optString("symbol", ""),
                        name = item.optString("name", ""),
                        value = item.optDouble("value", 0.0),
                        unitHtml = item.optString("unit", "")
                    )
                )
            }
        }
        cachedConstants = out
        return out
    }

    fun loadMetricConversions(context: Context): List<MetricConvEntry> {
        cachedMetricConvs?.let { return it }
        val list = ArrayList<MetricConvEntry>(42)
        runCatching {
            val raw =
                context.assets.open("metric_conversion.json")
                    .bufferedReader()
                    .use { it.readText() }
            val root = JSONObject(raw)
            val data = root.optJSONArray("data") ?: JSONArray()
            for (i in 0 until data.length()) {
                val item = data.optJSONObject(i) ?: continue
                // desc falls back to the symbol when it is absent and is trimmed; a missing factor
                // defaults to "1", so such rows pass the input through unchanged.
                list.add(
                    MetricConvEntry(
                        order = item.optString("order", ""),
                        code = item.optString("code", ""),
                        symbol = item.optString("symbol", ""),
                        desc = item.optString("desc", item.optString("symbol", "")).trim(),
                        factorExpr = item.optString("factor", "1"),
                        category = item.optString("category", "General")
                    )
                )
            }
        }
        cachedMetricConvs = list
        return list
    }

    /**
     * Apply the JSON [factor], which is either a plain numeric multiplier as `String`
     * (e.g. `"0.0254"`) or a short expression with the token `{term}`
     * meaning “the user’s input number”. Evaluated with [MathEngine].
     */
    fun applyMetricConversion(entry: MetricConvEntry, inputVal: Double): Double {
        val f = entry.factorExpr.trim()
        // Template form: the input is inserted in parentheses so a negative value keeps its sign.
        // For example, "({term}-32)*5/9" with 212.0 becomes "((212.0)-32)*5/9", which gives 100.
        if (f.contains("{term}")) {
            val expr = f.replace("{term}", "($inputVal)")
            val res = MathEngine.evaluate(expr, AngleUnit.RAD, emptyMap())
            // Only the real part of the result is kept; a result with no complex value gives NaN.
            return res.complex?.re ?: Double.NaN
        }
        val r = MathEngine.evaluate(f, AngleUnit.RAD, emptyMap())
        val c = r.complex ?: return Double.NaN
        // Multiplier form: the factor is evaluated on its own and scales the input. For example,
        // "0.0254" with 10.0 gives 0.254.
        return inputVal * c.re
    }

    fun loadGraphGalleryIndex(context: Context): List<GraphGalleryItem> {
        cachedGallery?.let { return it }
        val out = ArrayList<GraphGalleryItem>(24)
        runCatching {
            val raw =
                context.assets.open("graphing/gallery/gallery_index.json")
                    .bufferedReader()
                    .use { it.readText() }
            val root = JSONObject(raw)
            // Items are flattened in file order, and each item takes its category's title, or
            // "Graphs" when the title is missing.
            val cats = root.optJSONArray("categories") ?: JSONArray()
            for (c in 0 until cats.length()) {
                val cat = cats.optJSONObject(c) ?: continue
                val title = cat.optString("title", "Graphs")
                val items = cat.optJSONArray("items") ?: JSONArray()
                for (i in 0 until items.length()) {
                    val it = items.optJSONObject(i) ?: continue
                    out.add(
                        GraphGalleryItem(
                            category = title,
                            file = it.optString("file", ""),
                            title = it.optString("title", ""),
                            description = it.optString("description", "")
                        )
                    )
                }
            }
        }
        cachedGallery = out
        return out
    }

    /**
     * Never throws. Any failure reading or parsing the file returns the gallery title with sin(x)
     * and cos(x).
     */
    fun loadGraphPreset(context: Context, item: GraphGalleryItem): LoadedGraphPreset {
        return try {
            val raw =
                context.assets.open("graphing/gallery/${item.file}")
                    .bufferedReader()
                    .use { it.readText() }
            val root = JSONObject(raw)
            val children = root.optJSONArray("children") ?: JSONArray()
            val paramVals = HashMap<String, Double>()
            val roots = ArrayList<String>()

            // First pass collects every slider value, so functions anywhere in the file can use
            // them during the second pass.
            for (i in 0 until children.length()) {
                val ch = children.optJSONObject(i) ?: continue
                if (ch.optString("tag", "") == "slider") {
                    val vn = ch.optString("variableName", "")
                    var v = ch.optDouble("initValue", 1.0)
                    // A zero initial value for the sliders named a, m, b, p or h is replaced by a
                    // fixed nonzero default. Sliders with an empty variable name are ignored.
                    if (vn == "a" && v == 0.0) v = 1.0
                    if (vn == "m" && v == 0.0) v = 1.5
                    if (vn == "b" && v == 0.0) v = 1.0
                    if (vn == "p" && v == 0.0) v = 1.2
                    if (vn == "h" && v == 0.0) v = 1.0
                    if (vn.isNotEmpty()) paramVals[vn] = v
                }
            }

            // Second pass keeps only active cartesian and polar functions, in file order. Only the
            // first two are used in the preset.
            for (i in 0 until children.length()) {
                val ch = children.optJSONObject(i) ?: continue
                val tag = ch.optString("tag", "")
                when (tag) {
                    "cartesian" -> {
                        // A function is skipped only when active is explicitly false; a missing
                        // flag counts as active.
                        if (!ch.optBoolean("active", true)) continue
                        val funcStr = ch.optString("function", "").trim()
                        if (funcStr.isNotEmpty()) {
                            roots.add(substituteParams(paramVals, funcStr))
                        }
                    }
                    "polar" -> {
                        if (!ch.optBoolean("active", true)) continue
                        val funcStr = ch.optString("function", "").trim()
                        if (funcStr.isNotEmpty()) {
                            // Every t that stands alone, not inside a name such as sqrt or tan, in
                            // a polar function is rewritten to x before slider values are
                            // substituted.
                            roots.add(substituteParams(paramVals, funcStr.replace(Regex("(?<![A-Za-z])t(?![A-Za-z])"), "x")))
                        }
                    }
                }
            }

            // No usable function in the file: pick stand-in curves by file name
            val fallback = roots.isEmpty()
            // Built-in curves are chosen by the first file-name substring that matches, checked in
            // the order written.
            if (fallback) {
                val f = item.file
                when {
                    f.contains("unit_circle") -> {
                        roots.add("cos(x)")
                        roots.add("sin(x)")
                    }
                    f.contains("circle") -> {
                        roots.add("sqrt(9 - x^2)")
                        roots.add("-sqrt(9 - x^2)")
                    }
                    f.contains("ellipse") -> {
                        roots.add("2*sqrt(1 - x^2/9)")
                        roots.add("-2*sqrt(1 - x^2/9)")
                    }
                    f.contains("hyperbola") -> {
                        roots.add("sqrt(x^2 - 1)")
                        roots.add("-sqrt(x^2 - 1)")
                    }
                    f.contains("lissajous") || f.contains("parametric") -> {
                        roots.add("sin(3*x)")
                        roots.add("cos(2*x)")
                    }
                    f.contains("cycloid") -> {
                        roots.add("1 - cos(x)")
                        roots.add("sin(x)")
                    }
                    else -> {
                        roots.add("sin(x) + 0.35*x")
                        roots.add("cos(2*x)")
                    }
                }
            }

            // The name in the file takes precedence; the gallery title is used only when the file
            // has none.
            val name = root.optString("name", item.title)
            // The first root becomes expr1, or sin(x) if there is none; expr2 is the second root
            // or empty.
            val e1 = roots.getOrElse(0) { "sin(x)" }
            val e2 = roots.getOrElse(1) { "" }
            LoadedGraphPreset(
                name = name,
                expr1 = e1,
                expr2 = e2
            )
        } catch (_: Throwable) {
            // Same fixed preset for I/O and JSON errors alike, because every Throwable is caught.
            LoadedGraphPreset(
                name = item.title,
                expr1 = "sin(x)",
                expr2 = "cos(x)"
            )
        }
    }

    // Replaces slider names with their values, longest names first so that no name is replaced inside a longer one
    private fun substituteParams(params: HashMap<String, Double>, s: String): String {
        // Both Pi and PI are normalized to pi before any slider substitution.
        var out = s.replace("Pi", "pi").replace("PI", "pi")
        for ((k, v) in params.entries.sortedByDescending { it.key.length }) {
            // Whole numbers are written without a decimal part: 2.0 becomes "2", while 1.5 stays
            // "1.5".
            val rep = if (v == Math.floor(v)) v.toInt().toString() else v.toString()
            // The lookarounds match a name only where no letter, digit or underscore touches it.
            // With a=2, "a*x + ax" becomes "2*x + ax".
            out = out.replace(Regex("(?<![A-Za-z0-9_])" + Regex.escape(k) + "(?![A-Za-z0-9_])"), rep)
        }
        return out
    }
}
