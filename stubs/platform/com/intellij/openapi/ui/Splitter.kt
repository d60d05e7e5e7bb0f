// Stand-in for the IntelliJ Platform: two components side by side (or one above the other), a JSplitPane whose
// divider starts at the given proportion of its size.
package com.intellij.openapi.ui

import javax.swing.JComponent
import javax.swing.JSplitPane

open class Splitter @JvmOverloads constructor(vertical: Boolean = false, private val proportion: Float = 0.5f) :
    JSplitPane(if (vertical) VERTICAL_SPLIT else HORIZONTAL_SPLIT) {
    private var placed = false

    init {
        resizeWeight = proportion.toDouble()
        border = null
    }

    // Through the setters: JSplitPane's protected fields of the same name would skip adding the component.
    var firstComponent: JComponent?
        get() = getLeftComponent() as JComponent?
        set(value) { setLeftComponent(value) }

    var secondComponent: JComponent?
        get() = getRightComponent() as JComponent?
        set(value) { setRightComponent(value) }

    override fun doLayout() {
        if (!placed && width > 0 && height > 0) {
            placed = true
            setDividerLocation(proportion.toDouble())
        }
        super.doLayout()
    }
}
