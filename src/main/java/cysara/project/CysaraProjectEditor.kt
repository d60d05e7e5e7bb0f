/*
 * Keeps a form view and the project JSON document in step in both directions, with each direction
 * delayed by one shared Swing-thread alarm. A document change schedules load, which parses the
 * text, disables the form if the text does not parse, and reloads the form only when the parsed
 * definition differs from the one already shown. A form change schedules write, which renders the
 * definition back into the existing text and replaces only the span that differs, inside a write
 * command. Both paths end in check, which puts the first validation problem or an OK message into
 * the status label. Because shown is set before the document is changed, the load that follows a
 * write finds no difference and leaves the form untouched.
 */
package cysara.project

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.Alarm
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.beans.PropertyChangeListener
import java.nio.file.Path
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel
import cysara.CysaraBundle
import cysara.core.ProjectContext
import cysara.core.ProjectDefinition

/**
 * Form editor for a project file, shown beside the raw JSON: a status strip
 * above the form.
 *
 * Form -> JSON writes replace only the changed region; JSON -> form reloads
 * wholesale.
 */
internal class CysaraProjectEditor(
    private val project: Project,
    private val file: VirtualFile,
    private val document: Document,
) : UserDataHolderBase(), FileEditor {

    private val form = CysaraProjectForm(project)

    /**
     * Status strip that load and check write into; auto-wrapping lets long validation messages
     * span several lines.
     */
    private val status = JBLabel().apply {
        border = JBUI.Borders.empty(6, 10)
        isAllowAutoWrapping = true
    }

    private val panel = JPanel(BorderLayout()).apply {
        add(status, BorderLayout.NORTH)
        add(JBScrollPane(form.component).apply { border = JBUI.Borders.empty() }, BorderLayout.CENTER)
    }

    /**
     * Directory holding the project file, handed to the form on each reload.
     */
    private val root: Path get() = file.toNioPath().parent

    /**
     * Parented to this editor, so pending requests end with its disposal; SWING_THREAD makes load
     * and write run on the UI thread.
     */
    private val alarm = Alarm(Alarm.ThreadToUse.SWING_THREAD, this)

    /** The definition currently shown in the form — feedback-loop breaker. */
    private var shown: ProjectDefinition? = null

    init {
        // Registered with this editor as parent disposable, so the listener is removed when the
        // editor is disposed.
        document.addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                // Cancelling first collapses a burst of keystrokes into one load, 300 ms after the
                // last change; it also drops a pending form write.
                alarm.cancelAllRequests()
                alarm.addRequest({ load() }, 300)
            }
        }, this)
        // Shares the alarm with the document listener, so a form change cancels a pending load and
        // the reverse.
        form.onChange = {
            alarm.cancelAllRequests()
            alarm.addRequest({ write() }, 400)
        }
        // Fills the form right away instead of waiting for the first document change.
        load()
    }

    private fun load() {
        val definition = try {
            ProjectJson.parse(document.text)
        } catch (e: Exception) {
            // Only the first line of the exception message is shown, or toString() when the
            // message is null.
            show(CysaraProjectForm.ERROR, CysaraBundle.message(
                "project.editor.invalid",
                e.message?.lineSequence()?.firstOrNull() ?: e.toString(),
            ))
            // The form stays disabled until the text parses again; shown keeps the last good
            // definition.
            UIUtil.setEnabled(form.component, false, true)
            return
        }
        UIUtil.setEnabled(form.component, true, true)
        // Relies on ProjectDefinition equality; skipping the reload keeps the form from being
        // reset when the change came from write.
        if (definition != shown) {
            shown = definition
            form.load(definition, root)
        }
        check(definition)
    }

    private fun write() {
        // A null from the form means nothing is written.
        val definition = form.edited() ?: return
        if (definition == shown) return
        // If the platform refuses write access to the document, the edit is dropped without
        // touching the text.
        if (!FileDocumentManager.getInstance().requestWriting(document, project)) return
        val old = document.text
        val new = ProjectJson.render(definition, old)
        // Replace only the changed region (common prefix/suffix trim).
        var start = 0
        // Example: old "abcXdef" and new "abcYYdef" give start 3; the suffix loop below stops at
        // oldEnd 4 and newEnd 5, so only old[3,4) is replaced with "YY".
        while (start < old.length && start < new.length && old[start] == new[start]) start++
        var oldEnd = old.length
        var newEnd = new.length
        // Both ends are bounded by start so prefix and suffix never overlap: old "aa" and new
        // "aaa" give start 2, oldEnd 2, newEnd 3, which is a pure insert of "a".
        while (oldEnd > start && newEnd > start && old[oldEnd - 1] == new[newEnd - 1]) {
            oldEnd--; newEnd--
        }
        // Set before the replace so the load scheduled by the resulting document event sees an
        // equal definition.
        shown = definition
        // Runs as one named write command, so the form edit is a single undo step.
        WriteCommandAction.runWriteCommandAction(
            project,
            CysaraBundle.message("project.update"),
            null,
            { document.replaceString(start, oldEnd, new.substring(start, newEnd)) },
        )
        check(definition)
    }

    /**
     * Validates the definition against its board and the known modules and
     * shows the first problem, or an OK status.
     */
    private fun check(definition: ProjectDefinition) {
        // An unknown board id yields a warning and skips all further checks.
        val board = CysaraProjectService.getInstance(project).boards[definition.boardId]
        if (board == null) {
            show(CysaraProjectForm.WARNING, CysaraBundle.message("project.editor.board.unknown", definition.boardId))
            return
        }
        val ctx = ProjectContext(file.toNioPath(), definition, board)
        // validateBuildConstraints runs only if validate returns normally; whichever throws first
        // supplies the message.
        val failure: String? = try {
            ctx.validate()
            ctx.validateBuildConstraints()
            null
        } catch (e: Exception) {
            e.message
        }
        // Order of precedence: validation failure, then a top missing from the form's RTL modules,
        // then a testbench top missing from all modules.
        val error = failure
            ?: run {
                val t = definition.top
                if (t !in form.rtlModules) CysaraBundle.message("project.editor.top.missing", t) else null
            }
            ?: run {
                val tb = definition.testbenchTop
                // The testbench top is checked only when testbench sources are listed.
                if (!definition.testbenchSources.isNullOrEmpty() && tb !in form.allModules) {
                    CysaraBundle.message("project.editor.top.missing", tb)
                } else {
                    null
                }
            }
        if (error == null) {
            show(CysaraProjectForm.OK, CysaraBundle.message("project.editor.ok"))
        } else {
            show(CysaraProjectForm.WARNING, error)
        }
    }

    private fun show(icon: Icon, text: String) {
        status.icon = icon
        status.text = text
    }

    override fun getComponent(): JComponent = panel
    /**
     * No component asks for focus when the editor opens.
     */
    override fun getPreferredFocusedComponent(): JComponent? = null
    override fun getName(): String = CysaraBundle.message("project.editor.name")
    override fun setState(state: FileEditorState) {}
    /**
     * Always false because edits go straight into the document, which holds the unsaved state.
     */
    override fun isModified(): Boolean = false
    override fun isValid(): Boolean = file.isValid
    override fun getFile(): VirtualFile = file
    override fun addPropertyChangeListener(listener: PropertyChangeListener) {}
    override fun removePropertyChangeListener(listener: PropertyChangeListener) {}
    /**
     * Nothing to release here; the listener and alarm are tied to this disposable.
     */
    override fun dispose() {}
}
