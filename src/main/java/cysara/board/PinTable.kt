/*
 * Shows each signal bit of a PinBindings snapshot as a sortable, filterable row and turns edits,
 * double-clicks and selection changes into the three callbacks. update is the entry point: it
 * cancels any open edit, swaps in the snapshot, rebuilds the pin choices, refreshes the model,
 * reapplies the filter and restores the selection. The model, both renderers and the row filter
 * all read the shared bindings field, so the table stays empty until the first update. A pin edit
 * leaves through setValueAt and reaches onBind only when the chosen pin differs from the current
 * one.
 */
package cysara.board

import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.JBColor
import com.intellij.ui.SearchTextField
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.listCellRenderer.listCellRenderer
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Component
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.DefaultCellEditor
import javax.swing.DefaultComboBoxModel
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.RowFilter
import javax.swing.event.DocumentEvent
import javax.swing.table.AbstractTableModel
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.TableRowSorter
import cysara.CysaraBundle

/**
 * The signal -> pin table: every signal bit with its FPGA pin in an editable combo, direction / role /
 * status read-only. Double-clicking a signal navigates to its line; editing a pin is reported through
 * [onBind]. Binding and status are computed in [PinBindings]; this only presents and routes edits.
 */
class PinTable(
    private val onBind: (signal: String, pin: String?) -> Unit,
    private val onNavigate: (line: Int) -> Unit,
    private val onSelect: (signal: String?) -> Unit,
) : JPanel(BorderLayout()) {

    /**
     * Shared snapshot read at paint and filter time; while null the model reports zero rows and
     * getValueAt returns empty strings.
     */
    private var bindings: PinBindings? = null
    private val model = Model()
    private val table = JBTable(model)
    /**
     * The sorter carries the row filter, so view and model indices can differ; every row lookup
     * below goes through convertRowIndexToModel or convertRowIndexToView.
     */
    private val sorter = TableRowSorter(model)
    private val search = SearchTextField(false)
    private val onlyUnbound = JBCheckBox(CysaraBundle.message("pins.table.unbound"))

    // Editor options show "PIN_x — role (used by …)". The combo's editor-string is the pin, so it
    // stores plainly and commits cleanly; only the popup is decorated.
    private val pinBox = ComboBox<String>().apply {
        isSwingPopup = false
        renderer = listCellRenderer {
            val pin = value
            if (pin.isNullOrEmpty()) {
                text(CysaraBundle.message("pins.table.none"))
                return@listCellRenderer
            }
            // Read at paint time, so the popup always reflects the most recent update.
            val b = bindings
            val role = b?.role(pin).orEmpty()
            val used = b?.signalsAt(pin).orEmpty()
            text("PIN_$pin" +
                (if (role.isNotEmpty()) "  —  $role" else "") +
                (if (used.isNotEmpty()) "  (${used.joinToString()})" else "")) {
                // A pin already used by some signal is greyed but stays selectable.
                if (used.isNotEmpty()) foreground = JBColor.GRAY
            }
        }
    }

    init {
        table.rowSorter = sorter
        table.setShowGrid(false)
        table.rowHeight = JBUI.scale(24)

        // Click a pin cell to start editing — open the dropdown immediately, don't require two focus clicks.
        table.columnModel.getColumn(COL_PIN).cellEditor = DefaultCellEditor(pinBox).apply {
            clickCountToStart = 1
        }

        table.columnModel.getColumn(COL_PIN).preferredWidth = JBUI.scale(160)
        table.columnModel.getColumn(COL_ROLE).preferredWidth = JBUI.scale(160)

        // Tint row backgrounds by status so problems stand out while scanning.
        table.setDefaultRenderer(Any::class.java, object : DefaultTableCellRenderer() {
            override fun getTableCellRendererComponent(
                t: JTable, value: Any?, selected: Boolean, focus: Boolean, row: Int, column: Int,
            ): Component {
                val c = super.getTableCellRendererComponent(t, value, selected, focus, row, column)
                // Status comes from the model row, since sorting or filtering shifts the view
                // index.
                val status = bindings?.let { b ->
                    model.bit(t.convertRowIndexToModel(row))?.let { b.status(it) }
                }
                // Selected cells keep the selection colours set by super; otherwise both colours
                // are reset, because the renderer component is reused across cells and a tint
                // would leak into later rows.
                if (!selected) {
                    background = when (status) {
                        PinBindings.Status.CONFLICT, PinBindings.Status.UNKNOWN -> ERROR_ROW
                        else -> t.background
                    }
                    foreground = if (status == PinBindings.Status.UNBOUND && column != COL_SIGNAL) {
                        JBColor.GRAY   // a blank pin reads as absence, not an error
                    } else {
                        t.foreground
                    }
                }
                return c
            }
        })

        // Adjusting events during a drag are skipped; onSelect receives null when the selection is
        // cleared.
        table.selectionModel.addListSelectionListener { if (!it.valueIsAdjusting) onSelect(selectedSignal()) }
        table.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // Only exact double-clicks count, and the pin column is excluded because a single
                // click there already opens the editor.
                if (e.clickCount != 2 || table.columnAtPoint(e.point) == COL_PIN) return
                val row = table.rowAtPoint(e.point)
                if (row < 0) return
                // Nothing happens when the row is gone or lineOf returns null for the signal.
                model.bit(table.convertRowIndexToModel(row))?.let { bindings?.lineOf(it.signal)?.let(onNavigate) }
            }
        })

        search.addDocumentListener(object : DocumentAdapter() {
            override fun textChanged(e: DocumentEvent) = filter()
        })
        onlyUnbound.addActionListener { filter() }

        add(JPanel(BorderLayout(JBUI.scale(8), 0)).apply {
            border = JBUI.Borders.empty(4, 8)
            add(search, BorderLayout.CENTER)
            add(onlyUnbound, BorderLayout.EAST)
        }, BorderLayout.NORTH)
        add(JBScrollPane(table), BorderLayout.CENTER)
    }

    fun update(b: PinBindings) {
        // Cancelled rather than stopped, so a half-made choice is neither committed against the
        // new rows nor sent to onBind.
        if (table.isEditing) table.cellEditor.cancelCellEditing()
        // Captured before the snapshot changes, because row indices may shift.
        val selected = selectedSignal()
        bindings = b
        // The leading empty entry is the "none" option; choosing it unbinds, since setValueAt maps
        // an empty string to null.
        pinBox.model = DefaultComboBoxModel((listOf("") + b.pinChoices).toTypedArray())
        model.fireTableDataChanged()
        filter()
        // Restores the earlier selection; select does nothing if that signal is now filtered out
        // or missing.
        select(selected)
    }

    /** Select [signal]'s row and scroll it into view; no-op if it isn't shown (filtered out, or gone). */
    fun select(signal: String?) {
        // Looks up by signal name and takes the first matching row.
        val index = model.rows().indexOfFirst { it.signal == signal }
        if (index < 0) return
        val view = table.convertRowIndexToView(index)
        if (view < 0) return
        // Skipped when already selected, so onSelect does not fire again and the view does not
        // jump.
        if (table.selectedRow == view) return
        table.selectionModel.setSelectionInterval(view, view)
        table.scrollRectToVisible(table.getCellRect(view, 0, true))
    }

    private fun selectedSignal(): String? {
        val row = table.selectedRow
        if (row < 0) return null
        return model.bit(table.convertRowIndexToModel(row))?.signal
    }

    /** Re-apply the row filter: the search substring and the unbound-only toggle. */
    private fun filter() {
        // Trimmed and lowercased once, so matching is a case-insensitive substring test.
        val query = search.text.trim().lowercase()
        val b = bindings
        // A new filter object is built on each call and captures the current snapshot in b, so it
        // must be rebuilt after each update.
        sorter.rowFilter = object : RowFilter<Model, Int>() {
            override fun include(entry: Entry<out Model, out Int>): Boolean {
                val bit = model.bit(entry.identifier) ?: return false
                // The unbound-only toggle hides every bit whose signal has any pin, whatever its
                // status.
                if (onlyUnbound.isSelected && b?.pinOf(bit.signal) != null) return false
                if (query.isEmpty()) return true
                val pin = b?.pinOf(bit.signal).orEmpty()
                val role = b?.role(pin).orEmpty()
                // For example, the query "led" keeps a row whose signal is "led[0]", or whose
                // pin's role contains "LED".
                return listOf(bit.signal, pin, role).any { it.lowercase().contains(query) }
            }
        }
    }

    private inner class Model : AbstractTableModel() {
        /**
         * Rows are read live from the snapshot, so replacing bindings needs fireTableDataChanged
         * to resync the view.
         */
        fun rows(): List<PinBindings.Bit> = bindings?.bits.orEmpty()
        fun bit(row: Int): PinBindings.Bit? = rows().getOrNull(row)

        override fun getRowCount(): Int = rows().size
        /**
         * Column 4 is the status column; it has no constant and falls to the else branch in
         * getValueAt.
         */
        override fun getColumnCount(): Int = 5
        override fun getColumnName(column: Int): String = CysaraBundle.message(COLUMNS[column])

        override fun isCellEditable(row: Int, column: Int): Boolean = column == COL_PIN

        override fun getValueAt(row: Int, column: Int): Any {
            val b = bindings ?: return ""
            val bit = bit(row) ?: return ""
            val pin = b.pinOf(bit.signal)
            return when (column) {
                COL_SIGNAL -> bit.signal
                COL_DIRECTION -> bit.port?.direction.orEmpty()
                COL_PIN -> pin.orEmpty()
                COL_ROLE -> pin?.let { b.role(it) }.orEmpty()
                else -> when (b.status(bit)) {
                    PinBindings.Status.OK -> "✓"
                    PinBindings.Status.UNBOUND -> CysaraBundle.message("pins.status.unbound")
                    PinBindings.Status.CONFLICT -> "⚠ " + CysaraBundle.message("pins.status.conflict")
                    PinBindings.Status.OFF_BOARD -> CysaraBundle.message("pins.status.offboard")
                    PinBindings.Status.UNKNOWN -> "⚠ " + CysaraBundle.message("pins.status.unknown")
                } + (if (bit.port != null && bit.port?.width == null) "  " + CysaraBundle.message("pins.status.width") else "")
            }
        }

        override fun setValueAt(value: Any?, row: Int, column: Int) {
            val bit = bit(row) ?: return
            // An empty choice becomes null, meaning unbind; re-choosing the current pin sends
            // nothing. The model stores nothing itself, so the cell shows the new pin only after
            // the next update.
            val pin = (value as? String)?.takeIf { it.isNotEmpty() }
            if (pin != bindings?.pinOf(bit.signal)) onBind(bit.signal, pin)
        }
    }

    private companion object {
        private const val COL_SIGNAL = 0
        private const val COL_DIRECTION = 1
        private const val COL_PIN = 2
        private const val COL_ROLE = 3
        private val COLUMNS = listOf("pins.col.signal", "pins.col.direction", "pins.col.pin", "pins.col.role", "pins.col.status")

        /**
         * A light-theme and dark-theme pair used for CONFLICT and UNKNOWN rows.
         */
        private val ERROR_ROW = JBColor(0xFFE4E4, 0x5A2B2B)
    }
}
