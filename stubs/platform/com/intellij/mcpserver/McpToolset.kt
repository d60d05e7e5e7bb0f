// Stand-in for the IntelliJ Platform (MCP server plug-in): a set of tools the IDE's MCP server offers to
// agents. Each method annotated with @McpTool is one tool; its parameters make the input schema.
// Toolsets are registered in plugin.xml under com.intellij.mcpServer.mcpToolset.
package com.intellij.mcpserver

import com.intellij.openapi.project.Project
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

interface McpToolset {
    /** An experimental toolset is only offered when asked for. */
    val isExperimental: Boolean get() = false

    /** Offered even when the client did not pick this toolset. */
    fun alwaysIncluded(): Boolean = false
}

/** A failure the tool reports to the agent: the call ends with [message] as an error result. */
class McpToolFailure(message: String) : RuntimeException(message)

/** Ends the current tool call with [message] as its error. */
fun mcpFail(message: String): Nothing = throw McpToolFailure(message)

/** The call being served: its project, and where its activity reports go. Set by the server. */
class McpCallContext(val project: Project, val activity: (String) -> Unit) : AbstractCoroutineContextElement(McpCallContext) {
    companion object Key : CoroutineContext.Key<McpCallContext>
}

/** The project of the tool call running in this context. */
val CoroutineContext.project: Project
    get() = this[McpCallContext]?.project ?: mcpFail("No project: the call names no open project.")

/** Shows [message] as what the agent is doing now. */
fun reportToolActivity(context: CoroutineContext, message: String) {
    context[McpCallContext]?.activity?.invoke(message)
}
