package cysara.license

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.WritingAccessProvider

/**
 * Write gate: an unlicensed install returns every in-project file as "needs requesting" — i.e.
 * denied. Files outside the project are always granted. A licensed install grants everything.
 */
class LicenseWritingAccessProvider(private val project: Project) : WritingAccessProvider() {

    override fun requestWriting(files: Collection<VirtualFile>): Collection<VirtualFile> {
        // An empty result means no file needs requesting, so every write is allowed.
        if (LicenseGate.allowed()) return emptyList()
        // Only files in the project are returned as blocked; files elsewhere stay writable.
        return files.filter { it.inProject() }
    }

    override fun isPotentiallyWritable(file: VirtualFile): Boolean =
        LicenseGate.allowed() || !file.inProject()

    override fun getReadOnlyMessage(): String = LicenseGate.reason(LicenseService.getInstance().state)

    /** True when the file is project content or lives under the project root. */
    private fun VirtualFile.inProject(): Boolean {
        // A disposed project has no usable index, so its files count as outside and are not
        // blocked.
        if (project.isDisposed) return false
        // Content roots may lie outside basePath, so both the index and the base path are checked.
        if (ReadAction.compute<Boolean, RuntimeException> { ProjectFileIndex.getInstance(project).isInContent(this) }) return true
        val root = project.basePath?.let { path -> fileSystem.findFileByPath(path) } ?: return false
        // Non-strict, so the project root directory itself counts as inside.
        return VfsUtilCore.isAncestor(root, this, false)
    }
}
