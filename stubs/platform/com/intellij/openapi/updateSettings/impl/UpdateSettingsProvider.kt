// Stand-in for the IntelliJ Platform: adds plug-in repositories (updatePlugins.xml feeds) to those the
// update check reads.
package com.intellij.openapi.updateSettings.impl

interface UpdateSettingsProvider {
    fun getPluginRepositories(): List<String>
}
