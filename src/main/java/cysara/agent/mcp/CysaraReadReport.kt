package cysara.agent.mcp

import com.intellij.mcpserver.mcpFail
import kotlin.io.path.name
import kotlin.io.path.readText
import cysara.CysaraBundle
import cysara.agent.CysaraAgentTools
import cysara.core.ProjectContext

/**
 * Lists the project's reports when no name is given; otherwise returns the text of the
 * report matching the name (by relative path or file name), marked when it was clipped.
 */
fun cysaraReadReport(ctx: ProjectContext, name: String?): String {
    val reports = CysaraAgentTools.reports(ctx)
    if (name.isNullOrBlank()) {
        // Every report must have a relative path here, or the non-null assertion throws; an empty
        // list yields the "none" message.
        return reports.joinToString("\n") { CysaraAgentTools.relative(ctx, it)!! }.ifEmpty {
            CysaraBundle.message("mcp.report.none")
        }
    }
    val path = reports.firstOrNull {
        // Matches the trimmed name against the relative path or the bare file name; with duplicate
        // file names the first report in list order wins.
        CysaraAgentTools.relative(ctx, it) == name.trim() || it.name == name.trim()
    } ?: mcpFail(CysaraBundle.message("mcp.report.unknown", name))
    val (text, clipped) = CysaraAgentTools.clip(path.readText())
    return if (clipped) "${CysaraBundle.message("mcp.report.clipped")}\n$text" else text
}
