/*
 * Contract for running a ToolCommand, passing output text to a callback, honouring cancellation
 * and an optional timeout, and returning a ToolResult.
 */
package cysara.core

import java.time.Duration

interface ProcessRunner {
    fun run(
        command: ToolCommand,
        output: (String) -> Unit,
        cancellation: Cancellation,
        timeout: Duration? = null,
    ): ToolResult
}
