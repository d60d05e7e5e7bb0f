package cysara.core

import java.time.Duration

/** How a tool run ended: its exit code and how long it took. */
data class ToolResult(val exitCode: Int, val duration: Duration)
