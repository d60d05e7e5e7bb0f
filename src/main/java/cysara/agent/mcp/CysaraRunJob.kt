package cysara.agent.mcp

import com.intellij.mcpserver.mcpFail
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import cysara.license.LicenseRequiredException
import cysara.run.JobBusyException
import cysara.run.JobResult
import cysara.run.CysaraJob
import cysara.run.CysaraJobRunner

/** Runs a CYSARA job on the IO dispatcher; it stops once the calling coroutine is no longer active. */
suspend fun runJob(project: Project, job: CysaraJob): JobResult =
    withContext(Dispatchers.IO) {
        // This is the withContext job, a child of the caller, so cancelling the caller makes it
        // inactive.
        val mcpJob = currentCoroutineContext()[Job]
        try {
            // The runner polls this lambda to decide when to stop; with no job present it never
            // reports a stop.
            CysaraJobRunner.runCollected(project, job, { mcpJob != null && !mcpJob.isActive })
        } catch (e: JobBusyException) {
            mcpFail(e.message.orEmpty())
        } catch (e: LicenseRequiredException) {
            mcpFail(e.message.orEmpty())
        }
    }
