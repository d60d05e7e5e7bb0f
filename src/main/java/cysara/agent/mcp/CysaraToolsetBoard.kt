package cysara.agent.mcp

import com.intellij.mcpserver.mcpFail
import com.intellij.openapi.project.Project
import cysara.core.ProjectContext
import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs an MCP tool body and turns any IllegalStateException it throws into an mcpFail; other
 * exceptions, and a cancellation (itself an IllegalStateException), pass through unchanged.
 */
suspend fun runBoard(
    body: suspend (Project, ProjectContext) -> Any?,
    project: Project,
    ctx: ProjectContext,
): Any? =
    // A guard refusal throws IllegalStateException; report it as an MCP tool failure.
    try {
        body(project, ctx)
    } catch (e: CancellationException) {
        throw e
    } catch (e: IllegalStateException) {
        // A null message falls back to toString, so the failure text is never empty.
        mcpFail(e.message ?: e.toString())
    }
