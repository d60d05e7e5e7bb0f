// Stand-in for the IntelliJ Platform: runs the code analysis of a file (annotators, local inspections and
// external annotators registered for its language in plugin.xml) and keeps the last results per document.
package com.intellij.codeInsight.daemon.impl

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.lang.Language
import com.intellij.lang.LanguageExtensions
import com.intellij.lang.annotation.AnnotationHolderImpl
import com.intellij.lang.annotation.Annotator
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.Processor

object DaemonCodeAnalyzerEx {
    private val LOG = Logger.getInstance(DaemonCodeAnalyzerEx::class.java)
    private val results = java.util.WeakHashMap<Document, List<HighlightInfo>>()

    /** Gives the last analysis results of [document] in [startOffset, endOffset] at or above [minSeverity]. */
    @JvmStatic
    fun processHighlights(
        document: Document, project: Project, minSeverity: HighlightSeverity?, startOffset: Int, endOffset: Int,
        processor: Processor<in HighlightInfo>,
    ): Boolean {
        val infos = synchronized(results) { results[document].orEmpty() }
        for (info in infos) {
            if (minSeverity != null && info.severity < minSeverity) continue
            if (info.endOffset < startOffset || info.startOffset > endOffset) continue
            if (!processor.process(info)) return false
        }
        return true
    }

    /** The last results of [document]. */
    @JvmStatic
    fun highlights(document: Document): List<HighlightInfo> = synchronized(results) { results[document].orEmpty() }

    /**
     * Analyses [file] now and keeps the results for its document. [fileEditors] are the editors the run is for;
     * DAEMON_EVENT_TOPIC's listeners hear of the run when it is done.
     */
    @JvmStatic
    @JvmOverloads
    fun analyze(file: PsiFile, editor: Editor? = null, fileEditors: Collection<FileEditor> = emptyList()): List<HighlightInfo> {
        val project = file.project
        val publisher = runCatching { project.messageBus.syncPublisher(DaemonCodeAnalyzer.DAEMON_EVENT_TOPIC) }.getOrNull()
        publisher?.daemonStarting(fileEditors)
        val infos = ArrayList<HighlightInfo>()
        infos += annotate(file)
        infos += inspect(file, isOnTheFly = true)
        infos += externalAnnotate(file, editor)
        PsiDocumentManager.getInstance(project).getDocument(file)?.let { document ->
            synchronized(results) { results[document] = infos.toList() }
        }
        publisher?.daemonFinished(fileEditors)
        return infos
    }

    private fun walk(root: PsiElement, action: (PsiElement) -> Unit) {
        action(root)
        var child = root.firstChild
        while (child != null) {
            walk(child, action)
            child = child.nextSibling
        }
    }

    /** The annotators (plugin.xml: annotator) of the file's language, run on every element. */
    @JvmStatic
    fun annotate(file: PsiFile): List<HighlightInfo> {
        val holder = AnnotationHolderImpl(file)
        // Takes the annotators of the file's language for every element; the platform picks them
        // by each element's own language.
        for (registered in LanguageExtensions.forLanguage("com.intellij.annotator", file.language)) {
            val annotator = registered.instance as? Annotator ?: continue
            try {
                walk(file) { element ->
                    holder.currentElement = element
                    annotator.annotate(element, holder)
                }
            } catch (e: Exception) {
                LOG.warn("annotator ${annotator.javaClass.name} failed: $e")
            }
        }
        return holder.annotations.map { it.toInfo(it.textAttributes?.externalName ?: "annotator") }
    }

