package cysara.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import kotlin.io.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.relativeTo
import cysara.CysaraBundle
import cysara.project.CysaraProjectService
import cysara.run.CysaraJobLock

/**
 * Deletes the derived build outputs (`build`, `db`, `incremental_db`, `output_files`).
 * Nothing else in the project root is touched.
 *
 * Holds [CysaraJobLock] while deleting, so it doesn't run alongside a cysara job.
 */
class CleanAction : CysaraProjectAction() {
    override fun perform(project: Project, e: AnActionEvent) {
        val root = CysaraProjectService.getInstance(project).current().root
        // Only these four fixed names under the project root are ever deleted; missing ones are
        // dropped first so the confirmation lists real folders.
        val targets = listOf("build", "db", "incremental_db", "output_files")
            .map { root.resolve(it) }
            .filter { it.exists() }
        if (targets.isEmpty()) {
            Messages.showInfoMessage(project, CysaraBundle.message("clean.nothing"), CysaraBundle.message("clean.title"))
            return
        }
        // One indented line per folder with a trailing slash, for example "  build/" and "  db/".
        val list = targets.joinToString("\n") { "  ${it.relativeTo(root)}/" }
        val choice = Messages.showYesNoDialog(
            project, CysaraBundle.message("clean.confirm", list),
            CysaraBundle.message("clean.title"), Messages.getQuestionIcon()
        )
        if (choice != Messages.YES) return
        // Don't wipe outputs while a job is writing them; a Clean request during a run is
        // rejected rather than queued.
        if (!CysaraJobLock.tryAcquire()) return
        try {
            // Modal and not cancellable: a half-finished delete can't be abandoned partway.
            ProgressManager.getInstance().runProcessWithProgressSynchronously({
                for (dir in targets) dir.toFile().deleteRecursively()
            }, CysaraBundle.message("clean.progress"), false, project)
        } finally {
            // Released even if the delete throws, so later jobs and actions aren't locked out.
            CysaraJobLock.release()
        }
        // Deleted straight through java.io.File, so tell VFS to drop the cached entries.
        VfsUtil.markDirtyAndRefresh(true, true, true, LocalFileSystem.getInstance().refreshAndFindFileByNioFile(root))
        // Report anything that could not be deleted.
        val leftover = targets.filter { it.exists() }
        if (leftover.isNotEmpty()) {
            // Thrown so the base action shows it in an error dialog.
            error(CysaraBundle.message("clean.failed", leftover.joinToString { it.relativeTo(root).toString() }))
        }
    }
}
