package cysara.agent.mcp

import com.intellij.mcpserver.impl.McpServerService
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.addJsonObject

import cysara.agent.IdeMcpProvider
import cysara.agent.IdeMcpSession

/**
 * Opens a session on the IDE's built-in MCP server, with command execution set to ask, and keeps
 * it open until the returned session is closed.
 */
internal class IntellijMcpProvider(
  private val scope: CoroutineScope,
) : IdeMcpProvider {

  override fun open(project: Project): IdeMcpSession? {
    val ready = CompletableFuture<JsonObject>()
    val done = CompletableDeferred<Unit>()
    val job = scope.launch {
      try {
        // Any failure here is also handed to the caller waiting on `ready`.
        McpServerService.getInstanceAsync().authorizedSession(
          McpServerService.McpSessionOptions(
            McpServerService.AskCommandExecutionMode.ASK, null, "cysara-coder", null,
          )
        ) { port, tokenName, token ->
          ready.complete(
            buildJsonObject {
              put("type", "http")
              put("name", "cysara-coder")
              put("url", "http://127.0.0.1:$port/stream")
              putJsonArray("headers") {
                // Tells the server which project the calls are for.
                addJsonObject {
                  put("name", "IJ_MCP_SERVER_PROJECT_PATH")
                  // A project without a base path sends an empty value.
                  put("value", project.basePath ?: "")
                }
                // The session's token header.
                addJsonObject {
                  put("name", tokenName)
                  put("value", token)
                }
              }
            }
          )
          // Suspends inside the session callback so the session stays open until close completes
          // `done`.
          done.await()
        }
      } catch (t: Throwable) {
        // Unblocks the caller waiting on `ready` with the failure, including a cancellation after
        // the timeout, before the coroutine ends.
        ready.completeExceptionally(t)
        throw t
      }
    }
    // Blocks the calling thread for up to 30 seconds; on timeout or failure the job is cancelled
    // and no session is returned.
    val server = runCatching { ready.get(30, TimeUnit.SECONDS) }.getOrElse { t ->
      Logger.getInstance(javaClass).warn("The IDE's MCP server did not open a session", t)
      job.cancel()
      return null
    }
    // Closing completes `done`, which lets the callback return and ends the session.
    return IdeMcpSession(server = server, close = { done.complete(Unit) })
  }
}
