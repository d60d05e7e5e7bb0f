/*
 * Forwards the project context to CysaraAgentTools.projectInfo and returns its result.
 */
package cysara.agent.mcp

import cysara.agent.CysaraAgentTools
import cysara.core.ProjectContext

suspend fun projectInfo(ctx: ProjectContext) = CysaraAgentTools.projectInfo(ctx)
