/*
 * Holds a project's settings as one serializable value, with defaults for the design and testbench
 * tops, source lists, board, constraints file and simulation timeout.
 */
package cysara.core

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits a key uses that default instead of
 * failing.
 */
@Serializable
data class ProjectDefinition(
    val schemaVersion: Int = 1,
    val name: String = "Untitled",
    val top: String = "top",
    val testbenchTop: String = "tb",
    val boardId: String = "tangnano4k",
    val boardFile: String? = null,
    val sources: List<String> = listOf("top.v"),
    val testbenchSources: List<String> = listOf("tb.sv"),
    val includes: List<String> = emptyList(),
    val defines: List<String> = emptyList(),
    val constraints: String = "pins.cst",
    val toolchainVersion: String = "local",
    val simulationTimeoutSeconds: Int = 30,
    val cycloneCompiler: String = "quartus",
)
