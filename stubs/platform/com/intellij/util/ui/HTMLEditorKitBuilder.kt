// Stand-in for the IntelliJ Platform: builds an HTMLEditorKit with its own style sheet (so rules added to one
// editor pane do not reach the others); Swing's HTML views wrap words already.
package com.intellij.util.ui

import javax.swing.text.html.HTMLEditorKit
import javax.swing.text.html.StyleSheet

class HTMLEditorKitBuilder {
    private var styleSheet: StyleSheet? = null

    fun withWordWrapViewFactory(): HTMLEditorKitBuilder = this

    fun withStyleSheet(styleSheet: StyleSheet): HTMLEditorKitBuilder = apply { this.styleSheet = styleSheet }

    fun build(): HTMLEditorKit {
        val sheet = styleSheet ?: StyleSheet().apply { addStyleSheet(HTMLEditorKit().styleSheet) }
        return object : HTMLEditorKit() {
            override fun getStyleSheet(): StyleSheet = sheet
        }
    }
}
