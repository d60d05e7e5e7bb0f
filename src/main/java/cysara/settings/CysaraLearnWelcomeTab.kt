/*
 * Contributes a single welcome-screen tab. The factory returns a list of one
 * DefaultWelcomeScreenTab whose buildComponent lays out a bold heading, description text and two
 * browser links in a Kotlin UI DSL panel with 32-pixel empty padding.
 */
package cysara.settings

import com.intellij.openapi.Disposable
import com.intellij.openapi.wm.WelcomeScreen
import com.intellij.openapi.wm.WelcomeScreenTab
import com.intellij.openapi.wm.WelcomeTabFactory
import com.intellij.openapi.wm.impl.welcomeScreen.TabbedWelcomeScreen
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBUI

import javax.swing.JComponent

import cysara.CysaraBundle

// Links shown on the Learn welcome tab.
private const val YOUTUBE_URL = "https://www.youtube.com/channel/UC0000000000000000000000"
private const val WEBSITE_URL = "https://coder-home.example"

/**
 * Welcome screen "Learn" tab with CYSARA's own page: a title, a description and links.
 */
class CysaraLearnTabFactory : WelcomeTabFactory {
    /**
     * Neither ws nor parentDisposable is used; each call builds a fresh tab object whose title is
     * read from CysaraBundle.
     */
    override fun createWelcomeTabs(ws: WelcomeScreen, parentDisposable: Disposable): List<WelcomeScreenTab> {
        val title = CysaraBundle.message("welcome.learn.tab")
        return listOf(object : TabbedWelcomeScreen.DefaultWelcomeScreenTab(title) {
            override fun buildComponent(): JComponent = panel {
                row {
                    // The heading uses a 20-point bold label font, scaled by JBUI for the current
                    // screen.
                    label(CysaraBundle.message("welcome.learn.title"))
                        .applyToComponent { font = JBUI.Fonts.label(20f).asBold() }
                }
                row { text(CysaraBundle.message("welcome.learn.description")) }
                // Each browserLink row opens its constant URL in the external browser when
                // clicked.
                row { browserLink(CysaraBundle.message("welcome.learn.youtube"), YOUTUBE_URL) }
                row { browserLink(CysaraBundle.message("welcome.learn.website"), WEBSITE_URL) }
            }.withBorder(JBUI.Borders.empty(32))
        })
    }
}
