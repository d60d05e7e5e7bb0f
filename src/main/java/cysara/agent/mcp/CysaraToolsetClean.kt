/*
 * Deletes each entry listed in CysaraToolset.CLEANED under the project root while holding the job
 * lock, refreshes the virtual file system so the IDE sees the removal, and returns a message
 * naming what was deleted.
 */
package cysara.agent.mcp

import com.intellij.mcpserver.mcpFail
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlin.io.path.name
import cysara.CysaraBundle
import cysara.core.ProjectContext
import cysara.run.CysaraJobLock
import java.nio.file.Files

@OptIn(ExperimentalPathApi::class)
suspend fun cleanProject(ctx: ProjectContext): String {
    // mcpFail throws here, before the try, so a busy lock is never released by this call.
    if (!CysaraJobLock.tryAcquire()) mcpFail(CysaraBundle.message("job.busy"))
    try {
        val names = CysaraToolset.CLEANED.map { ctx.root.resolve(it) }
        // Only paths that exist are deleted and named in the result.
        val removed = names.filter { Files.exists(it) }
        removed.forEach { it.deleteRecursively() }
        LocalFileSystem.getInstance().refreshAndFindFileByNioFile(ctx.root)
            ?.let { VfsUtil.markDirtyAndRefresh(true, true, true, it) }
        return if (removed.isEmpty()) {
            CysaraBundle.message("mcp.clean.nothing")
        } else {
            CysaraBundle.message("mcp.clean.done", removed.joinToString { it.name })
        }
    } finally {
        CysaraJobLock.release()
    }
}
