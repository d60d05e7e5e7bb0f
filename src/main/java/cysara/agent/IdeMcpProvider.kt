package cysara.agent

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

/**
 * The seam the ACP host needs to answer an agent's IDE tool calls, resolved as an application
 * service by interface.
 */
interface IdeMcpProvider {
  /** Opens an IDE MCP session for [project], or null when none is available. */
  fun open(project: Project): IdeMcpSession?

  companion object {
    /** The registered provider, or null when none is registered. */
    fun getInstance(): IdeMcpProvider? =
      ApplicationManager.getApplication().getService(IdeMcpProvider::class.java)
  }
}
