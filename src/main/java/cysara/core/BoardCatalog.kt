/*
 * Holds board definitions keyed by id, built either from bundled JSON files named in boards.index
 * or from a directory's .json files, with each id taken from the file name. Lookups go through
 * canonicalId, so aliases resolve to their stored id.
 */
package cysara.core

import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.nameWithoutExtension

class BoardCatalog(private val boards: Map<String, BoardDefinition>) {
    companion object {
        val ids: List<String> by lazy { resourceIndex("boards.index") }
        /**
         * For example, get("spirit-v4") returns the definition stored as "know-n3010".
         */
        private val aliases = mapOf("spirit-v4" to "know-n3010")

        val bundled: BoardCatalog by lazy {
            // Throws if any indexed id has no bundled JSON file.
            BoardCatalog(ids.associateWith { id -> JsonFiles.format.decodeFromString(
                BoardDefinition.serializer(),
                BoardCatalog::class.java.getResource("/cysara/boards/$id.json")?.readText()
                    ?: error("missing board $id"),
            ) })
        }

        fun canonicalId(id: String): String = aliases[id] ?: id

        fun fromDirectory(directory: Path): BoardCatalog =
            BoardCatalog(directory.listDirectoryEntries("*.json").associate { path ->
                path.nameWithoutExtension to JsonFiles.read(path, BoardDefinition.serializer())
            })
    }

    operator fun get(id: String): BoardDefinition? = boards[canonicalId(id)]

    /**
     * Sorted by board name, not by id.
     */
    fun getAll(): List<BoardDefinition> = boards.values.sortedBy { it.name }
}
