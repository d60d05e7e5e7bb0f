// Stand-in for the IntelliJ Platform: moves the keyboard focus, on the Swing event thread.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import java.awt.Component
import javax.swing.SwingUtilities

class IdeFocusManager private constructor() {
    /** Focuses [c]; [forced] is the same to the stand-in. */
    fun requestFocus(c: Component, forced: Boolean) {
        if (SwingUtilities.isEventDispatchThread()) c.requestFocusInWindow() else SwingUtilities.invokeLater { c.requestFocusInWindow() }
    }

    companion object {
        private val instance = IdeFocusManager()

        @JvmStatic
        fun getInstance(project: Project?): IdeFocusManager = instance
    }
}
