// Stand-in for the IntelliJ Platform: the indent options of a language, as controls.
package com.intellij.application.options

import com.intellij.psi.codeStyle.CommonCodeStyleSettings
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSpinner
import javax.swing.SpinnerNumberModel

open class IndentOptionsEditor {
    private val tabSize = JSpinner(SpinnerNumberModel(4, 1, 32, 1))
    private val indentSize = JSpinner(SpinnerNumberModel(4, 0, 32, 1))
    private val continuation = JSpinner(SpinnerNumberModel(8, 0, 32, 1))
    private val useTabs = JCheckBox("Use tab character")

    /** The controls of the options named (INDENT_SIZE, USE_TAB_CHARACTER, TAB_SIZE, CONTINUATION_INDENT_SIZE). */
    fun createPanel(shown: Set<String>): JComponent = JPanel(java.awt.GridLayout(0, 2, 8, 4)).apply {
        if ("USE_TAB_CHARACTER" in shown) { add(useTabs); add(JLabel()) }
        if ("TAB_SIZE" in shown) { add(JLabel("Tab size:")); add(tabSize) }
        if ("INDENT_SIZE" in shown) { add(JLabel("Indent:")); add(indentSize) }
        if ("CONTINUATION_INDENT_SIZE" in shown) { add(JLabel("Continuation indent:")); add(continuation) }
    }

    fun reset(options: CommonCodeStyleSettings.IndentOptions) {
        tabSize.value = options.TAB_SIZE
        indentSize.value = options.INDENT_SIZE
        continuation.value = options.CONTINUATION_INDENT_SIZE
        useTabs.isSelected = options.USE_TAB_CHARACTER
    }

    fun apply(options: CommonCodeStyleSettings.IndentOptions) {
        options.TAB_SIZE = tabSize.value as Int
        options.INDENT_SIZE = indentSize.value as Int
        options.CONTINUATION_INDENT_SIZE = continuation.value as Int
        options.USE_TAB_CHARACTER = useTabs.isSelected
    }

    fun isModified(options: CommonCodeStyleSettings.IndentOptions): Boolean =
        options.TAB_SIZE != tabSize.value || options.INDENT_SIZE != indentSize.value ||
            options.CONTINUATION_INDENT_SIZE != continuation.value || options.USE_TAB_CHARACTER != useTabs.isSelected
}
