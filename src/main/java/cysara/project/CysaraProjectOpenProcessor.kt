/*
 * Lets the IDE take a `.cysara.json` file, or a folder holding one, as something it can open. It
 * then opens the folder as a project through the platform project manager. canOpenProject decides
 * whether a file qualifies, and openProjectAsync carries out the open.
 */
package cysara.project

import com.intellij.ide.impl.OpenProjectTask
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.projectImport.ProjectOpenProcessor
import cysara.core.ProjectContext
import cysara.lang.CysaraIcons
import java.nio.file.Files
import javax.swing.Icon

/** Opens a `.cysara.json` file, or a folder holding one, as a project. */
class CysaraProjectOpenProcessor : ProjectOpenProcessor() {
    override val name: String = "CYSARA"
    override val icon: Icon = CysaraIcons.Project
    /**
     * For a folder, only its direct children are checked, so a project file nested deeper does not
     * count.
     */
    override fun canOpenProject(file: VirtualFile): Boolean =
        (!file.isDirectory && file.name.endsWith(ProjectContext.EXTENSION)) ||
            (file.isDirectory && file.children.any { it.name.endsWith(ProjectContext.EXTENSION) })

    override suspend fun openProjectAsync(
        virtualFile: VirtualFile,
        projectToClose: Project?,
        forceOpenInNewFrame: Boolean,
    ): Project? {
        // Opening a file opens its parent folder, so the project root is always a directory.
        val dir = if (virtualFile.isDirectory) virtualFile else virtualFile.parent
        return ProjectManagerEx.getInstanceEx().openProjectAsync(
            dir.toNioPath(),
            OpenProjectTask {
                runConfigurators = true
                // The project counts as new only when the folder has no .idea directory yet.
                isNewProject = !dir.toNioPath().resolve(".idea").let(Files::exists)
                this.projectToClose = projectToClose
                this.forceOpenInNewFrame = forceOpenInNewFrame
            },
        )
    }
}
