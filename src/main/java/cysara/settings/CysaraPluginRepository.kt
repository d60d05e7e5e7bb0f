package cysara.settings

import com.intellij.openapi.updateSettings.impl.UpdateSettingsProvider

/** Adds the CYSARA update feed as a plugin repository. */
class CysaraPluginRepository : UpdateSettingsProvider {
    /**
     * Returns exactly one repository URL, the CYSARA update feed, and nothing else.
     */
    override fun getPluginRepositories(): List<String> = listOf(CysaraUpdates.pluginRepository)
}
