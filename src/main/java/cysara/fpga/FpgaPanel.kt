/*
 * Builds an embeddable Swing panel that lists USB probes and cables and stores the user's probe
 * and cable choice in the tool settings. scan runs OpenFpgaProgrammer in a cancellable background
 * task, then posts its results to the UI thread, where showProbes rebuilds the probe list and the
 * cable combo box. The list and combo listeners write selections back through saveProbe and
 * saveCable. While showProbes refills the controls, the updating flag mutes those listeners so
 * stored settings are not overwritten. The other buttons dispatch registered IDE actions by id.
 */
package cysara.fpga

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.CollectionListModel
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.FormBuilder
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.ListSelectionModel
import cysara.CysaraBundle
import cysara.core.Cancellation
import cysara.core.DefaultProcessRunner
import cysara.core.OpenFpgaProgrammer
import cysara.core.UsbProbe
import cysara.settings.CysaraToolSettings

/** Embeddable FPGA panel. */
class FpgaPanel(private val project: Project) {

    /**
     * Root panel, assigned once in init, which the host embeds.
     */
    val component: JPanel

    /**
     * Localized label meaning "no explicit cable": saveCable stores it as an empty string, and
     * showProbes turns an empty stored cable back into this label.
     */
    private val defaultCable = CysaraBundle.message("fpga.cable.default")
    private val probes = CollectionListModel<ProbeChoice>()
    private val probeList: JBList<ProbeChoice> = JBList(probes).apply {
        selectionMode = ListSelectionModel.SINGLE_SELECTION
        emptyText.text = CysaraBundle.message("fpga.scanning")
    }
    private val cable = ComboBox<String>()
    private val status = JBLabel().apply {
        foreground = UIUtil.getContextHelpForeground()
        setAllowAutoWrapping(true)
    }
    /**
     * True only while showProbes fills the controls; both listeners check it, so filling them does
     * not trigger saves.
     */
    private var updating = false

    /**
     * Fetches the settings service on every access instead of caching it.
     */
    private val toolSettings get() = CysaraToolSettings.getInstance()

