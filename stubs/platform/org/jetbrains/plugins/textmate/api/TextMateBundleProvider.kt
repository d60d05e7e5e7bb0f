// Stand-in for the TextMate plug-in bundled with the IntelliJ Platform: gives TextMate bundles (folders holding
// grammars) to the highlighter (plugin.xml: org.jetbrains.plugins.textmate.bundleProvider).
package org.jetbrains.plugins.textmate.api

import java.nio.file.Path

interface TextMateBundleProvider {
    fun getBundles(): List<PluginBundle>

    data class PluginBundle(val name: String, val path: Path)
}
