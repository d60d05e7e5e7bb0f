/*
 * Builds the Swing panel that edits one project definition and turns the user's edits back into a
 * definition. load() fills every widget from a definition and a scan of the project root while the
 * loading flag is set, so none of those programmatic changes reach onChange. edited() then copies
 * the base definition with the current widget values. Ticking a file in the table re-parses module
 * names and refills the top and testbench combos. Changing the board refreshes the notes, the
 * constraint hint, the preview canvas and whether the compiler selector is shown; edited() returns
 * null until load() has run once.
 */
package cysara.project

import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.JBColor
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.components.JBTextField
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.FormBuilder
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JSpinner
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.SpinnerNumberModel
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.table.AbstractTableModel
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.text.DefaultCaret
import kotlin.io.path.extension
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.relativeTo
import cysara.CysaraBundle
import cysara.blocks.BlockKind
import cysara.blocks.BlockParser
import cysara.board.BoardCanvas
import cysara.board.VirtualBoard
import cysara.core.BoardCatalog
import cysara.core.BoardDefinition
import cysara.core.BoardLayout
import cysara.core.CycloneOpenFlow
import cysara.core.ProjectDefinition
import cysara.core.QuartusInstall

/**
 * Editor for a [ProjectDefinition]: board selection, checkbox tables for the
 * RTL and testbench sources discovered on disk, top modules, constraints,
 * compiler and simulation settings.
 *
 * Files listed in the definition that do not exist on disk are shown in red
 * with a "missing" note.
 */
class CysaraProjectForm(project: Project) {

    /**
     * Read once at construction: the board combo is filled from this list in init, and previewable
     * is derived from it.
     */
    private val boards = CysaraProjectService.getInstance(project).boards

    /**
     * Assigned at the end of init, once every row has been added to the FormBuilder.
     */
    val component: JComponent

    // Board notes shown below the board combo; updated whenever the selection changes.
    private val boardNotes = hint()

    // The drawn board layout for the selected board; hidden when no bundled
    // layout exists for it.
    private val boardPreview = JPanel(BorderLayout()).apply {
        preferredSize = Dimension(JBUI.scale(380), JBUI.scale(230))
        isVisible = false
    }

    /**
     * Ids of the boards that have a bundled layout. It is computed once and used by both the combo
     * renderer and updateBoard to add the preview label.
     */
    private val previewable: Set<String> =
        boards.getAll().filter { BoardLayout.bundled(it.id) != null }.map { it.id }.toSet()

    /** Fired on every user edit, not programmatic loads. */
    var onChange: () -> Unit = {}
    /**
     * True during load() and fill(); while it is set, changed() does not call onChange, so setting
     * widget text from code is not reported as a user edit.
     */
    private var loading = false

