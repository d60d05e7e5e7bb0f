/*
 * Lints Verilog in the editor in three stages. collectInformation builds an Input from the project
 * context, the file path, unsaved source text and a tool locator, or returns null to skip linting.
 * doAnnotate runs Verilator with that Input and keeps only diagnostics for the current file. apply
 * turns those diagnostics into editor annotations, using rangeOf to place them.
 */
package cysara.run

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiFile

import java.nio.file.Path
import java.time.Duration

import cysara.agent.AskAgentFix
import cysara.core.DefaultProcessRunner
import cysara.core.Diagnostic
import cysara.core.ProjectContext
import cysara.core.ToolLocator
import cysara.core.VerilatorService
import cysara.lang.VerilogFile
import cysara.project.CysaraProjectService
import cysara.settings.CysaraToolSettings

/**
 * IDE 内的 Verilator lint。
 * 仅在 CysaraToolSettings.lintOnTheFly 开启、文件属于项目源文件且能找到 verilator 时运行；
 * 未保存文档的内容作为覆盖交给 verilator，只标注当前文件的诊断。
 */
class VerilatorLintAnnotator : ExternalAnnotator<VerilatorLintAnnotator.Input, List<Diagnostic>>() {

    /**
     * Carries data from collectInformation to doAnnotate; overrides maps each source path that has
     * unsaved edits to its current document text.
     */
    class Input(val context: ProjectContext, val file: Path, val overrides: Map<Path, String>, val tools: ToolLocator)

    override fun collectInformation(file: PsiFile, editor: Editor, hasErrors: Boolean): Input? = collectInformation(file)

    override fun collectInformation(file: PsiFile): Input? {
        if (file !is VerilogFile || !CysaraToolSettings.getInstance().state.lintOnTheFly) return null
        val vf = file.virtualFile ?: return null
        val context = CysaraProjectService.getInstance(file.project).contextFor(vf) ?: return null
        val path = vf.toNioPath()
        /**
         * Source entries are resolved through context.resolve so they can be compared with the
         * file's NIO path; a file in neither list is not linted.
         */
        val sources = (context.definition.sources + context.definition.testbenchSources).map { context.resolve(it) }
        if (path !in sources) return null
        val tools = CysaraToolSettings.getInstance().locator()
        if (tools.find("verilator") == null) return null
        val documents = FileDocumentManager.getInstance()
        /**
         * Only documents that are already loaded and unsaved become overrides, and this covers
         * every project source, not just the current file, so Verilator sees all pending edits.
         */
        val overrides = sources.mapNotNull { src ->
            val doc = documents.getCachedDocument(LocalFileSystem.getInstance().findFileByNioFile(src) ?: return@mapNotNull null)
                ?: return@mapNotNull null
            if (documents.isDocumentUnsaved(doc)) src to doc.text else null
        }.toMap()
        return Input(context, path, overrides, tools)
    }

    override fun doAnnotate(input: Input): List<Diagnostic> {
        val result = mutableListOf<Diagnostic>()
        val indicator = ProgressManager.getInstance().progressIndicator
        // 当前文件属于 testbench 时，以 testbenchTop 为顶层，把设计源与 testbench 一并交给 verilator；只收当前文件的诊断。
        val simulationMode = input.file in input.context.definition.testbenchSources.map { input.context.resolve(it) }
        // In testbench mode, a copy of the definition gets testbenchTop as its top, with design
        // and testbench sources merged; otherwise the project context is used unchanged.
        val context = if (simulationMode) {
            ProjectContext(input.context.filePath, input.context.definition.copy(
                top = input.context.definition.testbenchTop,
                sources = input.context.definition.sources + input.context.definition.testbenchSources),
                input.context.board)
        } else {
            input.context
        }
        try {
            // Each raw output line is parsed, and lines that do not parse are dropped; adds to
            // result are made under a lock on result. A null progress indicator never reports
            // cancellation, and the run is bounded to 20 seconds.
            VerilatorService(DefaultProcessRunner(), input.tools).run(
                context, false, { raw ->
                    val d = Diagnostic.parse(raw, context.root) ?: return@run
                    if (d.file == input.file) synchronized(result) { result.add(d) }
                }, { indicator?.isCanceled == true }, input.overrides, timeout = Duration.ofSeconds(20)
            )
        } catch (_: Exception) {
            // 工具缺失或崩溃时静默返回已收集的诊断
        }
        return result
    }

    override fun apply(file: PsiFile, diagnostics: List<Diagnostic>?, holder: AnnotationHolder) {
        val document = file.project.let { com.intellij.psi.PsiDocumentManager.getInstance(it).getDocument(file) } ?: return
        for (d in diagnostics.orEmpty()) {
            val hint = d.hint
            // Diagnostics whose line falls outside the document get no annotation.
            val range = rangeOf(document, d) ?: continue
            val message = if (hint != null) "$hint（Verilator: ${d.message}）" else "Verilator: ${d.message}"
            val builder = holder.newAnnotation(
                if (d.severity == "Error") HighlightSeverity.ERROR else HighlightSeverity.WARNING, message)
                .range(range)
            // Falls back to the diagnostic file's parent directory when the project has no base
            // path; with neither, no fix is attached.
            val basePath = file.project.basePath?.let { java.nio.file.Path.of(it) } ?: d.file?.parent
            if (basePath != null) builder.withFix(AskAgentFix(d, basePath))
            if (hint != null)
                // Hint and message are XML-escaped because the tooltip is HTML.
                builder.tooltip("<html>${StringUtil.escapeXmlEntities(hint)}<br>" +
                    "<span style='color:gray'>Verilator: ${StringUtil.escapeXmlEntities(d.message)}</span></html>")
            builder.create()
        }
    }

    /**
     * Returning null means no batch inspection is paired with this annotator.
     */
    override fun getPairedBatchInspectionShortName(): String? = null

    companion object {
        /** 把诊断的行列映射为文档范围：从列位置起覆盖一个标识符，否则取单个字符，行为空时不标注。 */
        fun rangeOf(document: Document, d: Diagnostic): TextRange? {
            if (d.line < 1 || d.line > document.lineCount) return null
            val lineStart = document.getLineStartOffset(d.line - 1)
            val lineEnd = document.getLineEndOffset(d.line - 1)
            val text = document.charsSequence
            // Example: line text "assign x_1 = y;" starting at offset 100 with column 8 gives
            // start 107 at 'x'. The scan stops at the space, so the range is 107..110, covering
            // "x_1". Columns below 1 clamp to the line start, and columns past the end clamp to
            // lineEnd.
            val start = (lineStart + (d.column - 1).coerceAtLeast(0)).coerceAtMost(lineEnd)
            var end = start
            while (end < lineEnd && (text[end].isLetterOrDigit() || text[end] == '_' || text[end] == '$')) end++
            if (end == start) end = if (start < lineEnd) start + 1 else lineEnd
            // When start sits at the line end, the whole line is marked instead; an empty line
            // yields null.
            return if (end > start) TextRange(start, end) else TextRange(lineStart, lineEnd).takeIf { !it.isEmpty }
        }
    }
}
