package cysara.blocks

import com.intellij.application.options.CodeStyle
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx
import com.intellij.icons.AllIcons
import com.intellij.ide.util.PropertiesComponent
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.Alarm
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.beans.PropertyChangeListener
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities
import cysara.CysaraBundle
import cysara.lang.VerilogFileType
import cysara.project.CysaraProjectService

/**
 * Editor for a Verilog file rendered as graphical blocks.
 *
 * The IDE's own text document is the single source of truth: an operation on a
 * block is turned into one targeted text edit, so undo, save and external
 * changes keep working as they do for an opened source file.
 *
 * Zoom and the placement of blocks are view preferences, kept in
 * [PropertiesComponent]; the placement is stored per file.
 */
class VerilogBlocksEditor(
    private val project: Project,
    private val file: VirtualFile,
    private val textEditor: TextEditor,
) : UserDataHolderBase(), FileEditor {

    private val editor: Editor = textEditor.editor
    private val document: com.intellij.openapi.editor.Document = editor.document
    private val canvas = BlockCanvas(::edit, ::navigate)
    private val palette = BlockPaletteView(canvas)
    private val paletteScroll = JBScrollPane(palette).apply {
        border = JBUI.Borders.customLineRight(JBUI.CurrentTheme.ToolWindow.borderColor())
    }
    private val panel = JPanel(BorderLayout())

    private val reparse = Alarm(Alarm.ThreadToUse.SWING_THREAD, this)
    private var model: BlockFile? = null
    private var stamp = -1L

    /** Other source files of the project, parsed on demand and cached by
     *  modification stamp, used to find the modules that blocks in this file
     *  instantiate. */
    private val parsedSources = HashMap<String, Pair<Long, BlockFile>>()
    private var sources: List<VirtualFile> = emptyList()

    init {
        canvas.zoom = PropertiesComponent.getInstance().getFloat(ZOOM_KEY, 1f).toDouble()
        // A block dropped over the palette is trashed.
        canvas.overTrash = { p -> paletteScroll.isShowing && paletteScroll.contains(SwingUtilities.convertPoint(canvas, p, paletteScroll)) }
        canvas.modules = ::findModule
        canvas.placement = Placement.decode(PropertiesComponent.getInstance(project).getValue(placementKey))
        canvas.onPlacement = {
            // An empty encoding is stored as null.
            PropertiesComponent.getInstance(project).setValue(placementKey, it.encode().takeIf(String::isNotEmpty))
        }
        canvas.onOpen = { target, offset ->
            if (target is VirtualFile) OpenFileDescriptor(project, target, offset).navigate(true)
            else navigate(offset, true)
        }
        canvas.onTrash = { palette.trash = it }

        document.addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                // Reparsing on a debounce rather than every keystroke.
                if (panel.isShowing) {
                    reparse.cancelAllRequests()
                    // Any pending request is replaced, so a burst of edits yields one parse 150 ms
                    // after the last one.
                    reparse.addRequest({ parse() }, 150)
                }
            }
        }, this)
        editor.caretModel.addCaretListener(object : CaretListener {
            override fun caretPositionChanged(event: CaretEvent) {
                highlightCaret(true)
            }
        }, this)
        // Problems come from the code-analysis daemon.
        @Suppress("UnstableApiUsage")
        project.messageBus.connect(this).subscribe(
            DaemonCodeAnalyzer.DAEMON_EVENT_TOPIC,
            object : DaemonCodeAnalyzer.DaemonListener {
                override fun daemonFinished(fileEditors: Collection<FileEditor>) {
                    // The daemon reports for all editors; only runs that covered this file refresh
                    // the issues.
                    if (panel.isShowing && fileEditors.any { it.file == file }) refreshIssues()
                }
            },
        )
        panel.addHierarchyListener { e ->
            val showing = (e.changeFlags and java.awt.event.HierarchyEvent.SHOWING_CHANGED.toLong()) != 0L
            // The listener only reparses while the panel is showing, so edits made while it was
            // hidden are caught up here when it becomes visible again.
            if (showing && panel.isShowing && stamp != document.modificationStamp) parse()
        }

        val toolbar = ActionManager.getInstance().createActionToolbar(
            "CysaraBlocks",
            DefaultActionGroup().apply {
                // Undo and redo are the IDE's command history over this file, so
                // the block view needs no history of its own.
                add(action("blocks.undo", AllIcons.Actions.Undo, "\$Undo",
                    enabled = { UndoManager.getInstance(project).isUndoAvailable(textEditor) }) {
                    UndoManager.getInstance(project).undo(textEditor)
                })
                add(action("blocks.redo", AllIcons.Actions.Redo, "\$Redo",
                    enabled = { UndoManager.getInstance(project).isRedoAvailable(textEditor) }) {
                    UndoManager.getInstance(project).redo(textEditor)
                })
                addSeparator()
                // Each step scales the zoom by a factor of 1.2 in or out.
                add(action("blocks.zoom.out", AllIcons.General.ZoomOut) { zoom(canvas.zoom / 1.2) })
                add(action("blocks.zoom.reset", AllIcons.General.ActualZoom) { zoom(1.0) })
                add(action("blocks.zoom.in", AllIcons.General.ZoomIn) { zoom(canvas.zoom * 1.2) })
                addSeparator()
                add(action("pins.diagram.fit", AllIcons.General.FitContent) { canvas.fit(); saveZoom() })
                add(action("pins.diagram.reset", AllIcons.Actions.Refresh) {
                    canvas.resetPlacement()
                    saveZoom()
                })
            },
            true,
        )
        toolbar.targetComponent = canvas
        panel.add(JPanel(BorderLayout()).apply {
            add(toolbar.component, BorderLayout.WEST)
            add(JBLabel(CysaraBundle.message("blocks.hint")).apply {
                foreground = UIUtil.getContextHelpForeground()
                border = JBUI.Borders.emptyLeft(4)
            }, BorderLayout.CENTER)
            border = JBUI.Borders.customLineBottom(JBUI.CurrentTheme.ToolWindow.borderColor())
        }, BorderLayout.NORTH)
        panel.add(paletteScroll, BorderLayout.WEST)
        panel.add(JBScrollPane(canvas).apply { border = JBUI.Borders.empty() }, BorderLayout.CENTER)
    }

    private fun action(
        key: String,
        icon: Icon,
        shortcutOf: String? = null,
        enabled: () -> Boolean = { true },
        body: () -> Unit,
    ): AnAction = object : DumbAwareAction(CysaraBundle.message(key), null, icon) {
        init {
            // Borrows the shortcut of the named IDE action, active within this view.
            shortcutOf?.let { registerCustomShortcutSet(ActionManager.getInstance().getAction(it).shortcutSet, panel) }
        }

        override fun actionPerformed(e: AnActionEvent) = body()

        override fun update(e: AnActionEvent) {
            e.presentation.isEnabled = enabled()
        }

        // Enablement reads the undo manager, which these actions query on the event dispatch
        // thread.
        override fun getActionUpdateThread() = ActionUpdateThread.EDT
    }

    private fun zoom(value: Double) {
        canvas.zoom = value
        saveZoom()
    }

    private fun saveZoom() =
        PropertiesComponent.getInstance().setValue(ZOOM_KEY, canvas.zoom.toFloat(), 1f)

    private val placementKey get() = "cysara.blocks.placement.${file.path}"

    /** Looks up a module definition by name, first in this file and then in the
     *  other project sources. */
    internal fun findModule(name: String): BlockLayout.Child? {
        fun inFile(f: BlockFile): Block? =
            f.root.blocks.firstOrNull { it.kind == BlockKind.MODULE && it.rows[0].fields.firstOrNull()?.text == name }

        model?.let { f -> inFile(f)?.let { return BlockLayout.Child(f, it) } }
        for (vf in sources) {
            // This file is searched through the model above, and invalid files are skipped.
            if (vf == file || !vf.isValid) continue
            // Files without a document are skipped.
            val doc = ReadAction.compute<Document?, RuntimeException> { FileDocumentManager.getInstance().getDocument(vf) } ?: continue
            // A cached parse is reused only while the document's stamp is unchanged; otherwise the
            // file is parsed again and the cache entry replaced.
            val f = parsedSources[vf.path]
                ?.takeIf { it.first == doc.modificationStamp }?.second
                ?: BlockParser.parse(doc.text).also { parsedSources[vf.path] = doc.modificationStamp to it }
            inFile(f)?.let { return BlockLayout.Child(f, it, vf) }
        }
        return null
    }

    private fun projectSources(): List<VirtualFile> {
        // Modules may be defined in any source of the project context, so every
        // one of them is searched, not just the folder.
        val context = try {
            CysaraProjectService.getInstance(project).contextFor(file)
        } catch (e: Exception) {
            null
        }
        val listed = context?.let { c -> (c.definition.sources + c.definition.testbenchSources)
                .mapNotNull { LocalFileSystem.getInstance().findFileByNioFile(c.resolve(it)) } }
        // Without a project context, fall back to the Verilog files next to this one.
        return listed ?: file.parent?.children
            ?.filter { it.fileType == VerilogFileType }.orEmpty()
    }

    private fun parse() {
        // A direct parse makes any pending debounced one redundant.
        reparse.cancelAllRequests()
        // Looked up fresh on every parse, so changes to the project's sources are followed.
        sources = projectSources()
        // The text is snapshotted so the model matches the stamp read next.
        val f = BlockParser.parse(document.immutableCharSequence.toString())
        model = f
        // Every other method compares against this stamp to tell whether the model is current.
        stamp = document.modificationStamp
        canvas.update(f)
        // The palette offers the signals near the block at the caret.
        val current = f.blockAt(editor.caretModel.offset)
        palette.update(
            f.signalsNear(current, BlockFile.SIGNAL_LABELS),
            f.signalsNear(current, BlockFile.VARIABLE_LABELS),
        )
        // No scrolling here, so reparsing while typing does not move the canvas.
        highlightCaret(false)
        refreshIssues()
    }

    /** Problems reported by the daemon, mapped onto the block they sit in. */
    private fun refreshIssues() {
        val model = model ?: return
        // Highlights map to offsets in the current text; with a stale model they would land on the
        // wrong blocks, so nothing is shown until the next parse.
        if (stamp != document.modificationStamp) return
        val found = ArrayList<Pair<Int, BlockPainter.Issue>>()
        ReadAction.run<RuntimeException> {
            DaemonCodeAnalyzerEx.processHighlights(document, project, HighlightSeverity.WARNING, 0, document.textLength) { info ->
                info.description?.let { found.add(info.startOffset to BlockPainter.Issue(info.severity >= HighlightSeverity.ERROR, it)) }
                true
            }
        }
        // Issues whose offset lies in no block are dropped, and repeated messages on one block are
        // shown once.
        canvas.setIssues(found.mapNotNull { (offset, issue) -> model.blockAt(offset)?.let { it to issue } }
            .groupBy({ it.first }, { it.second }).mapValues { (_, v) -> v.distinctBy { it.message } })
    }

    /** The selection follows the text cursor, so editing the source keeps the
     *  matching block lit up. */
    private fun highlightCaret(scrollTo: Boolean) {
        val model = model ?: return
        // Same guard as for issues: offsets of a stale model do not match the document.
        if (stamp != document.modificationStamp) return
        var offset = editor.caretModel.offset
        // A caret in the leading whitespace of a line belongs to the block that
        // starts on that line.
        val text = document.charsSequence
        val lineStart = document.getLineStartOffset(document.getLineNumber(offset))
        // Only when everything before the caret on its line is spaces or tabs is the caret pushed
        // right past the remaining indentation, never beyond the line end.
        if ((lineStart until offset).all { text[it] == ' ' || text[it] == '\t' }) {
            while (offset < document.getLineEndOffset(document.getLineNumber(offset)) &&
                (text[offset] == ' ' || text[offset] == '\t')) offset++
        }
        canvas.highlight(model.blockAt(offset), scrollTo)
    }

    /**
     * Applies one operation as one targeted write. The edit is narrowed to the
     * single range between the old text and the new one, so the cursor only
     * moves where the source actually changed.
     */
    internal fun edit(op: BlockEdits.Op) {
        val model = model ?: return
        // An edit computed against stale text would splice into the wrong place;
        // reparse instead.
        if (stamp != document.modificationStamp) {
            parse()
            return
        }
        // A null result means the operation does not apply to this model, and nothing is written.
        val updated = BlockEdits.apply(model, op, indentUnit()) ?: return
        // A read-only file, or a refused request to make it writable, drops the edit before any
        // range is computed.
        if (!FileDocumentManager.getInstance().requestWriting(document, project)) return
        val original = model.text
        var start = 0
        // Common prefix of the old and new text. Example: old "a+b;" and new "a-b;" share "a", so
        // start is 1.
        while (start < original.length && start < updated.length && original[start] == updated[start]) start++
        var oldEnd = original.length
        var newEnd = updated.length
        // Common suffix, stopped at start so the two ends never cross the prefix; for "a+b;" to
        // "a-b;" this leaves oldEnd 2 and newEnd 2, so only "+" is replaced by "-". When the texts
        // are equal the range is empty and the replacement inserts nothing.
        while (oldEnd > start && newEnd > start && original[oldEnd - 1] == updated[newEnd - 1]) {
            oldEnd--
            newEnd--
        }
        WriteCommandAction.runWriteCommandAction(
            project,
            CysaraBundle.message("blocks.command"),
            null,
            { document.replaceString(start, oldEnd, updated.substring(start, newEnd)) },
        )
        // The write changed the modification stamp, so the model is rebuilt at once rather than
        // waiting for the debounced listener.
        parse()
    }

    /** One level of indentation, as configured for Verilog files. */
    private fun indentUnit(): String {
        val options = CodeStyle.getSettings(project).getIndentOptions(VerilogFileType)
        // A tab when tabs are configured, otherwise INDENT_SIZE spaces, e.g. 4 gives "    ".
        return if (options.USE_TAB_CHARACTER) "\t" else " ".repeat(options.INDENT_SIZE)
    }

    /** Jumps to a source position, from a block or from a problem. */
    internal fun navigate(offset: Int, focusEditor: Boolean) {
        // Offsets past the end of the text are ignored; the end itself is allowed.
        if (offset > document.textLength) return
        editor.caretModel.moveToOffset(offset)
        editor.scrollingModel.scrollToCaret(ScrollType.MAKE_VISIBLE)
        if (focusEditor) IdeFocusManager.getInstance(project).requestFocus(editor.contentComponent, true)
    }

    override fun getComponent(): JComponent = panel

    override fun getFile(): VirtualFile = file

    override fun getPreferredFocusedComponent(): JComponent = canvas

    override fun getName(): String = CysaraBundle.message("blocks.view.name")

    override fun setState(state: FileEditorState) {}

    /**
     * Changes go straight into the shared document, which tracks unsaved state itself.
     */
    override fun isModified(): Boolean = false

    override fun isValid(): Boolean = file.isValid

    override fun addPropertyChangeListener(listener: PropertyChangeListener) {}

    override fun removePropertyChangeListener(listener: PropertyChangeListener) {}

    override fun dispose() {}

    private companion object {
        /** A view preference. */
        const val ZOOM_KEY = "cysara.blocks.zoom"
    }
}