    init {

        // Scan runs in this panel; the other four buttons trigger actions looked up by id at click
        // time.
        val buttons = JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(6), 0)).apply {
            add(JButton(CysaraBundle.message("fpga.scan")).also { it.addActionListener { scan() } })
            add(actionButton("Cysara.Detect", "action.Cysara.Detect.text"))
            add(actionButton("Cysara.ProgramSram", "action.Cysara.ProgramSram.text"))
            add(actionButton("Cysara.ProgramFlash", "action.Cysara.ProgramFlash.text"))
            add(actionButton("Cysara.ImportBitstream", "action.Cysara.ImportBitstream.text"))
        }

        val form = FormBuilder.createFormBuilder()
            .addComponent(buttons)
            .addComponent(
                JBLabel(CysaraBundle.message("fpga.hint")).apply {
                    foreground = UIUtil.getContextHelpForeground()
                    setAllowAutoWrapping(true)
                },
            )
            .addLabeledComponent(
                CysaraBundle.message("fpga.probe"),
                JBScrollPane(probeList).apply { preferredSize = JBUI.size(400, 120) },
                /*labelOnTop*/ true,
            )
            .addLabeledComponent(CysaraBundle.message("fpga.cable"), cable)
            .addComponent(status)
            .addComponentFillVertically(JPanel(), 0)
            .panel
            .apply { border = JBUI.Borders.empty(8) }
        component = form

        // Ignores events fired while a selection is still changing, so only the final selection is
        // saved.
        probeList.addListSelectionListener { if (!it.valueIsAdjusting && !updating) saveProbe() }
        cable.addActionListener { if (!updating) saveCable() }

        // Before any scan, this shows the "no probe" entry plus any stored probe, and the stored
        // cable.
        showProbes(emptyList(), emptyList())
    }

    /**
     * For a placeholder entry, with a null probe, it copies the entry's own serial and bus/device:
     * the "no probe" entry clears both, while a stored-but-absent entry keeps them.
     */
    private fun saveProbe() {
        val choice = probeList.selectedValue ?: return
        toolSettings.update(toolSettings.tools.apply {
            val p = choice.probe
            if (p != null) {
                // FTDI probes with a serial are stored by serial, all others by bus/device
                val bySerial = p.isFtdi && p.serial.isNotEmpty()
                probeSerial = if (bySerial) p.serial else ""
                probeBusDevice = if (bySerial) "" else p.busDevice
            } else {
                probeSerial = choice.serial
                probeBusDevice = choice.busDevice
            }
        })

        // If the cable list has an item equal to the probe's type, it selects that item; because
        // updating is false here, the cable listener can then save it.
        val p = choice.probe ?: return
        if ((0 until cable.itemCount).any { cable.getItemAt(it) == p.probeType }) {
            cable.selectedItem = p.probeType
        }
    }

    /**
     * A selection equal to the default label, or a null selection, is stored as an empty string.
     */
    private fun saveCable() =
        toolSettings.update(
            toolSettings.tools.apply {
                val cb = this@FpgaPanel.cable.selectedItem as? String
                this.cable = if (cb == defaultCable) "" else cb.orEmpty()
            },
        )

    /**
     * Sets the status at once on the calling thread; the task itself is cancellable, and
     * Cancellation polls the indicator.
     */
    fun scan() {
        status.text = CysaraBundle.message("fpga.scanning")
        object : Task.Backgroundable(project, CysaraBundle.message("fpga.scanning"), true) {
            override fun run(indicator: ProgressIndicator) {
                val p = OpenFpgaProgrammer(DefaultProcessRunner(), toolSettings.locator())
                val cancel = Cancellation { indicator.isCanceled }
                try {
                    val usb = p.scan({}, cancel)
                    val cables = p.cables(cancel)
                    // Swing components must be touched on the UI thread, so the results are handed
                    // over through invokeLater.
                    ApplicationManager.getApplication().invokeLater {
                        showProbes(usb, cables)
                        status.text =
                            if (usb.isEmpty()) CysaraBundle.message("fpga.none.found")
                            else CysaraBundle.message("fpga.found", usb.size)
                    }
                } catch (e: Exception) {
                    ApplicationManager.getApplication().invokeLater {
                        // Falls back to toString when the exception has no message.
                        status.text = CysaraBundle.message("fpga.scan.failed", e.message ?: e.toString())
                    }
                }
            }
        }.queue()
    }

    private fun showProbes(found: List<UsbProbe>, cables: List<String>) {
        updating = true
        try {
            val s = toolSettings.tools
            val items = buildList {
                // Index 0 is always this placeholder, which is the fallback selection.
                add(ProbeChoice(null, "", "")) // "no probe" entry
                found.forEach { add(ProbeChoice(it, "", "")) }
            }.toMutableList()
            fun matches(c: ProbeChoice): Boolean = run {
                val p = c.probe ?: return false
                (s.probeSerial.isNotEmpty() && p.serial == s.probeSerial) ||
                    (s.probeBusDevice.isNotEmpty() && p.busDevice == s.probeBusDevice)
            }
            // A found probe matches by the stored serial or by the stored bus/device, whichever is
            // non-empty.
            var selected = items.firstOrNull(::matches)
            // If something is stored but no scanned probe matches it, a placeholder carrying the
            // stored values is appended and selected, so the saved choice stays visible.
            if (selected == null && (s.probeSerial.isNotEmpty() || s.probeBusDevice.isNotEmpty())) {
                val stored = ProbeChoice(null, s.probeSerial, s.probeBusDevice)
                items.add(stored)
                selected = stored
            }
            probes.replaceAll(items)
            probeList.setSelectedValue(selected ?: items[0], true)

            cable.removeAllItems()
            // Order is the default label, then the scanned cables, then the stored cable, with
            // empties dropped and duplicates removed; for example, cables a and b with b stored
            // give default, a, b.
            listOf(defaultCable)
                .plus(cables)
                .plus(s.cable)
                .filter { it.isNotEmpty() }
                .distinct()
                .forEach { cable.addItem(it) }
            cable.selectedItem = s.cable.ifEmpty { defaultCable }
        } finally {
            // Resets the flag even if filling throws, so the listeners are not left muted.
            updating = false
        }
    }

    /**
     * A missing action id makes the click do nothing; the data context comes from the button, so
     * the action sees the tool window's context.
     */
    private fun actionButton(id: String, key: String): JButton =
        JButton(CysaraBundle.message(key)).also { b ->
            b.addActionListener {
                val action = ActionManager.getInstance().getAction(id) ?: return@addActionListener
                val event = AnActionEvent.createEvent(
                    action,
                    DataManager.getInstance().getDataContext(b),
                    /* presentation = */ null,
                    /* place = */ "ToolwindowContent",
                    ActionUiKind.NONE,
                    /* inputEvent = */ null,
                )
                ActionUtil.performAction(action, event)
            }
        }

    /**
     * A null probe marks a placeholder. The label is the probe's own text, the "none" text when
     * both strings are empty, or else a saved label built from the serial if present, otherwise
     * from the bus/device.
     */
    private data class ProbeChoice(val probe: UsbProbe?, val serial: String, val busDevice: String) {
        override fun toString(): String = probe?.toString()
            ?: if (serial.isEmpty() && busDevice.isEmpty()) CysaraBundle.message("fpga.probe.none")
            else CysaraBundle.message(
                "fpga.probe.saved",
                if (serial.isNotEmpty()) CysaraBundle.message("fpga.serial", serial) else "USB $busDevice",
            )
    }
}
