/*
 * Fills the About popup message with the installed plugin's version, and derives a plain-text
 * variant from that same message.
 */
package cysara.settings

import com.intellij.ide.AboutPopupDescriptionProvider
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.util.text.StringUtil

import cysara.CysaraBundle

/**
 * Help | About popup description with the plugin version, plus a plain-text variant.
 */
internal class CysaraAboutDescription : AboutPopupDescriptionProvider {

    override fun getDescription(): String {
        return CysaraBundle.message("about.description", version())
    }

    /**
     * Calls getDescription again; each <br> becomes a newline before tags are removed, so line
     * breaks survive.
     */
    override fun getExtendedDescription(): String = StringUtil.removeHtmlTags(description.replace("<br>", "\n"))

    private fun version(): String? =
        PluginManagerCore.getPlugin(PluginId.getId("org.cysara.coder.verilog-plugin"))?.version
}
