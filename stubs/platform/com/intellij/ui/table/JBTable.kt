// Stand-in for the IntelliJ Platform: a JTable.
package com.intellij.ui.table

import javax.swing.JTable
import javax.swing.table.TableModel

open class JBTable(model: TableModel) : JTable(model) {
    /** Whether the grid lines are drawn. */
    @set:JvmName("assignShowGrid")
    var showGrid: Boolean
        get() = showHorizontalLines && showVerticalLines
        set(value) = setShowGrid(value)

    /** Single, single-interval or multiple-interval selection of rows. */
    @set:JvmName("assignSelectionMode")
    var selectionMode: Int
        get() = selectionModel.selectionMode
        set(value) = setSelectionMode(value)

    /** Shown while the table has no rows. */
    val emptyText: com.intellij.util.ui.StatusText = com.intellij.util.ui.StatusText()

    override fun paintComponent(g: java.awt.Graphics) {
        super.paintComponent(g)
        if (rowCount == 0) emptyText.paint(this, g)
    }
}
