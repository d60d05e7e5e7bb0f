// Stand-in for the IntelliJ Platform: the Kotlin UI DSL (panel { row { cell(…) } }) on plain Swing. A panel is
// a GridBagLayout of rows: a row's label in the first column, its cells left to right in the second; groups
// and collapsible groups are titled, indented panels of their own.
package com.intellij.ui.dsl.builder

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.ActionLink
import java.awt.Component
import java.awt.Cursor
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ActionEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSeparator

/** Builds a panel from the rows [init] adds. */
fun panel(init: Panel.() -> Unit): DialogPanel {
    val component = DialogPanel(GridBagLayout())
    Panel(component).init()
    component.add(JPanel().apply { isOpaque = false }, GridBagConstraints().apply {
        gridx = 0; gridwidth = 2; weighty = 1.0; fill = GridBagConstraints.BOTH
    })
    return component
}

/** Horizontal alignment of a cell. */
sealed interface AlignX {
    object LEFT : AlignX
    object CENTER : AlignX
    object RIGHT : AlignX
    object FILL : AlignX
}

open class Panel internal constructor(private val component: JPanel) {
    private var nextY = 0

    fun row(label: String? = null, init: Row.() -> Unit): Row {
        val labelComponent = label?.let { JLabel(it) }
        // Each row lays its cells out in a grid of its own, so cells of different rows do not
        // share columns as they do in the platform's DSL, and resizableColumn widens only that
        // row's cell.
        val content = JPanel(GridBagLayout()).apply { isOpaque = false }
        val y = nextY++
        if (labelComponent != null) component.add(labelComponent, constraints(0, y, 1).apply { weightx = 0.0; fill = GridBagConstraints.NONE })
        component.add(content, constraints(if (labelComponent != null) 1 else 0, y, if (labelComponent != null) 1 else 2))
        return Row(labelComponent, content).also(init)
    }

    /** A titled, indented group of rows. */
    fun group(title: String? = null, indent: Boolean = true, init: Panel.() -> Unit): Row {
        val (holder, body) = section(indent)
        if (title != null) holder.add(titleLine(JLabel(title).apply { font = font.deriveFont(Font.BOLD) }), GridBagConstraints().apply {
            gridx = 0; gridy = 0; weightx = 1.0; fill = GridBagConstraints.HORIZONTAL; insets = Insets(12, 0, 4, 0)
        })
        Panel(body).init()
        return Row(null, holder)
    }

    /** A group whose rows show only while it is expanded; the title toggles it. */
    fun collapsibleGroup(title: String, indent: Boolean = true, init: Panel.() -> Unit): CollapsibleRow {
        val (holder, body) = section(indent)
        val toggle = JLabel().apply { cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) }
        holder.add(toggle, GridBagConstraints().apply {
            gridx = 0; gridy = 0; weightx = 1.0; fill = GridBagConstraints.HORIZONTAL; insets = Insets(8, 0, 4, 0)
        })
        Panel(body).init()
        return CollapsibleRow(holder, title, toggle, body)
    }

    /** Adds a holder spanning both columns; returns it with the panel its rows go into. */
    private fun section(indent: Boolean): Pair<JPanel, JPanel> {
        val holder = JPanel(GridBagLayout()).apply { isOpaque = false }
        val body = JPanel(GridBagLayout()).apply {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(0, if (indent) 20 else 0, 0, 0)
        }
        holder.add(body, GridBagConstraints().apply { gridx = 0; gridy = 1; weightx = 1.0; fill = GridBagConstraints.HORIZONTAL })
        component.add(holder, constraints(0, nextY++, 2))
        return holder to body
    }

    private fun titleLine(title: JLabel): JComponent = JPanel(GridBagLayout()).apply {
        isOpaque = false
        add(title, GridBagConstraints().apply { gridx = 0; insets = Insets(0, 0, 0, 6) })
        add(JSeparator(), GridBagConstraints().apply { gridx = 1; weightx = 1.0; fill = GridBagConstraints.HORIZONTAL })
    }

    private fun constraints(x: Int, y: Int, width: Int) = GridBagConstraints().apply {
        gridx = x; gridy = y; gridwidth = width
        weightx = 1.0
        fill = GridBagConstraints.HORIZONTAL
        anchor = GridBagConstraints.WEST
        insets = Insets(3, if (x == 1) 8 else 0, 3, 0)
    }
}

