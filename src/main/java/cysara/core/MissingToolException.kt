/*
 * Signals a missing tool with a message that names the toolchain part providing it, when
 * ToolchainPart.forTool knows one; otherwise it uses a generic missing-tool message.
 */
package cysara.core

import java.io.FileNotFoundException

class MissingToolException(val tool: String) : FileNotFoundException(messageFor(tool)) {
    val part: ToolchainPart? get() = ToolchainPart.forTool(tool)

    companion object {
        private fun messageFor(tool: String): String {
            val part = ToolchainPart.forTool(tool) ?: return cysara.CysaraBundle.message(
                "core.process.tool.missing", tool
            )
            return cysara.CysaraBundle.message("core.tool.missing.part", tool, part.label)
        }
    }
}
