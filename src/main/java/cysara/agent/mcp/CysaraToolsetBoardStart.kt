package cysara.agent.mcp

import com.intellij.openapi.project.Project
import cysara.board.LiveBoards
import cysara.project.CysaraProjectService
import java.nio.file.Path

/**
 * Projects are saved first so the board is shown against what is on disk.
 */
suspend fun boardStart(project: Project, qsf: Path) {
    // Save pending project changes before the board is shown.
    CysaraProjectService.getInstance(project).saveAll()
    LiveBoards.show(project, qsf)
}
