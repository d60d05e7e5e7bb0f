// Stand-in for the IntelliJ Platform: adds typing-to-find to trees (the stand-in: JTree's own prefix search).
package com.intellij.ui

import javax.swing.JTree

class TreeUIHelper private constructor() {
    /** JTree already selects the next row starting with the typed letters. */
    fun installTreeSpeedSearch(tree: JTree) {
        tree.isFocusable = true
    }

    companion object {
        private val instance = TreeUIHelper()

        @JvmStatic
        fun getInstance(): TreeUIHelper = instance
    }
}
