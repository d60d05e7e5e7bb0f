/*
 * Contributes one License tab to the welcome screen unless LicenseService.disabled is set. The
 * tab's content is a UI DSL panel with a bold 20-point title row above a LicensePanel, wrapped in
 * a 32-pixel empty border.
 */
package cysara.settings

import com.intellij.openapi.Disposable
import com.intellij.openapi.wm.WelcomeScreen
import com.intellij.openapi.wm.WelcomeScreenTab
import com.intellij.openapi.wm.WelcomeTabFactory
import com.intellij.openapi.wm.impl.welcomeScreen.TabbedWelcomeScreen
import com.intellij.util.ui.JBUI
import cysara.CysaraBundle
import cysara.license.LicensePanel
import cysara.license.LicenseService
import javax.swing.JComponent

/** A "License" tab on the welcome screen, hosting a [LicensePanel].
 *
 *  The LicensePanel is bound to `parentDisposable`, so it is disposed together
 *  with the welcome screen. */
class CysaraLicenseTabFactory : WelcomeTabFactory {
    override fun createWelcomeTabs(ws: WelcomeScreen, parentDisposable: Disposable): List<WelcomeScreenTab> {
        // An empty list means the welcome screen gets no License tab at all.
        if (LicenseService.disabled) return emptyList()
        return listOf(object : TabbedWelcomeScreen.DefaultWelcomeScreenTab(CysaraBundle.message("welcome.license.tab")) {
            // Each call builds a new panel and a new LicensePanel, both registered against the
            // same parentDisposable.
            override fun buildComponent(): JComponent {
                val panel = com.intellij.ui.dsl.builder.panel {
                    row { label(CysaraBundle.message("welcome.license.title")).applyToComponent { font = JBUI.Fonts.label(20f).asBold() } }
                    row { cell(LicensePanel(null, parentDisposable, true)) }
                }
                return panel.withBorder(JBUI.Borders.empty(32))
            }
        })
    }
}
