package cysara.core

import java.io.FileNotFoundException

class MissingToolException(val tool: String) : FileNotFoundException(messageFor(tool)) {
    val part: ToolchainPart? get() = ToolchainPart.forTool(tool)

    companion object {
        private fun messageFor(tool: String): String {
            // Tools that map to no toolchain part get the generic missing-tool message.
            val part = ToolchainPart.forTool(tool) ?: return cysara.CysaraBundle.message(
                "core.process.tool.missing", tool
            )
            // Falls back to the generic message when the part-specific one resolves to null.
            return cysara.CysaraBundle.message("core.tool.missing.part", tool, part.label) ?: cysara.CysaraBundle.message(
                "core.process.tool.missing", tool
            )
        }
    }
}
