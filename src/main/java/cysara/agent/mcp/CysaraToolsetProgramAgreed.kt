package cysara.agent.mcp

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import cysara.CysaraBundle
import cysara.core.ProjectContext

/** Asks the user to confirm programming the board, to SRAM or to flash. */
suspend fun confirmProgram(project: Project, flash: Boolean, ctx: ProjectContext): Boolean =
    Messages.showOkCancelDialog(
        project,
        CysaraBundle.message(if (flash) "mcp.program.flash.message" else "mcp.program.sram.message", ctx.board.name),
        CysaraBundle.message("mcp.program.title"),
        if (flash) CysaraBundle.message("flash.confirm.ok") else CysaraBundle.message("mcp.program.ok"),
        Messages.getCancelButton(),
        Messages.getWarningIcon(),
    ) == Messages.OK
