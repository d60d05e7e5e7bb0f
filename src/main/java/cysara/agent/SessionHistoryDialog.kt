/*
 * Shows a picker of the agent's past sessions for one directory, loading them a page at a time
 * through agent.listSessions and appending each page to a shared list model; the caller reads
 * `selected` after the dialog closes with OK. Construction sets the title and button states,
 * builds the dialog and then starts the first fetch. Both async completions (fetch and delete)
 * move back to the UI thread through invokeLater with any modality state and are dropped once the
 * dialog is disposed. The cursor field links successive fetches, and More is enabled only while a
 * further page exists.
 */
package cysara.agent

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.CollectionListModel
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import cysara.CysaraBundle
import java.awt.event.ActionEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.nio.file.Path
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.ListSelectionModel

/**
 * "Resume session" picker: a plain list of the agent's past sessions for the
 * project dir.
 * Double-click / [OK] resumes the selected session — title and time are the
 * only listing fields, so no per-row action buttons; [More...] fetches the next
 * page and [Delete] removes the selected row for real (after a confirm).
 */
class SessionHistoryDialog(
    private val project: Project,
    private val agent: AcpAgent,
    private val cwd: Path,
) : DialogWrapper(project, /* canBeParent = */ true) {

    /**
     * Holds rows from every fetched page; fetch only appends to it, and deleteSelected removes
     * single rows.
     */
    private val model: CollectionListModel<SessionSummary> = CollectionListModel()

    private val list: JBList<SessionSummary> = JBList(model).apply {
        selectionMode = ListSelectionModel.SINGLE_SELECTION
        // The empty text doubles as a status line: loading at first, then either the failure
        // message or the "empty" text once a page has arrived.
        emptyText.text = CysaraBundle.message("agent.history.loading")
        cellRenderer = object : ColoredListCellRenderer<SessionSummary>() {
            override fun customizeCellRenderer(
                list: JList<out SessionSummary>,
                value: SessionSummary,
                index: Int,
                selected: Boolean,
                hasFocus: Boolean,
            ) {
                // Blank titles get the untitled label; the time is appended in grey only when
                // updatedAt is non-empty.
                append(value.title.ifEmpty { CysaraBundle.message("agent.history.untitled") })
                if (value.updatedAt.isNotEmpty()) {
                    append("   ${formatTime(value.updatedAt)}", SimpleTextAttributes.GRAYED_ATTRIBUTES)
                }
            }
        }
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // A double-click with no selected row does nothing; doOKAction repeats this check
                // for the OK button.
                if (e.clickCount == 2 && selectedValue != null) doOKAction()
            }
        })
    }

    /** Cursor for the next page, or null when the last page is loaded. */
    private var cursor: String? = null

    private val more = object : DialogWrapperAction(CysaraBundle.message("agent.history.more")) {
        override fun doAction(e: ActionEvent?) = fetch()
    }

    private val delete = object : DialogWrapperAction(CysaraBundle.message("agent.history.delete")) {
        override fun doAction(e: ActionEvent?) = deleteSelected()
    }

    /** The selected session, or null when none is selected. */
    val selected: SessionSummary?
        get() = list.selectedValue

    init {
        title = CysaraBundle.message("agent.history.title", agent.kind)
        setOKButtonText(CysaraBundle.message("agent.history.open"))
        more.isEnabled = false
        // Set once from the agent's advertised capability and not re-evaluated later.
        delete.isEnabled = agent.sessionCapability("delete")
        // The more and delete properties are initialised before this block runs, so they already
        // exist when init() calls createLeftSideActions.
        init()
        fetch()
    }

    private fun fetch() {
        // Disabling More before the request stops a second click from fetching the same cursor
        // again while this one is in flight.
        more.isEnabled = false
        // The trailing `{ isDisposed }` condition skips the UI update if the dialog has already
        // been closed.
        agent.listSessions(cwd, cursor).whenComplete { page, err ->
            ApplicationManager.getApplication().invokeLater({
                // On failure, rows that are already loaded stay, the cursor is unchanged, and More
                // remains disabled.
                if (err != null) {
                    list.emptyText.text = CysaraBundle.message(
                        "agent.history.failed",
                        (err.cause ?: err).message ?: "",
                    )
                    return@invokeLater
                }
                // The running session is excluded from the list.
                model.add(page.first.filter { it.sessionId != agent.sessionId })
                // A non-null second value is the cursor for the next page; null marks the last
                // page and keeps More disabled.
                cursor = page.second
                more.isEnabled = cursor != null
                list.emptyText.text = CysaraBundle.message("agent.history.empty")
            }, ModalityState.any()) { isDisposed }
        }
    }

    private fun deleteSelected() {
        // Without a selected row, no confirmation is shown.
        val s = list.selectedValue ?: return
        val name = s.title.ifEmpty { CysaraBundle.message("agent.history.untitled") }
        if (Messages.showYesNoDialog(
                project,
                CysaraBundle.message("agent.history.delete.confirm", name),
                CysaraBundle.message("agent.history.delete"),
                Messages.getWarningIcon(),
            ) != Messages.YES
        ) return
        // The row leaves the model only after the agent reports success; on error the list is
        // unchanged and the message is shown instead.
        agent.deleteSession(s.sessionId).whenComplete { _, err ->
            ApplicationManager.getApplication().invokeLater({
                if (err == null) {
                    model.remove(s)
                } else {
                    Messages.showErrorDialog(
                        project,
                        (err.cause ?: err).message ?: "",
                        CysaraBundle.message("agent.history.delete"),
                    )
                }
            }, ModalityState.any()) { isDisposed }
        }
    }

    override fun createCenterPanel(): JComponent = JBScrollPane(list).apply {
        // JBUI.size scales the pixel size for the current UI scale.
        preferredSize = JBUI.size(520, 360)
    }

    override fun createLeftSideActions(): Array<Action> = arrayOf(more, delete)

    // No own validation.
    override fun doValidate(): ValidationInfo? = null

    /**
     * OK stays clickable even with no selection; doOKAction decides whether to close.
     */
    override fun isOKActionEnabled(): Boolean = true

    override fun doOKAction() {
        // Because of this guard, closing with OK implies that `selected` is non-null.
        if (list.selectedValue != null) super.doOKAction()
    }

    companion object {
        /** ISO-8601 (`updatedAt`) -> short local date+time string. */
        fun formatTime(iso: String): String = try {
            // The input must include a UTC offset; it is converted to the system zone and
            // formatted in the short locale style.
            OffsetDateTime.parse(iso)
                .atZoneSameInstant(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT))
        } catch (_: Throwable) {
            // Any unparseable input is shown exactly as received.
            iso
        }
    }
}
