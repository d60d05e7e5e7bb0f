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
}