open class Row internal constructor(private val label: JComponent?, private val content: JPanel) {
    private val cells = mutableListOf<Cell<*>>()

    fun <T : JComponent> cell(component: T): Cell<T> = Cell(component, this).also {
        cells += it
        layoutCells()
    }

    fun button(text: String, actionListener: (event: ActionEvent) -> Unit): Cell<JButton> =
        cell(JButton(text).apply { addActionListener { actionListener(it) } })

    fun link(text: String, action: (ActionEvent) -> Unit): Cell<ActionLink> = cell(ActionLink(text, action))

    /**
     * Shows the url as a tooltip, but not the external-link arrow icon that the platform's browser
     * link carries.
     */
    fun browserLink(text: String, url: String): Cell<ActionLink> =
        cell(ActionLink(text) { BrowserUtil.browse(url) }.apply { toolTipText = url })

    fun label(text: String): Cell<JLabel> = cell(JLabel(text))

    /** Text that wraps when it is longer than [maxLineLength] characters. */
    fun text(text: String, maxLineLength: Int = 70): Cell<JLabel> {
        val body = if (text.length > maxLineLength) "<div style='width: ${maxLineLength * 6}px'>$text</div>" else text
        return cell(JLabel("<html>$body</html>"))
    }

    /** A small question mark that shows [description] as its tooltip. */
    fun contextHelp(description: String, title: String? = null): Cell<JLabel> =
        cell(JLabel("(?)").apply { foreground = java.awt.Color(0x78, 0x78, 0x78); toolTipText = "<html>${listOfNotNull(title?.let { "<b>$it</b>" }, description).joinToString("<br>")}</html>" })

    fun visible(isVisible: Boolean): Row = apply {
        label?.isVisible = isVisible
        content.isVisible = isVisible
        content.parent?.revalidate()
    }

    fun enabled(isEnabled: Boolean): Row = apply {
        label?.isEnabled = isEnabled
        // Only this row's label and its own cells change, and a group's Row has no cells, so the
        // rows nested in it stay as they were, while the platform's row disables everything inside
        // it.
        cells.forEach { it.component.isEnabled = isEnabled }
    }

    /** Lays the cells out left to right; resizable cells take the spare width, else it stays on the right. */
    internal fun layoutCells() {
        content.removeAll()
        cells.forEachIndexed { x, cell ->
            content.add(cell.component, GridBagConstraints().apply {
                gridx = x; gridy = 0
                weightx = if (cell.resizable) 1.0 else 0.0
                fill = if (cell.alignX == AlignX.FILL) GridBagConstraints.HORIZONTAL else GridBagConstraints.NONE
                anchor = when (cell.alignX) {
                    AlignX.RIGHT -> GridBagConstraints.EAST
                    AlignX.CENTER -> GridBagConstraints.CENTER
                    else -> GridBagConstraints.WEST
                }
                insets = Insets(0, if (x == 0) 0 else 6, 0, 0)
            })
        }
        if (cells.none { it.resizable }) content.add(JPanel().apply { isOpaque = false }, GridBagConstraints().apply {
            gridx = cells.size; weightx = 1.0
        })
        content.revalidate()
    }
}

class CollapsibleRow internal constructor(holder: JPanel, private val title: String, private val toggle: JLabel, private val body: Component) :
    Row(null, holder) {
    var expanded: Boolean = true
        set(value) {
            field = value
            body.isVisible = value
            toggle.text = (if (value) "▾ " else "▸ ") + title
            body.parent?.revalidate()
        }

    init {
        expanded = true
        toggle.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                expanded = !expanded
            }
        })
    }
}

class Cell<out T : JComponent> internal constructor(val component: T, private val row: Row) {
    internal var alignX: AlignX = AlignX.LEFT
    internal var resizable = false

    fun align(align: AlignX): Cell<T> = apply {
        alignX = align
        row.layoutCells()
    }

    /** The cell takes the row's spare width. */
    fun resizableColumn(): Cell<T> = apply {
        resizable = true
        row.layoutCells()
    }

    fun applyToComponent(task: T.() -> Unit): Cell<T> = apply { component.task() }

    fun enabled(isEnabled: Boolean): Cell<T> = apply { component.isEnabled = isEnabled }

    fun visible(isVisible: Boolean): Cell<T> = apply { component.isVisible = isVisible }
}
