/*
 * Removes the welcome screen's Learn tab once the app frame exists, by unregistering its factory
 * class from the welcome-tab extension point.
 */
package cysara.settings

import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.wm.WelcomeTabFactory

/**
 * 啟動介面客製：移除「Learn」教學分頁 — 在啟動時把它的工廠從分頁 EP 摘掉；
 * 找不到該類別的版本靜默略過。
 */
internal class CysaraWelcomeScreenCustomizer : AppLifecycleListener {
    override fun appFrameCreated(commandLineArgs: List<String>) {
        // The class is looked up by name; if it cannot be loaded, nothing is changed.
        val factoryClass =
            runCatching { Class.forName("com.intellij.openapi.wm.impl.welcomeScreen.LearnIdeTabFactory") }
                .getOrNull() ?: return
        @Suppress("UNCHECKED_CAST")
        WelcomeTabFactory.WELCOME_TAB_FACTORY_EP.point.unregisterExtension(factoryClass as Class<out WelcomeTabFactory>)
    }
}
