package cysara.project

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.roots.impl.DirectoryIndexExcludePolicy
import com.intellij.openapi.vfs.VfsUtilCore
import cysara.core.ProjectContext

/**
 * Keeps build output out of the index: the current project's build directory,
 * `build/` under the workspace, and `build/` in CYSARA project directories
 * directly below the workspace.
 */
class CysaraDirectoryIndexExcludePolicy(private val project: Project) : DirectoryIndexExcludePolicy {
    override fun getExcludeUrlsForProject(): Array<String> {
        val urls = mutableSetOf<String>()
        // If current() throws, only the project's own build directory is skipped. The workspace
        // exclusions below still apply.
        project.getService(CysaraProjectService::class.java)
            ?.let { runCatching { it.current() }.getOrNull() }
            ?.let { urls += VfsUtilCore.pathToUrl(it.buildDirectory.toAbsolutePath().normalize().toString()) }
        ProjectUtil.guessProjectDir(project)?.let { workspace ->
            urls += "${workspace.url.trimEnd('/')}/build"
            // CYSARA project directories under the workspace hold their own
            // build/ output too.
            workspace.children
                .filter { it.isDirectory && !it.name.startsWith('.') && it.name != "build" }
                .filter { it.children.any { f -> !f.isDirectory && f.name.endsWith(ProjectContext.EXTENSION) } }
                .forEach { urls += "${it.url.trimEnd('/')}/build" }
        }
        return urls.toTypedArray()
    }
}
