package cysara.agent

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

import java.net.URI

import cysara.CysaraBundle
import cysara.lang.VerilogFileType

import org.intellij.markdown.IElementType
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.ast.getTextInNode
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.html.GeneratingProvider
import org.intellij.markdown.html.HtmlGenerator
import org.intellij.markdown.parser.LinkMap
import org.intellij.markdown.parser.MarkdownParser

/**
 * Markdown helpers for the agent UI.
 *
 * [html] renders markdown through the GitHub-flavoured Markdown parser, and fenced code is pulled
 * out by [segments] so that it can be shown separately from the prose.
 */
object AgentMarkdown {

    /** An opening code fence: up to three spaces, three or more backticks or tildes, then the language. */
    private val fence = Regex("""^ {0,3}(`{3,}|~{3,})\s*([^`\s]*).*$""")

    /**
     * GitHub-flavoured markdown in which HTML is not interpreted: HTML blocks and tags are escaped
     * and printed as the text they are.
     */
    private val flavour = object : GFMFlavourDescriptor(true, false, true) {
        // Adding these entries after the defaults makes them replace the stock providers for raw
        // HTML, so tags are shown as text rather than emitted.
        override fun createHtmlGeneratingProviders(linkMap: LinkMap, baseURI: URI?):
            Map<IElementType, GeneratingProvider> {
            return super.createHtmlGeneratingProviders(linkMap, baseURI) + mapOf(
                MarkdownElementTypes.HTML_BLOCK to AsText(block = true),
                MarkdownTokenTypes.HTML_TAG to AsText(block = false),
            )
        }
    }

    /** Splits markdown into prose (rendered as HTML) and fenced code (to be shown in editors). */
    fun segments(text: String): List<MdSegment> {
        val out = mutableListOf<MdSegment>()
        val prose = StringBuilder()
        var code = StringBuilder()
        var marker = ""; var language = ""
        // Blank prose between fences is dropped, and the surrounding newlines are trimmed but
        // inner indentation is kept.
        fun endProse() { if (prose.isNotBlank()) out.add(MdSegment.Prose(prose.toString().trim('\n'))); prose.clear() }

        // A trailing newline yields a final empty line, which only adds a blank line that endProse
        // trims.
        for (line in text.split('\n')) {
            val open = fence.matchEntire(line)
            // Fence lines are only recognised as openers outside a block; inside one, a line like
            // "```py" is kept as code.
            if (marker.isEmpty() && open != null) {
                endProse()
                marker = open.groupValues[1]; language = open.groupValues[2]; code = StringBuilder()
                continue
            }
            if (marker.isNotEmpty()) {
                val trimmed = line.trim()
                // A closing fence must use the opening character and be at least as long; the trim
                // leaves only spaces or that character, so "```" closes a "```" block but not a
                // "````" one.
                if (trimmed.startsWith(marker) && trimmed.trim(marker[0]).isEmpty()) {
                    out.add(MdSegment.Code(language, code.toString().removeSuffix("\n"), closed = true))
                    marker = ""; language = ""
                    continue
                }
            }
            if (marker.isNotEmpty()) code.appendLine(line) else prose.appendLine(line)
        }
        // An unclosed fence at the end still yields its code, marked not done, so a partly
        // received reply can be shown as it streams.
        if (marker.isNotEmpty()) out.add(MdSegment.Code(language, code.toString().removeSuffix("\n"), closed = false))
        endProse()
        return out
    }

    private fun escape(s: CharSequence): String =
        s.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * Prints the node's source text, escaped, instead of parsing it as HTML. Block HTML is wrapped
     * in a paragraph with <br> line breaks.
     */
    private class AsText(private val block: Boolean) : GeneratingProvider {
        override fun processNode(visitor: HtmlGenerator.HtmlGeneratingVisitor, text: String, node: ASTNode) {
            // Escaping the ampersand first keeps the later entities from being escaped twice.
            val shown = escape(node.getTextInNode(text))
            visitor.consumeHtml(if (block) "<p>" + shown.replace("\n", "<br>") + "</p>" else shown)
        }
    }

    /** Renders markdown to an HTML body fragment (without <body>). */
    fun html(markdown: String): String {
        val tree = MarkdownParser(flavour).buildMarkdownTreeFromString(markdown)
        return HtmlGenerator(markdown, tree, flavour).generateHtml()
            .removePrefix("<body>").removeSuffix("</body>")
    }

    /** Inserts [code] at the editor's caret (or replacing its selection) in a single undo step. */
    fun insert(project: Project, editor: Editor, code: String): Boolean {
        val document = editor.document
        // A read-only or version-controlled file may refuse writing; the insert is then skipped
        // and false is returned.
        if (!FileDocumentManager.getInstance().requestWriting(document, project)) return false
        // Documents hold only "\n" line breaks, so Windows line endings are normalised before
        // insertion.
        val text = code.replace("\r\n", "\n")
        WriteCommandAction.runWriteCommandAction(project, CysaraBundle.message("agent.code.insert.command"), null, Runnable {
            val selection = editor.selectionModel
            val start = if (selection.hasSelection()) selection.selectionStart else editor.caretModel.offset
            val end = if (selection.hasSelection()) selection.selectionEnd else start
            document.replaceString(start, end, text)
            selection.removeSelection()
            // The caret ends after the inserted text; start is the lower offset, so with a
            // selection the text replaces exactly that range.
            editor.caretModel.moveToOffset(start + text.length)
        })
        return true
    }

    /** Best-effort file type for a fenced code block's language. */
    fun fileType(language: String): FileType {
        return when (language.lowercase()) {
            "v", "sv", "vh", "svh", "verilog", "systemverilog" -> VerilogFileType
            "python", "py" -> FileTypeManager.getInstance().getFileTypeByExtension("py")
            "js", "javascript" -> FileTypeManager.getInstance().getFileTypeByExtension("js")
            "sh", "bash", "zsh", "shell" -> FileTypeManager.getInstance().getFileTypeByExtension("sh")
            "output", "", "txt", "text", "plain", "log", "console" -> PlainTextFileType.INSTANCE
            else -> FileTypeManager.getInstance().getFileTypeByExtension(language.lowercase())
        }
    }
}
