package cysara.tcl

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.extensions.PluginId
import org.jetbrains.plugins.textmate.api.TextMateBundleProvider

/**
 * Hands the bundled Tcl TextMate grammar to the platform. The bundle path is resolved from the
 * plugin's install directory; if the plugin cannot be found, no bundles are contributed.
 */
class TclBundleProvider : TextMateBundleProvider {

    override fun getBundles(): List<TextMateBundleProvider.PluginBundle> {
        // The plugin id must match the plugin descriptor; a mismatch makes the lookup fail and
        // silently disables Tcl highlighting.
        val plugin = PluginManagerCore.getPlugin(PluginId.getId("org.cysara.coder.verilog-plugin")) ?: return emptyList()
        // The grammar directory must ship inside the plugin's install directory under
        // textmate/tcl.
        return listOf(TextMateBundleProvider.PluginBundle("CYSARA Tcl", plugin.pluginPath.resolve("textmate/tcl")))
    }
}
