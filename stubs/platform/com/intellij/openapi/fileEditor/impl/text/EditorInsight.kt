// Stand-in for the IntelliJ Platform: what the host's text editor shows over the text: the colours of the file
// type's syntax highlighter, the results of the code analysis (annotator colours, problems underlined with their
// message as tooltip, file-level problems in a bar above the text), the brace matching the one at the caret, and
// the folded regions. Colours follow each change at once; the analysis runs again, off the Swing thread, once
// typing pauses, and on DaemonCodeAnalyzer.restart.
package com.intellij.openapi.fileEditor.impl.text

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.highlighting.BraceMatchingUtil
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.lang.Language
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.lang.folding.LanguageFolding
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.highlighter.LexerHighlighting
import com.intellij.openapi.editor.markup.EffectType
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import java.awt.BorderLayout
import java.awt.Color
import java.awt.FlowLayout
import java.awt.Font
import java.util.concurrent.Executors
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.text.DefaultHighlighter
import javax.swing.text.Position
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants

/**
 * Keeps the analysis results (marks) and folds in step with the Swing text pane, and repaints the
 * pane from the current state each time, after start() has been called and until dispose().
 * documentChanged shifts the marks that lie after an edit, drops those and the folds that overlap
 * it, and restarts both timers. analyse() notes the modification stamp, runs on one background
 * thread, and hands its results back to the Swing thread only if the stamp is still the same
 * there. restyle() resets all character attributes and then lays on lexer colours, mark colours,
 * wave underlines, folds and the file-level bar. It ends with caretMoved, which expands any fold
 * holding the caret and redraws the brace highlights.
 */
