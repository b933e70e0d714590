/*
 * The formula browser (math and physics catalogs from FormulaRepository, with their images and a
 * search through FormulaSearchTextWatcher) and the chemistry browser (periodic table from
 * PeriodicTableData, molar mass, equations and substances, redrawn through
 * ChemistryBrowserTextWatcher), built in code with the mode pages' palette.
 */
package top.drarivan.calculatorblack991.ui

import android.app.Activity
import android.graphics.Typeface
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.Locale
import top.drarivan.calculatorblack991.data.engine.PeriodicTableData
import top.drarivan.calculatorblack991.data.formulas.FormulaRepository
import top.drarivan.calculatorblack991.domain.model.CalcSkin

/**
 * Holds no state between calls apart from the colour map. Each builder keeps its state in local
 * variables captured by its lambdas and listeners.
 */
object ReferenceBrowsersView {

    /** Cell colour of each element family in the periodic table. */
    private val FAMILY_COLORS = mapOf(
        "alkali" to 0xFFE57373, "alkaline" to 0xFFFFB74D, "transition" to 0xFF90A4AE, "post" to 0xFF81C784,
        "metalloid" to 0xFF4DB6AC, "nonmetal" to 0xFF64B5F6, "halogen" to 0xFFBA68C8, "noble" to 0xFFF06292,
        "lanthanide" to 0xFFDCE775, "actinide" to 0xFFA1887F,
    )