    /** The external annotators (plugin.xml: externalAnnotator) of the file's language, run one after the other. */
    @JvmStatic
    fun externalAnnotate(file: PsiFile, editor: Editor?): List<HighlightInfo> {
        val infos = ArrayList<HighlightInfo>()
        for (registered in LanguageExtensions.forLanguage("com.intellij.externalAnnotator", file.language)) {
            @Suppress("UNCHECKED_CAST")
            val annotator = registered.instance as? ExternalAnnotator<Any?, Any?> ?: continue
            try {
                // hasErrors is always false here, where the platform passes whether the file
                // already has errors.
                val info = if (editor != null) annotator.collectInformation(file, editor, false) else annotator.collectInformation(file)
                if (info == null) continue
                val result = annotator.doAnnotate(info)
                val holder = AnnotationHolderImpl(file)
                annotator.apply(file, result, holder)
                infos += holder.annotations.map { it.toInfo(annotator.javaClass.simpleName) }
            } catch (e: Exception) {
                LOG.warn("external annotator ${annotator.javaClass.name} failed: $e")
            }
        }
        return infos
    }

    /** A local inspection with its plugin.xml settings. */
    class Inspection(val tool: LocalInspectionTool, val shortName: String, val level: HighlightSeverity, val enabled: Boolean)

    @JvmStatic
    fun inspections(language: Language): List<Inspection> =
        LanguageExtensions.forLanguage("com.intellij.localInspection", language).mapNotNull { registered ->
            val tool = registered.instance as? LocalInspectionTool ?: return@mapNotNull null
            /**
             * A missing enabledByDefault counts as on here; the platform defaults that attribute
             * to off.
             */
            Inspection(
                tool,
                registered.attr("shortName") ?: tool.shortName,
                when (registered.attr("level")?.uppercase()) {
                    "ERROR" -> HighlightSeverity.ERROR
                    "WEAK WARNING", "WEAK_WARNING" -> HighlightSeverity.WEAK_WARNING
                    "INFO", "INFORMATION" -> HighlightSeverity.INFORMATION
                    else -> HighlightSeverity.WARNING
                },
                registered.attr("enabledByDefault") != "false",
            )
        }

    /** The local inspections (plugin.xml: localInspection) of the file's language that are on, each on every element. */
    @JvmStatic
    fun inspect(file: PsiFile, isOnTheFly: Boolean): List<HighlightInfo> =
        inspections(file.language).filter { it.enabled }.flatMap { inspect(file, it, isOnTheFly) }

    @JvmStatic
    fun inspect(file: PsiFile, inspection: Inspection, isOnTheFly: Boolean): List<HighlightInfo> {
        val holder = ProblemsHolder(file, isOnTheFly)
        try {
            val visitor = inspection.tool.buildVisitor(holder, isOnTheFly)
            walk(file) { it.accept(visitor) }
        } catch (e: Exception) {
            LOG.warn("inspection ${inspection.shortName} failed: $e")
        }
        return holder.results.map { descriptor ->
            val range = descriptor.psiElement.textRange
            val severity = when (descriptor.highlightType) {
                // LIKE_UNKNOWN_SYMBOL is always an error here; the platform keeps the inspection's
                // level for it.
                ProblemHighlightType.ERROR, ProblemHighlightType.GENERIC_ERROR, ProblemHighlightType.LIKE_UNKNOWN_SYMBOL -> HighlightSeverity.ERROR
                ProblemHighlightType.WARNING -> HighlightSeverity.WARNING
                ProblemHighlightType.WEAK_WARNING -> HighlightSeverity.WEAK_WARNING
                ProblemHighlightType.INFORMATION -> HighlightSeverity.INFORMATION
                else -> inspection.level
            }
            // The template is kept as written; the platform fills in #ref and #loc for the shown
            // message.
            HighlightInfo(
                severity, range.startOffset, range.endOffset, descriptor.descriptionTemplate, descriptor.descriptionTemplate,
                null, descriptor.highlightType, false, descriptor.fixes.orEmpty().map { QuickFixWrapper(descriptor, it) },
                inspection.shortName,
            )
        }
    }

    private fun com.intellij.lang.annotation.Annotation.toInfo(source: String) = HighlightInfo(
        severity, startOffset, endOffset, message, tooltip, textAttributes, highlightType, isFileLevel, fixes, source,
    )
}
