// Stand-in for the IntelliJ Platform: a language's code style page as tabs (indents, blank lines, wrapping),
// each showing the options the language's provider picks, next to the language's code sample.
package com.intellij.application.options

import com.intellij.lang.Language
import com.intellij.lang.LanguageExtensions
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.CodeStyleSettingsCustomizable
import com.intellij.psi.codeStyle.CustomCodeStyleSettings
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider.SettingsType
import java.awt.BorderLayout
import java.awt.Font
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSpinner
import javax.swing.JSplitPane
import javax.swing.JTabbedPane
import javax.swing.JTextArea
import javax.swing.SpinnerNumberModel

abstract class TabbedLanguageCodeStylePanel(
    private val language: Language,
    currentSettings: CodeStyleSettings,
    settings: CodeStyleSettings,
) : CodeStyleAbstractPanel(settings) {
    private val tabs = JTabbedPane()
    private val binders = ArrayList<Binder>()
    private var built = false

    /** Reads and writes one control. */
    private interface Binder {
        fun reset(settings: CodeStyleSettings)
        fun apply(settings: CodeStyleSettings)
        fun isModified(settings: CodeStyleSettings): Boolean
    }

    private val provider: LanguageCodeStyleSettingsProvider?
        get() = LanguageExtensions.instances<Any>("com.intellij.langCodeStyleSettingsProvider")
            .filterIsInstance<LanguageCodeStyleSettingsProvider>().firstOrNull { it.language == language }

    protected abstract fun initTabs(settings: CodeStyleSettings)

    override fun getPanel(): JComponent {
        if (!built) {
            built = true
            initTabs(settings)
        }
        return tabs
    }

    /** The options the provider shows on a tab of [type]. */
    private class Shown : CodeStyleSettingsCustomizable {
        val standard = LinkedHashSet<String>()
        val custom = ArrayList<Triple<Class<out CustomCodeStyleSettings>, String, Pair<String, String?>>>()
        override fun showStandardOptions(vararg optionNames: String) {
            standard += optionNames
        }
        override fun showCustomOption(settingsClass: Class<out CustomCodeStyleSettings>, fieldName: String, title: String, groupName: String?, vararg options: Any?) {
            // The options argument is dropped here, so each custom option becomes a checkbox bound
            // by reflection, while the IntelliJ Platform shows a choice list when options are
            // given.
            custom += Triple(settingsClass, fieldName, title to groupName)
        }
    }

    private fun shown(type: SettingsType) = Shown().also { provider?.customizeSettings(it, type) }

    protected fun addIndentOptionsTab(settings: CodeStyleSettings) {
        val editor = provider?.indentOptionsEditor ?: IndentOptionsEditor()
        val options = editor.createPanel(shown(SettingsType.INDENT_SETTINGS).standard)
        binders += object : Binder {
            override fun reset(settings: CodeStyleSettings) = editor.reset(settings.getLanguageIndentOptions(language))
            override fun apply(settings: CodeStyleSettings) = editor.apply(settings.getLanguageIndentOptions(language))
            override fun isModified(settings: CodeStyleSettings) = editor.isModified(settings.getLanguageIndentOptions(language))
        }
        addTab("Tabs and Indents", options, SettingsType.INDENT_SETTINGS)
    }

    protected fun addBlankLinesTab(settings: CodeStyleSettings) {
        val panel = JPanel()
        panel.layout = BoxLayout(panel, BoxLayout.Y_AXIS)
        // Of the standard blank-line options the provider names, this stub shows only
        // KEEP_BLANK_LINES_IN_CODE, while the IntelliJ Platform page shows a control for each
        // option named.
        if ("KEEP_BLANK_LINES_IN_CODE" in shown(SettingsType.BLANK_LINES_SETTINGS).standard) {
            val spinner = JSpinner(SpinnerNumberModel(2, 0, 100, 1))
            panel.add(JPanel().apply { add(JLabel("Keep maximum blank lines in code:")); add(spinner) })
            binders += object : Binder {
                override fun reset(settings: CodeStyleSettings) { spinner.value = settings.getCommonSettings(language).KEEP_BLANK_LINES_IN_CODE }
                override fun apply(settings: CodeStyleSettings) { settings.getCommonSettings(language).KEEP_BLANK_LINES_IN_CODE = spinner.value as Int }
                override fun isModified(settings: CodeStyleSettings) = settings.getCommonSettings(language).KEEP_BLANK_LINES_IN_CODE != spinner.value
            }
        }
        addTab("Blank Lines", panel, SettingsType.BLANK_LINES_SETTINGS)
    }

    protected fun addWrappingAndBracesTab(settings: CodeStyleSettings) {
        val panel = JPanel()
        panel.layout = BoxLayout(panel, BoxLayout.Y_AXIS)
        // Only custom options get controls on this tab in this stub, and standard options named
        // through showStandardOptions are left out, unlike the IntelliJ Platform, which shows
        // them.
        for ((group, options) in shown(SettingsType.WRAPPING_AND_BRACES_SETTINGS).custom.groupBy { it.third.second }) {
            val box = JPanel()
            box.layout = BoxLayout(box, BoxLayout.Y_AXIS)
            if (group != null) box.border = BorderFactory.createTitledBorder(group)
            for ((settingsClass, fieldName, label) in options) {
                val check = JCheckBox(label.first)
                box.add(check)
                fun field(settings: CodeStyleSettings) = settings.getCustomSettings(settingsClass).let { it to it.javaClass.getField(fieldName) }
                binders += object : Binder {
                    override fun reset(settings: CodeStyleSettings) = field(settings).let { (s, f) -> check.isSelected = f.getBoolean(s) }
                    override fun apply(settings: CodeStyleSettings) = field(settings).let { (s, f) -> f.setBoolean(s, check.isSelected) }
                    override fun isModified(settings: CodeStyleSettings) = field(settings).let { (s, f) -> f.getBoolean(s) != check.isSelected }
                }
            }
            panel.add(box)
        }
        addTab("Wrapping and Braces", panel, SettingsType.WRAPPING_AND_BRACES_SETTINGS)
    }

    private fun addTab(title: String, options: JComponent, type: SettingsType) {
        // The sample is fixed read-only text in this stub, while the IntelliJ Platform shows it in
        // a preview editor reformatted with the settings being edited.
        val sample = JTextArea(provider?.getCodeSample(type).orEmpty()).apply {
            isEditable = false
            font = Font(Font.MONOSPACED, Font.PLAIN, 12)
        }
        val left = JPanel(BorderLayout()).apply { add(options, BorderLayout.NORTH) }
        tabs.addTab(title, JSplitPane(JSplitPane.HORIZONTAL_SPLIT, JScrollPane(left), JScrollPane(sample)))
    }

    override fun apply(settings: CodeStyleSettings) = binders.forEach { it.apply(settings) }

    override fun isModified(settings: CodeStyleSettings): Boolean = binders.any { it.isModified(settings) }

    override fun reset(settings: CodeStyleSettings) {
        getPanel()
        binders.forEach { it.reset(settings) }
    }
}