    /** Header row, the page under it and a filled body; returns the root and the body. */
    private fun page(act: Activity, p: ScientificModesView.Palette, title: String, onBack: () -> Unit, tabs: List<String>,
                     onTab: (Int) -> Unit, search: EditText): Pair<LinearLayout, LinearLayout> {
        // From top to bottom: header, scrolling tab row, search field, and a scrolling body that
        // takes the remaining height by weight 1.
        val root = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(p.bg) }
        val header = LinearLayout(act).apply { gravity = Gravity.CENTER_VERTICAL }
        header.addView(Button(act).apply { text = "◀"; setOnClickListener { onBack() } })
        header.addView(TextView(act).apply { text = title; setTextColor(p.ink); textSize = 18f })
        root.addView(header)
        val tabRow = LinearLayout(act)
        // The index given to onTab is the tab's position in the list passed in.
        tabs.forEachIndexed { i, t -> tabRow.addView(Button(act).apply { text = t; setOnClickListener { onTab(i) } }) }
        root.addView(HorizontalScrollView(act).apply { addView(tabRow) })
        // Only styled here; each caller attaches its own text listener.
        search.apply { setTextColor(p.ink); setHintTextColor(p.subInk); isSingleLine = true }
        root.addView(search)
        val body = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(16, 8, 16, 24) }
        root.addView(ScrollView(act).apply { addView(body) }, LinearLayout.LayoutParams(-1, 0, 1f))
        return root to body
    }

    /**
     * Shared label factory for titles, lines and notes in both browsers.
     */
    private fun text(act: Activity, color: Int, s: String, size: Float = 15f) = TextView(act).apply {
        text = s; setTextColor(color); textSize = size; setPadding(8, 10, 8, 10)
    }

    /**
     * Subjects as tabs, a subject's categories, a category's formulas with their images; the
     * search button turns search mode on, and then each edit lists the formulas of both subjects
     * whose title holds the text.
     */
    fun buildFormulaBrowser(act: Activity, skin: CalcSkin, isEn: Boolean, onBack: () -> Unit): LinearLayout {
        val p = ScientificModesView.Palette.of(skin)
        val subjects = FormulaRepository.Subject.entries
        // Mutable locals shared by the tab callback, the search watcher and showSubject.
        var subject = subjects[0]
        var searchMode = false
        // lateinit because page needs the tab callback before the body exists, and showSubject is
        // assigned only after page returns.
        lateinit var body: LinearLayout
        lateinit var showSubject: () -> Unit
        fun addFormula(s: FormulaRepository.Subject, node: FormulaRepository.FormulaNode) {
            body.addView(text(act, p.ink, node.title))
            node.imgs.forEach { id ->
                FormulaRepository.loadImage(act, s, id)?.let { bmp -> body.addView(ImageView(act).apply { setImageBitmap(bmp) }) }
            }
        }
        // Loads both catalogs on each call and walks them recursively. Only nodes with no items
        // are matched, by lowercase containment, so an empty query lists every formula.
        val renderSearchResults: (String) -> Unit = { q ->
            body.removeAllViews()
            val needle = q.trim().lowercase(Locale.US)
            for (s in subjects) {
                fun walk(n: FormulaRepository.FormulaNode) {
                    if (n.items.isEmpty()) { if (n.title.lowercase(Locale.US).contains(needle)) addFormula(s, n) }
                    else n.items.forEach { walk(it) }
                }
                FormulaRepository.loadCatalog(act, s, isEn).categories.forEach { walk(it) }
            }
        }
        val search = EditText(act).apply { hint = if (isEn) "Search formula..." else "Buscar fórmula..." }
        // The search tab comes last, so its index equals subjects.size, which the tab callback
        // tests.
        val tabs = subjects.map { if (isEn) it.name else if (it == FormulaRepository.Subject.MATH) "MATEMÁTICAS" else "FÍSICA" } + "🔍"
        val (root, b) = page(act, p, if (isEn) "Formulas" else "Fórmulas", onBack, tabs, { i ->
            searchMode = i == subjects.size
            if (searchMode) renderSearchResults(search.text.toString()) else { subject = subjects[i]; showSubject() }
        }, search)
        body = b
        // Given functions rather than values, so the watcher reads the current searchMode and
        // renderer at each edit.
        search.addTextChangedListener(FormulaSearchTextWatcher({ searchMode }, { renderSearchResults }))
        showSubject = {
            body.removeAllViews()
            FormulaRepository.loadCatalog(act, subject, isEn).categories.forEach { cat ->
                body.addView(text(act, p.accent, cat.title, 17f).apply {
                    typeface = Typeface.DEFAULT_BOLD
                    // A tap replaces the list with that category's title and its direct items,
                    // each shown by title and images.
                    setOnClickListener { body.removeAllViews(); body.addView(text(act, p.accent, cat.title, 17f)); cat.items.forEach { addFormula(subject, it) } }
                })
            }
        }
        // Fills the first subject so the body is not empty on opening.
        showSubject()
        return root
    }

    /**
     * Tabs: periodic table (filtered by symbol or name), molar mass of the typed formula,
     * equations and substances (filtered by their search keys). Each edit redraws the current tab.
     */
    fun buildChemistryBrowser(act: Activity, skin: CalcSkin, isEn: Boolean, onBack: () -> Unit): LinearLayout {
        val p = ScientificModesView.Palette.of(skin)
        // Loaded once per browser build and shared by the equation and substance tabs.
        val db = FormulaRepository.loadChemistry(act)
        lateinit var body: LinearLayout
        val search = EditText(act).apply { hint = if (isEn) "Symbol, formula or name (H2O)" else "Símbolo, fórmula o nombre (H2O)" }
        fun query() = search.text.toString().trim()
        // An empty query shows every element. Otherwise the symbol must match exactly while names
        // match by containment, so "h" finds H plus every name containing h. Cells go in rows of
        // nine.
        val table: () -> Unit = {
            body.removeAllViews()
            val q = query().lowercase(Locale.US)
            val info = text(act, p.ink, "")
            body.addView(info)
            PeriodicTableData.ALL.filter { q.isEmpty() || it.symbol.lowercase(Locale.US) == q || it.nameEn.lowercase(Locale.US).contains(q) || it.nameEs.lowercase(Locale.US).contains(q) }
                .chunked(9).forEach { row ->
                    body.addView(LinearLayout(act).apply {
                        row.forEach { e ->
                            addView(TextView(act).apply {
                                text = "${e.number}\n${e.symbol}"; gravity = Gravity.CENTER; setTextColor(0xFF111111.toInt())
                                setBackgroundColor((FAMILY_COLORS[e.groupType] ?: 0xFFBDBDBD).toInt())
                                setOnClickListener { info.text = "${e.symbol} · ${if (isEn) e.nameEn else e.nameEs} · ${e.mass} g/mol" }
                            }, LinearLayout.LayoutParams(0, -2, 1f).apply { setMargins(2, 2, 2, 2) })
                        }
                        // Nine cells of weight 1 over a sum of 9 give equal widths, so the last,
                        // shorter row keeps the same cell size.
                        weightSum = 9f
                    })
                }
        }
        // An empty field shows a hint, a null mass shows the error, and a valid mass prints with
        // three decimals.
        val molar: () -> Unit = {
            body.removeAllViews()
            val f = query()
            val m = PeriodicTableData.computeMolarMass(f)
            body.addView(text(act, if (m == null) p.subInk else p.accent, when {
                f.isEmpty() -> if (isEn) "Type a formula, e.g. Ca(OH)2" else "Escribe una fórmula, p. ej. Ca(OH)2"
                m == null -> if (isEn) "Unknown element or invalid formula: $f" else "Elemento desconocido o fórmula no válida: $f"
                else -> "${FormulaRepository.prettifyFormula(f)} = ${String.format(Locale.US, "%.3f", m)} g/mol"
            }, 20f))
        }
        val equations: () -> Unit = {
            body.removeAllViews()
            val q = query().lowercase(Locale.US)
            db.equations.filter { it.searchKey.contains(q) }.forEach { e ->
                body.addView(text(act, p.ink, e.pretty, 17f))
                // Conditions and phenomenon are joined by a dot, and an empty one is left out.
                body.addView(text(act, p.subInk, listOf(e.conditions, e.phenomenon).filter { it.isNotEmpty() }.joinToString(" · "), 13f))
            }
        }
        val substances: () -> Unit = {
            body.removeAllViews()
            val q = query().lowercase(Locale.US)
            db.substances.filter { it.searchKey.contains(q) }.forEach { s ->
                body.addView(text(act, p.ink, "${s.prettyFormula}  ${s.name}  ${s.mass} g/mol", 17f))
                body.addView(text(act, p.subInk, "mp ${s.meltingTemp} °C · bp ${s.boilingTemp} °C · ${s.color} · ${s.state}", 13f))
            }
        }
        // Kept in the same order as the tab labels, because the tab callback indexes this list.
        val renderers = listOf(table, molar, equations, substances)
        // The watcher gets a function that returns this variable, so each edit redraws whichever
        // tab is selected at that moment.
        var renderTab = table
        val tabs = if (isEn) listOf("Table", "Molar mass", "Equations", "Substances") else listOf("Tabla", "Masa molar", "Ecuaciones", "Sustancias")
        val (root, b) = page(act, p, if (isEn) "Chemistry" else "Química", onBack, tabs, { i -> renderTab = renderers[i]; renderTab() }, search)
        body = b
        search.addTextChangedListener(ChemistryBrowserTextWatcher { renderTab })
        // The table tab is drawn first.
        renderTab()
        return root
    }
}
