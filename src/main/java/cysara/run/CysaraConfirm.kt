package cysara.run

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import cysara.CysaraBundle

/**
 * Confirmation dialogs for jobs that write to a board. FLASH overwrites
 * whatever is in the flash of the given board.
 */
object CysaraConfirm {
    /**
     * Returns true only when OK is pressed; Cancel or closing the dialog both count as refusal.
     */
    fun flash(project: Project, board: String): Boolean =
        Messages.showOkCancelDialog(
            project,
            CysaraBundle.message("flash.confirm.message", board),
            CysaraBundle.message("flash.confirm.title"),
            CysaraBundle.message("flash.confirm.ok"),
            Messages.getCancelButton(),
            Messages.getWarningIcon(),
        ) == Messages.OK

    /** Asks before programming the board from an external file. */
    fun external(project: Project): Boolean =
        Messages.showOkCancelDialog(
            project,
            CysaraBundle.message("external.confirm.message"),
            CysaraBundle.message("external.confirm.title"),
            CysaraBundle.message("external.confirm.ok"),
            Messages.getCancelButton(),
            Messages.getWarningIcon(),
        ) == Messages.OK
}
