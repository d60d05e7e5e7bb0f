// Stand-in for the IntelliJ Platform: the panel the Kotlin UI DSL builds (a plain JPanel).
package com.intellij.openapi.ui

import java.awt.LayoutManager
import javax.swing.JPanel
import javax.swing.border.Border

open class DialogPanel(layout: LayoutManager) : JPanel(layout) {
    fun withBorder(border: Border): DialogPanel = apply { this.border = border }
}
