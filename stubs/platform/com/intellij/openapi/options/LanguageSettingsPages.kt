// Stand-in for the IntelliJ Platform: the settings dialog's language pages, made from what plugin.xml registers:
// "Color Scheme › <page>" for each colorSettingsPage (its ColorSettingsPanel changes the scheme at once) and
// "Code Style › <language>" for each langCodeStyleSettingsProvider that gives a page.
package com.intellij.openapi.options

import com.intellij.application.options.CodeStyle
import com.intellij.lang.LanguageExtensions
import com.intellij.openapi.options.colors.ColorSettingsPage
import com.intellij.openapi.options.colors.ColorSettingsPanel
import com.intellij.openapi.project.Project
import com.intellij.psi.codeStyle.CodeStyleConfigurable
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider
import javax.swing.JComponent

object LanguageSettingsPages {
    @JvmStatic
    fun configurables(project: Project?): List<Configurable> {
        val colors = LanguageExtensions.instances<Any>("com.intellij.colorSettingsPage").filterIsInstance<ColorSettingsPage>()
            .map { ColorPage(it) }
        val settings = CodeStyle.getSettings(project)
        val codeStyles = LanguageExtensions.instances<Any>("com.intellij.langCodeStyleSettingsProvider")
            .filterIsInstance<LanguageCodeStyleSettingsProvider>()
            .mapNotNull { provider -> provider.createConfigurable(settings, settings.clone())?.let { CodeStylePage(it) } }
        return colors + codeStyles
    }

    private class ColorPage(private val page: ColorSettingsPage) : Configurable {
        override fun getDisplayName(): String = "Color Scheme › ${page.displayName}"
        override fun createComponent(): JComponent = ColorSettingsPanel(page)
        override fun isModified(): Boolean = false
        override fun apply() {}
    }

    private class CodeStylePage(private val page: CodeStyleConfigurable) : Configurable {
        override fun getDisplayName(): String = "Code Style › ${page.displayName}"
        override fun createComponent(): JComponent? = page.createComponent()
        override fun isModified(): Boolean = page.isModified()
        override fun apply() = page.apply()
        override fun reset() = page.reset()
    }
}
