/*
 * Shows the account's claimed devices in a single-selection list and lets the user remove one
 * after a confirmation. The constructor either shows a list the caller supplies, with the
 * seat-limit note, or calls load(). load() fetches the devices on a pooled thread and hands the
 * result back to the UI through invokeLater. Removing works the same way: remove(id) runs off the
 * UI thread, then any error is shown, the list is reloaded and, if the license state is
 * TooManyDevices, a license refresh starts.
 */
package cysara.license

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.util.concurrent.Future
import javax.swing.Action
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel
import cysara.CysaraBundle

/**
 * Lists the devices you've claimed to your account, so you can free a seat from inside the IDE.
 */
class DevicesDialog(
    private val project: Project?,
    initial: List<Device>?,
) : DialogWrapper(project) {

    private val list = JBList<Device>().apply {
        selectionMode = ListSelectionModel.SINGLE_SELECTION
        cellRenderer = ListCellRenderer { _, d, _, selected, _ ->
            val seen = d.lastSeen?.let { runCatching { LicenseUi.date(LicenseTokens.instant(it)) }.getOrDefault(it) } ?: "—"
            // A blank device name shows as "?".
            JBLabel(CysaraBundle.message("license.devices.item", d.name.ifBlank { "?" }, d.platform, seen)).apply {
                border = JBUI.Borders.empty(4, 8)
                // Opaque only when selected, so unselected rows keep the list's own background.
                isOpaque = selected
                if (selected) {
                    background = UIUtil.getListSelectionBackground(true)
                    foreground = UIUtil.getListSelectionForeground(true)
                }
            }
        }
    }

    private val note = JBLabel()
    private val remove = JButton(CysaraBundle.message("license.devices.remove"))

    /**
     * The list, note and button are initialized above this block, so they exist by the time init()
     * builds the panel through createCenterPanel.
     */
    init {
        title = CysaraBundle.message("license.devices.title")
        setOKButtonText(CysaraBundle.message("license.dialog.close"))
        remove.isEnabled = false
        // Keeps Remove enabled only while a row is selected. Replacing the list data drops the
        // selection, which disables it again.
        list.addListSelectionListener { remove.isEnabled = list.selectedValue != null }
        remove.addActionListener { removeSelected() }
        init()

        // Use the list the caller already has (the seat limit was hit), or fetch it now.
        if (initial != null && initial.isNotEmpty()) display(initial, CysaraBundle.message("license.devices.full")) else load()
    }

    /**
     * Only the OK button, relabelled Close, so the dialog has no Cancel.
     */
    override fun createActions(): Array<Action> = arrayOf(okAction)

    override fun createCenterPanel(): JComponent {
        val panel = JPanel(BorderLayout(0, 8))
        panel.add(note, BorderLayout.NORTH)
        val scroll = JBScrollPane(list).apply { preferredSize = JBUI.size(460, 180) }
        panel.add(scroll, BorderLayout.CENTER)
        panel.add(JPanel(BorderLayout()).apply { add(remove, BorderLayout.EAST) }, BorderLayout.SOUTH)
        return panel
    }

    private fun display(devices: List<Device>, message: String) {
        list.setListData(devices.toTypedArray())
        // The message is XML-escaped before it goes into HTML, so any markup in it, such as server
        // error text, shows literally. The fixed width makes long notes wrap.
        note.text = "<html><body style='width: 440px'>${StringUtil.escapeXmlEntities(message)}</body></html>"
    }

    private fun background(work: () -> Unit): Future<*> =
        ApplicationManager.getApplication().executeOnPooledThread { work() }

    private fun ui(work: () -> Unit) {
        // ModalityState.any() lets these updates run while this modal dialog is open. A default
        // modality could hold them until the dialog closes.
        ApplicationManager.getApplication().invokeLater({ work() }, ModalityState.any())
    }

    private fun load() {
        // Shown until the background fetch reports back.
        note.text = CysaraBundle.message("license.devices.loading")
        background({
            val client = LicenseService.getInstance().client()
            // A null client means not signed in and gives the sign-in note. An exception from
            // devices() gives the failure note with its message, or an empty one if it has none.
            val result = runCatching { client?.devices() }
            ui {
                if (client == null) {
                    display(emptyList(), CysaraBundle.message("license.devices.signin"))
                } else if (result.isFailure) {
                    display(emptyList(), CysaraBundle.message("license.devices.failed", result.exceptionOrNull()?.message.orEmpty()))
                } else {
                    // orEmpty turns a null result into an empty list.
                    display(result.getOrNull().orEmpty(), CysaraBundle.message("license.devices.note"))
                }
            }
        })
    }

    private fun removeSelected() {
        val device = list.selectedValue ?: return
        // Parented to this dialog's content so the confirmation stacks over it.
        val confirmed = Messages.showYesNoDialog(
            contentPanel,
            CysaraBundle.message("license.devices.confirm", device.name),
            title,
            null,
        ) == Messages.YES
        if (!confirmed) return

        // Blocks a second removal while this request is in flight. It is only re-enabled when a
        // row is selected again.
        remove.isEnabled = false
        background({
            // With a null client, remove is never called and the result counts as success, so only
            // the reload follows.
            val result = runCatching { LicenseService.getInstance().client()?.remove(device.id) }
            ui {
                if (result.isFailure) {
                    Messages.showErrorDialog(contentPanel, CysaraBundle.message("license.devices.failed", result.exceptionOrNull()?.message.orEmpty()), title)
                }
                // Refresh our own entitlement too — freeing this seat may have brought us back under
                // the limit.
                load()
                // The refresh runs only when the seat limit was the reason for the current state.
                // Other states are left alone.
                if (LicenseService.getInstance().state == LicenseState.TooManyDevices) {
                    LicenseService.getInstance().refreshAsync()
                }
            }
        })
    }
}
