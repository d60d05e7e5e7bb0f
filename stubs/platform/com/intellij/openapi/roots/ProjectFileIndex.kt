// Stand-in for the IntelliJ Platform: which files belong to a project: those under its folder, except the
// folders that exclude policies (plugin.xml: directoryIndexExcludePolicy) list.
package com.intellij.openapi.roots

import com.intellij.idea.PluginXml
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.impl.DirectoryIndexExcludePolicy
import com.intellij.openapi.vfs.VirtualFile

class ProjectFileIndex private constructor(private val project: Project) {
    fun isInContent(file: VirtualFile): Boolean {
        val base = project.basePath ?: return false
        val path = file.path
        if (path != base && !path.startsWith("$base/")) return false
        return !isExcluded(file)
    }

    fun isExcluded(file: VirtualFile): Boolean {
        val excluded = PluginXml.extensions<DirectoryIndexExcludePolicy>("com.intellij.directoryIndexExcludePolicy", project)
            .flatMap { policy -> runCatching { policy.getExcludeUrlsForProject().toList() }.getOrDefault(emptyList()) }
        return excluded.any { url -> file.url == url || file.url.startsWith("$url/") }
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ProjectFileIndex = project.hostComponent("ProjectFileIndex") { ProjectFileIndex(project) }
    }
}