    private val name = JBTextField()
    private val board = ComboBox<BoardDefinition>().apply {
        renderer = object : ColoredListCellRenderer<BoardDefinition>() {
            override fun customizeCellRenderer(
                list: JList<out BoardDefinition>, value: BoardDefinition?,
                index: Int, selected: Boolean, hasFocus: Boolean,
            ) {
                // A null value, for example an empty selection, leaves the cell blank.
                if (value == null) return
                append(value.name)
                if (value.id in previewable)
                    append(CysaraBundle.message("board.preview"), SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
                // Every status other than exactly "available" gets the research label.
                append("  ·  " + CysaraBundle.message(
                    if (value.status == "available") "board.status.available" else "board.status.research"
                ), SimpleTextAttributes.GRAYED_ATTRIBUTES)
            }
        }
    }
    /**
     * Editable so a module name the parser did not find can still be typed; its value is read from
     * the editor field by text(), not from selectedItem.
     */
    private val top = ComboBox<String>().apply { isEditable = true }
    private val testbenchTop = ComboBox<String>().apply { isEditable = true }
    private val files = FileModel()
    private val fileTable = JBTable(files).apply {
        showGrid = false
        columnModel.getColumn(0).maxWidth = JBUI.scale(70)
        columnModel.getColumn(1).maxWidth = JBUI.scale(90)
        // The third column ignores the cell value and rebuilds the text from the FileRow, adding
        // the missing note when the file was absent at load time.
        columnModel.getColumn(2).cellRenderer = object : DefaultTableCellRenderer() {
            override fun getTableCellRendererComponent(
                table: JTable, value: Any?, selected: Boolean, focus: Boolean, row: Int, column: Int,
            ): Component {
                super.getTableCellRendererComponent(table, value, selected, focus, row, column)
                // The renderer's row index is used directly as the index into files.rows.
                val file = files.rows[row]
                text = if (file.exists) file.path
                       else "${file.path}  ${CysaraBundle.message("project.form.files.missing")}"
                // Only missing files override the colour; existing files keep the foreground set
                // by the super call, including the selection colour.
                if (!file.exists) foreground = JBColor.RED
                return this
            }
        }
    }
    private val includes = JBTextArea(2, 40)
    private val defines = JBTextArea(2, 40)
    private val constraints = ComboBox<String>().apply { isEditable = true }
    private val constraintsHint = hint()
    /**
     * The renderer builds a bundle key from the item, so each value in this array needs a matching
     * project.form.compiler.<value> message.
     */
    private val compiler = ComboBox(arrayOf(CycloneOpenFlow.QUARTUS, CycloneOpenFlow.OPEN)).apply {
        renderer = object : ColoredListCellRenderer<String>() {
            override fun customizeCellRenderer(
                list: JList<out String>, value: String?, index: Int,
                selected: Boolean, hasFocus: Boolean,
            ) {
                append(CysaraBundle.message("project.form.compiler.$value"))
            }
        }
    }
    private val compilerLabel = JBLabel(CysaraBundle.message("project.form.compiler"))
    private val compilerHint = hint()
    // Simulation timeout in seconds.
    private val timeout = JSpinner(SpinnerNumberModel(30, 1, 3600, 1))

    /**
     * Module names declared in RTL-ticked files; allModules also includes testbench-ticked files.
     * Both are recomputed by refreshModules.
     */
    var rtlModules: List<String> = emptyList()
        private set
    var allModules: List<String> = emptyList()
        private set

    /**
     * The definition from the last load(). edited() copies it, so fields the form does not show
     * keep their loaded values; root is the directory that table paths are resolved against.
     */
    private var base: ProjectDefinition? = null
    private var root: java.nio.file.Path? = null

    init {
        // Items are added before the action listener is attached, so the automatic selection of
        // the first item does not call updateBoard or changed.
        boards.getAll().forEach(board::addItem)
        board.addActionListener { updateBoard(); changed() }
        compiler.addActionListener { updateCompiler(); changed() }
        timeout.addChangeListener { changed() }
        // Each field gets its own listener, and every insert or removal counts as an edit unless
        // loading is set.
        listOf(name, includes, defines).forEach { it.document.addDocumentListener(typed()) }
        // Editable combos are watched through their editor's text field, so typing fires changed
        // even before an item is committed.
        listOf(top, testbenchTop, constraints).forEach { box ->
            (box.editor.editorComponent as JTextField).document.addDocumentListener(typed())
        }
        val builder = FormBuilder.createFormBuilder()
            .addLabeledComponent(CysaraBundle.message("project.form.name"), name)
            .addLabeledComponent(CysaraBundle.message("project.form.board"), board)
            .addComponentToRightColumn(boardNotes)
            .addComponentToRightColumn(boardPreview)
            .addLabeledComponent(
                CysaraBundle.message("project.form.files"),
                scroll(fileTable, JBUI.scale(150)), true,
            )
            .addLabeledComponent(CysaraBundle.message("project.form.top"), top)
            .addLabeledComponent(CysaraBundle.message("project.form.tbtop"), testbenchTop)
            .addLabeledComponent(CysaraBundle.message("project.form.constraints"), constraints)
            .addComponentToRightColumn(constraintsHint)
            .addLabeledComponent(compilerLabel, compiler)
            .addComponentToRightColumn(compilerHint)
            .addLabeledComponent(CysaraBundle.message("project.form.timeout"), timeout)
            .addLabeledComponent(
                CysaraBundle.message("project.form.includes"),
                scroll(includes, JBUI.scale(48)), true,
            )
            .addLabeledComponent(
                CysaraBundle.message("project.form.defines"),
                scroll(defines, JBUI.scale(48)), true,
            )
        val hint = hint().apply { text = CysaraBundle.message("project.form.hint") }
        // The empty panel fills the remaining height and keeps the rows packed at the top.
        component = builder.addComponent(hint).addComponentFillVertically(JPanel(), 0).panel
            .apply { border = JBUI.Borders.empty(8) }
    }

    private fun typed() = object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) = changed()
        override fun removeUpdate(e: DocumentEvent) = changed()
        override fun changedUpdate(e: DocumentEvent) = changed()
    }

    /** Loads [definition], scanning [root] for files and constraints. */
    fun load(definition: ProjectDefinition, root: Path) {
        // Set first so that the combo selection, text and spinner updates below do not fire
        // onChange; the finally block clears it even if a step throws.
        loading = true
        try {
            base = definition
            this.root = root
            name.text = definition.name
            // The stored board id is canonicalised before matching. If no item matches, find
            // yields null and the combo selection is cleared; edited() then keeps
            // definition.boardId.
            board.setSelectedItem(
                (0 until board.itemCount).map(board::getItemAt).find { it.id == BoardCatalog.canonicalId(definition.boardId) },
            )
            // Called directly, so the notes, preview and compiler row follow the loaded board
            // whatever the action listener did.
            updateBoard()
            val disk = scan(root, setOf("v", "sv", "vh", "svh"))
            val keep = (definition.sources + definition.testbenchSources).distinct()
            // Listed files come first (sources, then testbench sources, without duplicates),
            // followed by disk files not already listed, in sorted order. Example: sources [b.v],
            // tb [tb.sv], disk [a.v, b.v, tb.sv] gives rows b.v, tb.sv, a.v. Paths are compared as
            // plain strings.
            files.rows = (keep + disk.filterNot(keep::contains)).map { path ->
                FileRow(
                    path = path,
                    rtl = path in definition.sources,
                    tb = path in definition.testbenchSources,
                    exists = Files.isRegularFile(root.resolve(path)),
                )
            }
            includes.text = definition.includes.joinToString("\n")
            defines.text = definition.defines.joinToString("\n")
            // The choices are the scanned .qsf and .cst files plus the current value, without
            // duplicates; the editor text is set to the definition's value even if it is not among
            // the scanned files.
            fill(constraints,
                (scan(root, setOf("qsf", "cst")) + definition.constraints).distinct(),
                definition.constraints)
            // The combo is not editable, so a value that is not one of its two items leaves the
            // previous selection in place.
            compiler.selectedItem = definition.cycloneCompiler
            timeout.value = definition.simulationTimeoutSeconds
            // Modules are parsed from the sources' actual text (live editor
            // buffer included).
            refreshModules(definition.top, definition.testbenchTop)
            // Run again after the compiler has been set, because the updateCompiler call made by
            // updateBoard saw the previous compiler selection.
            updateCompiler()
        } finally { loading = false }
    }

    /** The definition reflecting the form right now. */
    fun edited(): ProjectDefinition? {
        // No base exists before the first load().
        val definition = base ?: return null
        // Ticked rows are taken in table order; editedOrdered then restores the previous order for
        // paths that were already listed.
        val rtl = files.rows.filter { it.rtl }.map { it.path }
        val tb = files.rows.filter { it.tb }.map { it.path }
        return definition.copy(
            name = name.text.trim(),
            top = text(top),
            testbenchTop = text(testbenchTop),
            boardId = (board.selectedItem as? BoardDefinition)?.id ?: definition.boardId,
            // Preserve authored file order; only re-sequence when the SET changed.
            sources = editedOrdered(definition.sources, rtl),
            testbenchSources = editedOrdered(definition.testbenchSources, tb),
            includes = includes.text.lines().map { it.trim() }.filter { it.isNotEmpty() },
            defines = defines.text.lines().map { it.trim() }.filter { it.isNotEmpty() },
            constraints = text(constraints),
            simulationTimeoutSeconds = timeout.value as Int,
            cycloneCompiler = compiler.selectedItem as? String ?: definition.cycloneCompiler,
        )
    }

    /**
     * A null selection gives empty notes and falls through to the Gowin constraint hint.
     */
    private fun updateBoard() {
        val selected = board.selectedItem as? BoardDefinition
        boardNotes.text = if (selected == null) ""
            else (if (selected.id in previewable) "${CysaraBundle.message("board.preview.note")} · " else "") +
                 "${selected.device} · ${selected.notes}"
        constraintsHint.text = CysaraBundle.message(
            if (selected?.backend == QuartusInstall.BACKEND) "project.form.constraints.quartus"
            else if (selected?.backend == VirtualBoard.BACKEND) "project.form.constraints.virtual"
            else "project.form.constraints.gowin")
        // The preview is rebuilt on every call; revalidate and repaint are needed for Swing to lay
        // out and show the changed children.
        boardPreview.removeAll()
        val layout = selected?.let { BoardLayout.bundled(it.id) }
        if (layout != null) boardPreview.add(BoardCanvas(layout), BorderLayout.CENTER)
        boardPreview.isVisible = layout != null
        boardPreview.revalidate()
        boardPreview.repaint()
        updateCompiler()
    }

    // The compiler selector is shown only for boards built through the
    // Quartus backend.
    private fun updateCompiler() {
        val selected = board.selectedItem as? BoardDefinition
        // Only a Quartus-backend board shows the compiler label, combo and hint.
        val visible = selected?.backend == QuartusInstall.BACKEND
        compilerLabel.isVisible = visible
        compiler.isVisible = visible
        compilerHint.isVisible = visible
        // Any selection other than OPEN gets the Quartus hint. OPEN shows the open-flow hint when
        // CycloneOpenFlow.supports accepts the board, and otherwise shows the unsupported message
        // naming the board's device.
        compilerHint.text = when {
            compiler.selectedItem != CycloneOpenFlow.OPEN -> CysaraBundle.message("project.form.compiler.quartus.hint")
            selected != null && CycloneOpenFlow.supports(selected) ->
                CysaraBundle.message("project.form.compiler.open.hint")
            else -> CysaraBundle.message("project.form.compiler.open.unsupported", selected?.device ?: "")
        }
    }

    /** Notifies [onChange] unless a programmatic load is in progress. */
    private fun changed() { if (!loading) onChange() }

    /**
     * Reads the editor text, not selectedItem, so uncommitted typing is included and surrounding
     * whitespace is dropped.
     */
    private fun text(box: ComboBox<String>) = (box.editor.editorComponent as JTextField).text.trim()

    private fun fill(box: ComboBox<String>, values: List<String>, current: String) {
        // Saves and restores the flag so that, when called from inside load(), it leaves loading
        // true. Clearing the items and setting the editor text would otherwise reach changed().
        val was = loading; loading = true
        box.removeAllItems()
        values.forEach(box::addItem)
        (box.editor.editorComponent as JTextField).text = current
        loading = was
    }

    /**
     * The defaults capture the combos' current text before they are refilled, so a typed top
     * module survives re-parsing. Before the first load() there is no root, and nothing happens.
     */
    private fun refreshModules(current: String = text(top), currentTb: String = text(testbenchTop)) {
        val at = root ?: return
        fun modules(paths: List<String>) = paths.flatMap { moduleNames(at.resolve(it)) }.distinct()
        rtlModules = modules(files.rows.filter { it.rtl }.map { it.path })
        allModules = modules(files.rows.filter { it.rtl || it.tb }.map { it.path })
        fill(top, rtlModules, current)
        // The testbench combo falls back to every module when no testbench-ticked file declares
        // one. Example: with only rtl/cpu.v ticked as RTL, both combos offer cpu's modules.
        fill(testbenchTop, modules(files.rows.filter { it.tb }.map { it.path }).ifEmpty { allModules }, currentTb)
    }

    /**
     * Prefers the text of a loaded editor document, read inside a read action, so unsaved edits
     * count. Otherwise it reads the file from disk; a file that is missing or unreadable yields no
     * modules.
     */
    private fun moduleNames(source: Path): List<String> {
        if (!Files.isRegularFile(source)) return emptyList()
        val file = LocalFileSystem.getInstance().findFileByNioFile(source)
        val text = file?.let {
            ReadAction.compute<String?, RuntimeException> { FileDocumentManager.getInstance().getDocument(it)?.text }
        } ?: runCatching { source.readText() }.getOrNull() ?: return emptyList()
        // Only top-level MODULE blocks are considered, and each one's name is the first field of
        // its first row. Blocks with no such field are skipped.
        return BlockParser.parse(text).root.blocks
            .filter { it.kind == BlockKind.MODULE }
            .mapNotNull { block -> block.rows[0].fields.firstOrNull()?.text }
    }

    /**
     * Assigning rows fires a full data change so that the table redraws every row.
     */
    private inner class FileModel : AbstractTableModel() {
        var rows: List<FileRow> = emptyList()
            set(value) { field = value; fireTableDataChanged() }

        override fun getRowCount() = rows.size
        override fun getColumnCount() = 3
        override fun getColumnName(column: Int) = CysaraBundle.message(
            listOf("project.form.files.rtl", "project.form.files.tb", "project.form.files.file")[column]
        )
        /**
         * Returning Boolean for the first two columns makes JTable draw and edit those cells as
         * checkboxes.
         */
        override fun getColumnClass(column: Int) = if (column < 2) java.lang.Boolean::class.java else String::class.java
        override fun isCellEditable(row: Int, column: Int) = column < 2
        override fun getValueAt(row: Int, column: Int) = rows[row].let {
            when (column) { 0 -> it.rtl; 1 -> it.tb; else -> it.path }
        }
        /**
         * A value that is not exactly true, including null, clears the flag. A row may be both RTL
         * and testbench, and each toggle re-parses modules before reporting the edit.
         */
        override fun setValueAt(value: Any?, row: Int, column: Int) {
            val file = rows[row]
            when (column) {
                0 -> file.rtl = value == true
                1 -> file.tb = value == true
            }
            fireTableCellUpdated(row, column)
            refreshModules()
            changed()
        }
    }

    /**
     * The ticks change in place through setValueAt; exists is fixed when load() builds the row.
     */
    private class FileRow(val path: String, var rtl: Boolean, var tb: Boolean, val exists: Boolean)

    companion object {
        /**
         * A path is skipped if any segment, the file name included, is one of these names or
         * starts with a dot.
         */
        private val SKIPPED = setOf("build", "db", "incremental_db", "output_files", "node_modules")

        /** Files under [root] with the given extensions, depth-capped, build dirs skipped. */
        fun scan(root: Path, extensions: Set<String>): List<String> {
            if (!Files.isDirectory(root)) return emptyList()
            // Walks at most six levels below root and closes the stream via use. Results are
            // relative, use '/' separators and are sorted, e.g. root/rtl/cpu.v gives "rtl/cpu.v".
            return Files.walk(root, 6).use { walk ->
                walk.filter { isSource(it, extensions, root) }
                    .map { it.relativeTo(root).toString().replace('\\', '/') }
                    .sorted().toList()
            }
        }

        private fun isSource(p: Path, extensions: Set<String>, root: Path): Boolean {
            if (!Files.isRegularFile(p)) return false
            // Discovery suggestions only: extensions plus basic hygiene.
            if (p.extension.lowercase() !in extensions) return false
            val relative = root.relativize(p)
            // Example: "build/top.v" and "rtl/.old.v" are rejected, while "rtl/TOP.V" passes
            // because the extension is lowercased first.
            return relative.none { it.name.startsWith(".") || it.name in SKIPPED }
        }

        private fun scroll(c: JComponent, height: Int) =
            JBScrollPane(c).apply { preferredSize = Dimension(JBUI.scale(380), height) }

        // Ticked files that were already listed keep their existing relative
        // order; newly ticked ones are appended in table order.
        private fun editedOrdered(old: List<String>, ticked: List<String>): List<String> {
            // Example: old [a, b, c] and ticked [c, d, a] give kept [a, c] and added [d], so the
            // result is [a, c, d].
            val tickedSet = ticked.toHashSet()
            val kept = old.filter { it in tickedSet }
            val added = ticked.filter { it !in old }
            return kept + added
        }

        /**
         * A read-only, non-focusable, wrapping text area styled as context help, used for every
         * hint row.
         */
        private fun hint() = JBTextArea().apply {
            isEditable = false
            isFocusable = false
            isOpaque = false
            lineWrap = true
            wrapStyleWord = true
            columns = 44
            border = JBUI.Borders.empty()
            font = JBFont.label()
            foreground = UIUtil.getContextHelpForeground()
            (caret as? DefaultCaret)?.updatePolicy = DefaultCaret.NEVER_UPDATE
        }

        /**
         * Public status icons taken from the platform icon set.
         */
        val OK: Icon = AllIcons.General.InspectionsOK
        val WARNING: Icon = AllIcons.General.Warning
        val ERROR: Icon = AllIcons.General.Error
    }
}
