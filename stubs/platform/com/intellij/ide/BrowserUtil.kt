// Stand-in for the IntelliJ Platform: opens a URL in the system browser. The system property
// cysara.host.browser names a command to run instead (the URL is appended), e.g. for scripted runs.
package com.intellij.ide

import com.intellij.openapi.diagnostic.Logger
import java.awt.Desktop
import java.net.URI

object BrowserUtil {
    private val LOG = Logger.getInstance(BrowserUtil::class.java)

    @JvmStatic
    fun browse(url: String) {
        LOG.info("browse $url")
        val command = System.getProperty("cysara.host.browser")?.takeIf { it.isNotBlank() }
        try {
            when {
                command != null -> ProcessBuilder(command.split(' ').filter { it.isNotEmpty() } + url).inheritIO().start()
                Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE) -> Desktop.getDesktop().browse(URI(url))
                else -> ProcessBuilder("xdg-open", url).inheritIO().start()
            }
        } catch (e: Exception) {
            LOG.warn("cannot open a browser for $url: ${e.message}")
        }
    }

    @JvmStatic
    fun browse(uri: URI) = browse(uri.toString())
}
