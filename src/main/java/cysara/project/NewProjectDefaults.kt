/*
 * Sets the open-flow compiler on project files in a folder whose board is in OPEN_FLOW_BOARDS. A
 * file is only read and parsed if it is a project file. It is rewritten only when it has no
 * cycloneCompiler key and its canonical board id is in the set.
 */
package cysara.project

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import cysara.core.BoardCatalog
import cysara.core.CycloneOpenFlow
import cysara.core.ProjectContext

object NewProjectDefaults {
    /**
     * Ids are compared after BoardCatalog.canonicalId, so an alias of one of these boards also
     * matches.
     */
    val OPEN_FLOW_BOARDS = setOf("know-n3010", "know-n3100", "know-n3110")
    fun apply(directory: Path) {
        // A missing path or a plain file is a no-op.
        if (!Files.isDirectory(directory)) return
        // Each file is handled inside runCatching, so unreadable or malformed JSON skips that file
        // and the rest are still processed.
        directory.listDirectoryEntries("*${ProjectContext.EXTENSION}").forEach { file ->
            runCatching {
                val text = file.readText()
                val json = Json.parseToJsonElement(text).jsonObject
                // Projects that already choose a compiler are left alone
                if (json.containsKey("cycloneCompiler")) return@forEach
                val project = ProjectJson.parse(text)
                if (BoardCatalog.canonicalId(project.boardId) in OPEN_FLOW_BOARDS) {
                    file.writeText(ProjectJson.render(project.copy(cycloneCompiler = CycloneOpenFlow.OPEN), text))
                }
            }
        }
    }
}
