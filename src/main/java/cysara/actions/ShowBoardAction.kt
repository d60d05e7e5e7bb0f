/*
 * Shows the current context's board definition, encoded as JSON with the shared JsonFiles format,
 * in an info dialog. The dialog is titled with the board's name. A blank line and the localized
 * custom-board hint follow the JSON.
 */
package cysara.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import cysara.CysaraBundle
import cysara.core.BoardDefinition
import cysara.core.JsonFiles
import cysara.project.CysaraProjectService

class ShowBoardAction : CysaraProjectAction() {
    override fun perform(project: Project, e: AnActionEvent) {
        val board = CysaraProjectService.getInstance(project).current().board
        Messages.showInfoMessage(
            project,
            JsonFiles.format.encodeToString(BoardDefinition.serializer(), board) +
                "\n\n${CysaraBundle.message("board.custom.hint")}",
            board.name
        )
    }
}
