package cysara.agent

import kotlinx.serialization.json.JsonArray
import java.nio.file.Path

/** Per-session parameters. */
data class SessionSetup(
    val cwd: Path,
    val additionalDirectories: List<String>,
    val mcpServers: JsonArray,
)
