// Stand-in for the IntelliJ Platform: two components side by side (or one above the other), a JSplitPane.
package com.intellij.openapi.ui

import javax.swing.JComponent
import javax.swing.JSplitPane

open class Splitter @JvmOverloads constructor(vertical: Boolean = false, proportion: Float = 0.5f) :
    JSplitPane(if (vertical) VERTICAL_SPLIT else HORIZONTAL_SPLIT) {
    init {
        resizeWeight = proportion.toDouble()
        border = null
    }

    var firstComponent: JComponent?
        get() = leftComponent as JComponent?
        set(value) { leftComponent = value }

    var secondComponent: JComponent?
        get() = rightComponent as JComponent?
        set(value) { rightComponent = value }
}
