package cysara.run

import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.filters.OpenFileHyperlinkInfo
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path
import kotlin.math.max
import cysara.core.Diagnostic

/**
 * Turns Verilator `file:line:col` locations in a job's output into links to
 * the file, and the ask-AI footer line into a link that asks about the run.
 */
class CysaraConsoleFilter(private val project: Project, private val root: Path) : Filter {
    override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
        // The footer link: open AI Chat with this run packed into the prompt
        val text = line.trimEnd('\n', '\r')
        if (text == ASK_AI) {
            // entireLength is the console offset just past this line, so subtracting the raw line
            // length gives the line's start offset.
            val start = entireLength - line.length
            return Filter.Result(
                start,
                start + text.length,
                HyperlinkInfo { p -> askAboutLastRun(p, root) },
            )
        }

        val diagnostic = Diagnostic.parse(text, root) ?: return null
        val file = diagnostic.file ?: return null
        // Locations naming a missing file or a directory are left unlinked.
        if (!Files.isRegularFile(file)) return null
        val vFile = LocalFileSystem.getInstance().findFileByNioFile(file) ?: return null

        // Link the file part of the Verilator location
        // (OpenFileHyperlinkInfo takes 0-based line and column)
        val match = Diagnostic.verilator.find(text) ?: return null
        // No link is made if the Verilator pattern matched without capturing a file.
        val fileGroup = match.groups.get("file") ?: return null
        val lineStart = entireLength - line.length
        // The link covers the path plus its `:line` or `:line:col` suffix
        val locSuffix = Regex("^:\\d+(:\\d+)?").find(text.substring(fileGroup.range.last + 1))
        val linkEnd = if (locSuffix != null) fileGroup.range.last + 1 + locSuffix.value.length else fileGroup.range.last + 1
        return Filter.Result(
            lineStart + fileGroup.range.first,
            lineStart + linkEnd,
            OpenFileHyperlinkInfo(
                project,
                vFile,
                max(0, diagnostic.line - 1),
                max(0, diagnostic.column - 1),
            ),
        )
    }
}
