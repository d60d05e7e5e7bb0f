// Stand-in for the IntelliJ Platform: the welcome screen shown while no project is open, and its tabs, which
// welcomeTabFactory extensions provide. The launcher shows them (TabbedWelcomeScreen).
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.ExtensionPointName
import javax.swing.JComponent

interface WelcomeScreen : Disposable {
    fun getWelcomePanel(): JComponent
}

interface WelcomeScreenTab {
    /** The tab's title in the list of tabs. */
    fun getTitle(): String

    /** What the tab shows when it is selected. */
    fun getAssociatedComponent(): JComponent
}

interface WelcomeTabFactory {
    fun createWelcomeTabs(ws: WelcomeScreen, parentDisposable: Disposable): List<WelcomeScreenTab>

    companion object {
        @JvmField
        val WELCOME_TAB_FACTORY_EP: ExtensionPointName<WelcomeTabFactory> = ExtensionPointName("com.intellij.welcomeTabFactory")
    }
}
