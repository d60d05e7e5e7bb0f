// Stand-in for the TextMate plug-in bundled with the IntelliJ Platform: highlights a TextMate-backed file type
// with the grammar of a registered bundle that claims the type's extension. Only the plain parts of a grammar
// are read: the top-level `patterns` with `match` (or `begin`/`end`) and `name`.
package org.jetbrains.plugins.textmate

import com.intellij.lang.LanguageExtensions
import com.intellij.lexer.LexerBase
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase
import com.intellij.psi.tree.IElementType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.jetbrains.plugins.textmate.api.TextMateBundleProvider
import java.nio.file.Files
import java.nio.file.Path

object TextMateHighlighting {
    private val LOG = Logger.getInstance(TextMateHighlighting::class.java)

    class Grammar(val scopeName: String, val fileTypes: Set<String>, val rules: List<Pair<Regex, String>>)

    val grammars: List<Grammar> by lazy {
        LanguageExtensions.instances<Any>("org.jetbrains.plugins.textmate.bundleProvider")
            .filterIsInstance<TextMateBundleProvider>()
            .flatMap { provider -> runCatching { provider.getBundles() }.getOrElse { emptyList() } }
            .flatMap { bundle -> grammarFiles(bundle.path).mapNotNull(::read) }
    }

    private fun grammarFiles(folder: Path): List<Path> =
        if (!Files.isDirectory(folder)) emptyList()
        else Files.walk(folder).use { paths -> paths.filter { it.fileName.toString().endsWith(".tmLanguage.json") }.sorted().toList() }

    private fun read(file: Path): Grammar? = runCatching {
        val json = Json.parseToJsonElement(Files.readString(file)) as JsonObject
        val rules = (json["patterns"] as? JsonArray).orEmpty().mapNotNull { rule ->
            rule as JsonObject
            val name = rule["name"]?.jsonPrimitive?.content ?: return@mapNotNull null
            val match = rule["match"]?.jsonPrimitive?.content
            val begin = rule["begin"]?.jsonPrimitive?.content
            val end = rule["end"]?.jsonPrimitive?.content
            val regex = when {
                // Rules are compiled as Java regular expressions, whereas TextMate grammars use
                // Oniguruma syntax, which the real plug-in runs with its own engine. A pattern
                // that Java cannot compile throws inside runCatching, so the whole grammar file is
                // dropped with a warning.
                match != null -> Regex(match)
                // In TextMate a begin/end rule opens a region whose nested patterns and captures
                // still apply inside it. This stub joins the two into one non-greedy regex
                // instead, so the first end after a begin closes the span, and the whole span gets
                // the rule's single scope.
                begin != null && end != null -> Regex("(?:$begin)[\\s\\S]*?(?:$end)")
                else -> return@mapNotNull null
            }
            regex to name
        }
        Grammar(
            json["scopeName"]?.jsonPrimitive?.content ?: file.fileName.toString(),
            (json["fileTypes"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content.lowercase() }.toSet(),
            rules,
        )
    }.onFailure { LOG.warn("cannot read TextMate grammar $file: $it") }.getOrNull()

    @JvmStatic
    fun grammarFor(fileType: FileType): Grammar? =
        if (fileType !is TextMateBackedFileType) null
        else grammars.firstOrNull { fileType.defaultExtension.lowercase() in it.fileTypes }

    @JvmStatic
    fun highlighterFor(fileType: FileType): SyntaxHighlighter? = grammarFor(fileType)?.let(::Highlighter)

    class ScopeType(val scope: String) : IElementType(scope, null)

    private val TEXT = IElementType("TEXTMATE_TEXT", null)
    private val types = java.util.concurrent.ConcurrentHashMap<String, ScopeType>()

    private class Highlighter(private val grammar: Grammar) : SyntaxHighlighterBase() {
        override fun getHighlightingLexer() = GrammarLexer(grammar)

        override fun getTokenHighlights(tokenType: IElementType?): Array<TextAttributesKey> =
            pack((tokenType as? ScopeType)?.let { key(it.scope) })

        private fun key(scope: String): TextAttributesKey? = when {
            scope.startsWith("comment") -> DefaultLanguageHighlighterColors.LINE_COMMENT
            scope.startsWith("string") -> DefaultLanguageHighlighterColors.STRING
            scope.startsWith("constant.numeric") -> DefaultLanguageHighlighterColors.NUMBER
            scope.startsWith("constant") -> DefaultLanguageHighlighterColors.CONSTANT
            scope.startsWith("keyword.operator") -> DefaultLanguageHighlighterColors.OPERATION_SIGN
            scope.startsWith("keyword") || scope.startsWith("storage") -> DefaultLanguageHighlighterColors.KEYWORD
            scope.startsWith("entity.name.function") || scope.startsWith("support.function") -> DefaultLanguageHighlighterColors.FUNCTION_DECLARATION
            scope.startsWith("variable.parameter") -> DefaultLanguageHighlighterColors.PARAMETER
            scope.startsWith("variable") -> DefaultLanguageHighlighterColors.INSTANCE_FIELD
            scope.startsWith("punctuation") -> DefaultLanguageHighlighterColors.BRACES
            else -> null
        }
    }

    /** Tokens: at each place the rule matching first (earliest, then first listed) wins; text between is plain. */
    private class GrammarLexer(private val grammar: Grammar) : LexerBase() {
        private var buffer: CharSequence = ""
        private var end = 0
        private var start = 0
        private var tokenEnd = 0
        private var type: IElementType? = null

        override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
            this.buffer = buffer
            this.end = endOffset
            this.tokenEnd = startOffset
            advance()
        }

        override fun advance() {
            start = tokenEnd
            if (start >= end) {
                type = null
                return
            }
            val text = buffer.subSequence(0, end)
            var best: MatchResult? = null
            var bestScope = ""
            for ((regex, scope) in grammar.rules) {
                val m = regex.find(text, start) ?: continue
                if (m.value.isEmpty()) continue
                if (best == null || m.range.first < best.range.first) {
                    best = m
                    bestScope = scope
                }
            }
            when {
                best == null -> { type = TEXT; tokenEnd = end }
                best.range.first > start -> { type = TEXT; tokenEnd = best.range.first }
                else -> { type = types.getOrPut(bestScope) { ScopeType(bestScope) }; tokenEnd = best.range.last + 1 }
            }
        }

        override fun getState() = 0
        override fun getTokenType() = type
        override fun getTokenStart() = start
        override fun getTokenEnd() = tokenEnd
        override fun getBufferSequence() = buffer
        override fun getBufferEnd() = end
    }
}
