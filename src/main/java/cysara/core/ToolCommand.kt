/*
 * Holds an executable, its arguments, working directory and an optional environment map.
 */
package cysara.core

import java.nio.file.Path

data class ToolCommand(
    val executable: String,
    val arguments: List<String>,
    val workingDirectory: Path,
    val environment: Map<String, String>? = null,
)
