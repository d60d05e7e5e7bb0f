// Stand-in for the IntelliJ Platform: a settings page. The settings dialog (ShowSettingsUtil) creates its
// component, asks whether it was modified, applies and resets it, and disposes its UI when it closes.
package com.intellij.openapi.options

import javax.swing.JComponent

interface Configurable {
    fun getDisplayName(): String

    fun createComponent(): JComponent?

    fun isModified(): Boolean

    /** Stores what the page shows; throws [ConfigurationException] to refuse, keeping the dialog open. */
    @Throws(ConfigurationException::class)
    fun apply()

    fun reset() {}

    fun disposeUIResources() {}
}

/** Thrown by [Configurable.apply]; the dialog shows its message. */
open class ConfigurationException @JvmOverloads constructor(message: String?, val title: String = "Cannot Save Settings") :
    Exception(message)