internal class EditorInsight(
    private val host: PlainTextEditor,
    private val file: VirtualFile,
    private val pane: EditorTextPane,
    panel: JPanel,
) : Disposable {
    /** A result of the analysis, its range moved along with the edits made since. */
    class Mark(val start: Int, val end: Int, val info: HighlightInfo)

    /** A folded region: its text is hidden behind [placeholder]. */
    class Fold(val start: Position, val end: Position, val placeholder: String)

    private val document = host.document
    private val fileType = FileTypeManager.getInstance().getFileTypeByFileName(file.name)
    private val highlighter: SyntaxHighlighter? =
        runCatching { LexerHighlighting.highlighterFor(host.project, file) }.onFailure { LOG.warn("no highlighter for ${file.name}: $it") }.getOrNull()

    @Volatile
    private var disposed = false
    var marks: List<Mark> = emptyList()
        private set

    /** The document's modification stamp that [marks] were found at. */
    var analysedStamp = -1L
        private set
    val folds = ArrayList<Fold>()
    private val problemTags = ArrayList<Any>()
    private val braceTags = ArrayList<Any>()
    private val fileLevelBar = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS); isVisible = false }
    private val restyleTimer = Timer(120) { restyle() }.apply { isRepeats = false }
    private val analyseTimer = Timer(500) { analyse() }.apply { isRepeats = false }
    private val restart: (PsiFile?) -> Unit = { psi -> if (psi == null || psi.virtualFile == file) SwingUtilities.invokeLater { analyse() } }

    init {
        panel.add(fileLevelBar, BorderLayout.NORTH)
        pane.tooltipAt = ::tooltipAt
        pane.addCaretListener { SwingUtilities.invokeLater { caretMoved() } }
        // Colours changed in the settings show when the editor is back in use.
        pane.addFocusListener(object : java.awt.event.FocusAdapter() {
            override fun focusGained(e: java.awt.event.FocusEvent) = restyleTimer.restart()
        })
    }

    /** The language of the file: of its PSI, else of its file type. */
    val language: Language?
        get() = host.psiFile?.language ?: (fileType as? LanguageFileType)?.language

    fun start() {
        DaemonCodeAnalyzer.getInstance(host.project).restartListeners += restart
        val psi = host.psiFile
        if (psi != null) {
            val collapsed = runCatching { LanguageFolding.buildFoldingRegions(psi, document) }.getOrDefault(emptyList()).filter { it.collapsedByDefault }
            collapsed.forEach { fold(it.descriptor.range.startOffset, it.descriptor.range.endOffset, it.placeholder) }
        }
        restyle()
        analyse()
    }

    /** The document changed ([offset], [oldLength] chars replaced by [newLength]): results move, colours and analysis follow. */
    fun documentChanged(offset: Int, oldLength: Int, newLength: Int) {
        val delta = newLength - oldLength
        marks = marks.mapNotNull { m ->
            when {
                m.info.isFileLevel -> m
                m.end <= offset -> m
                m.start >= offset + oldLength -> Mark(m.start + delta, m.end + delta, m.info)
                else -> null
            }
        }
        folds.removeAll { it.start.offset < offset + oldLength && offset < it.end.offset }
        restyleTimer.restart()
        analyseTimer.restart()
    }

    // ---- analysis

    /** Runs the analysis of the file as it is now, off the Swing thread; its results are shown if the text did not change since. */
    fun analyse() {
        if (disposed) return
        val stamp = document.modificationStamp
        val fileEditors = FileEditorManager.getInstance(host.project).getAllEditors(file).toList().ifEmpty { listOf(host) }
        ANALYSIS.execute {
            if (disposed || document.modificationStamp != stamp) return@execute
            val infos = try {
                val psi = host.psiFile ?: return@execute
                DaemonCodeAnalyzerEx.analyze(psi, host.editor, fileEditors)
            } catch (e: Throwable) {
                LOG.warn("analysis of ${file.name} failed: $e")
                return@execute
            }
            SwingUtilities.invokeLater {
                if (disposed || document.modificationStamp != stamp) return@invokeLater
                marks = infos.map { Mark(it.startOffset, it.endOffset, it) }
                analysedStamp = stamp
                restyle()
            }
        }
    }

    /** Runs the analysis now, on this thread, and shows it (for the fixes and the tests). */
    fun analyseNow(): List<HighlightInfo> {
        val psi = host.psiFile ?: return emptyList()
        val stamp = document.modificationStamp
        val infos = DaemonCodeAnalyzerEx.analyze(psi, host.editor, listOf(host))
        marks = infos.map { Mark(it.startOffset, it.endOffset, it) }
        analysedStamp = stamp
        restyle()
        return infos
    }

    private fun isProblem(info: HighlightInfo) = info.description != null && info.severity >= HighlightSeverity.WEAK_WARNING

    /** The problems at [offset], worst first. */
    fun problemsAt(offset: Int): List<Mark> =
        marks.filter { !it.info.isFileLevel && isProblem(it.info) && offset >= it.start && offset <= maxOf(it.end, it.start + 1) }
            .sortedByDescending { it.info.severity }

    /** The fixes offered at [offset]: those of the problems there and of the file-level problems. */
    fun fixesAt(offset: Int): List<IntentionAction> =
        (problemsAt(offset) + marks.filter { it.info.isFileLevel }).flatMap { it.info.fixes }.distinct()

    private fun tooltipAt(offset: Int): String? {
        val problems = problemsAt(offset).filter { it.start < it.end || offset == it.start }
        if (problems.isEmpty()) return null
        return problems.joinToString("<br>", "<html>", "</html>") { m ->
            val tip = m.info.toolTip ?: m.info.description ?: ""
            // A tooltip in HTML already goes in as it is; plain text is escaped.
            if (tip.startsWith("<html>", ignoreCase = true)) tip.replace(Regex("(?i)</?(html|body)>"), "")
            else tip.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        }
    }

    // ---- colours

    private fun style(attributes: TextAttributes): SimpleAttributeSet = SimpleAttributeSet().apply {
        attributes.foregroundColor?.let { StyleConstants.setForeground(this, it) }
        attributes.backgroundColor?.let { StyleConstants.setBackground(this, it) }
        StyleConstants.setBold(this, attributes.fontType and Font.BOLD != 0)
        StyleConstants.setItalic(this, attributes.fontType and Font.ITALIC != 0)
        if (attributes.effectType == EffectType.LINE_UNDERSCORE) StyleConstants.setUnderline(this, true)
        if (attributes.effectType == EffectType.STRIKEOUT) StyleConstants.setStrikeThrough(this, true)
    }

    /** Colours the text from the lexer and the analysis results, marks the problems and folds the folded regions. */
    fun restyle() {
        if (disposed) return
        restyleTimer.stop()
        val doc = pane.styledDocument
        val text = document.text
        if (doc.length != text.length) return restyleTimer.restart()
        val scheme = EditorColorsManager.getInstance().globalScheme
        doc.setCharacterAttributes(0, doc.length, SimpleAttributeSet().apply { StyleConstants.setForeground(this, scheme.defaultForeground) }, true)
        pane.background = scheme.defaultBackground
        val lexer = highlighter
        if (lexer != null) {
            val tokens = runCatching { LexerHighlighting.tokens(lexer, text) }.getOrDefault(emptyList())
            for (token in tokens) {
                val attributes = token.attributes ?: continue
                if (token.end <= doc.length) doc.setCharacterAttributes(token.start, token.end - token.start, style(attributes), false)
            }
        }
        problemTags.forEach { pane.highlighter.removeHighlight(it) }
        problemTags.clear()
        for (mark in marks) {
            if (mark.info.isFileLevel || mark.end > doc.length) continue
            val key = mark.info.forcedTextAttributesKey
            val attributes = key?.let { scheme.getAttributes(it) }
            if (attributes != null) doc.setCharacterAttributes(mark.start, mark.end - mark.start, style(attributes), false)
            if (!isProblem(mark.info)) continue
            // Unused symbols are greyed with a fixed colour in this stub, whereas IntelliJ takes
            // their look from the colour scheme's attributes for unused elements.
            if (mark.info.highlightType == ProblemHighlightType.LIKE_UNUSED_SYMBOL) {
                doc.setCharacterAttributes(mark.start, mark.end - mark.start, SimpleAttributeSet().apply { StyleConstants.setForeground(this, Color.GRAY) }, false)
            }
            val end = if (mark.end > mark.start) mark.end else minOf(mark.start + 1, doc.length)
            runCatching { pane.highlighter.addHighlight(mark.start, end, WavePainter(severityColor(mark.info.severity))) }
                .getOrNull()?.let { problemTags += it }
        }
        for (fold in folds) applyFold(fold)
        showFileLevel()
        caretMoved()
    }

    /**
     * Underline colours here are fixed by severity alone, whereas IntelliJ takes a problem's look
     * from the colour scheme's attributes for it.
     */
    private fun severityColor(severity: HighlightSeverity): Color = when {
        severity >= HighlightSeverity.ERROR -> Color(0xE0, 0x20, 0x20)
        severity >= HighlightSeverity.WARNING -> Color(0xD0, 0x90, 0x00)
        else -> Color(0x90, 0x90, 0x90)
    }

    private fun showFileLevel() {
        fileLevelBar.removeAll()
        for (mark in marks.filter { it.info.isFileLevel && it.info.description != null }) {
            fileLevelBar.add(JPanel(FlowLayout(FlowLayout.LEFT, 8, 2)).apply {
                background = if (mark.info.severity >= HighlightSeverity.ERROR) Color(0xF5, 0xD7, 0xD7) else Color(0xF8, 0xEC, 0xC8)
                border = BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY)
                add(JLabel(mark.info.description))
                for (fix in mark.info.fixes) add(JButton(fix.text).apply { addActionListener { EditorActions.applyFix(host, fix) } })
            })
        }
        fileLevelBar.isVisible = fileLevelBar.componentCount > 0
        fileLevelBar.revalidate()
        fileLevelBar.repaint()
    }

    // ---- braces

    private fun caretMoved() {
        if (disposed) return
        val caret = pane.caretPosition
        folds.filter { caret > it.start.offset && caret < it.end.offset }.forEach { expand(it) }
        braceTags.forEach { pane.highlighter.removeHighlight(it) }
        braceTags.clear()
        val language = language ?: return
        val highlighter = highlighter ?: return
        if (pane.selectionStart != pane.selectionEnd) return
        val text = document.charsSequence
        val pairs = BraceMatchingUtil.matcher(language)?.pairs ?: return
        val tokens = LexerHighlighting.tokens(highlighter, text)
        val brace = tokens.firstOrNull { t -> (t.start == caret || t.end == caret) && pairs.any { it.leftBraceType == t.type || it.rightBraceType == t.type } } ?: return
        val at = if (brace.start == caret) brace.start else brace.end
        val match = BraceMatchingUtil.findMatch(language, highlighter, text, at)
        // Matched and unmatched braces get fixed colours in this stub, whereas IntelliJ takes them
        // from the colour scheme's brace attributes.
        val painter = DefaultHighlighter.DefaultHighlightPainter(if (match != null) Color(0x99, 0xCC, 0xFF) else Color(0xFF, 0xBB, 0xBB))
        val ranges = listOfNotNull(brace.start until brace.end, match)
        for (range in ranges) {
            if (range.last < pane.document.length) runCatching { pane.highlighter.addHighlight(range.first, range.last + 1, painter) }.getOrNull()?.let { braceTags += it }
        }
    }

    // ---- folding

    /** The folding regions of the file now. */
    fun regions(): List<LanguageFolding.Region> {
        val psi = host.psiFile ?: return emptyList()
        return LanguageFolding.buildFoldingRegions(psi, document)
    }

    fun fold(start: Int, end: Int, placeholder: String) {
        if (end <= start || end > pane.document.length || folds.any { it.start.offset == start && it.end.offset == end }) return
        folds += Fold(pane.document.createPosition(start), pane.document.createPosition(end), placeholder)
        restyle()
    }

    fun expand(fold: Fold) {
        if (folds.remove(fold)) restyle()
    }

    private fun applyFold(fold: Fold) {
        val doc = pane.styledDocument
        val start = fold.start.offset
        val end = fold.end.offset
        if (end <= start || end > doc.length) return
        doc.setCharacterAttributes(start, end - start, SimpleAttributeSet().apply { addAttribute(FoldAttributes.FOLDED, true) }, false)
        doc.setCharacterAttributes(start, 1, SimpleAttributeSet().apply { addAttribute(FoldAttributes.PLACEHOLDER, fold.placeholder) }, false)
    }

    override fun dispose() {
        disposed = true
        restyleTimer.stop()
        analyseTimer.stop()
        DaemonCodeAnalyzer.getInstance(host.project).restartListeners -= restart
    }

    companion object {
        private val LOG = Logger.getInstance(EditorInsight::class.java)

        /** The analysis runs, one at a time, on this thread. */
        private val ANALYSIS = Executors.newSingleThreadExecutor { Thread(it, "host-analysis").apply { isDaemon = true } }
    }
}
