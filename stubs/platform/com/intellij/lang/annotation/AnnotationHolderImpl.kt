// Stand-in for the IntelliJ Platform: collects the annotations of one file.
package com.intellij.lang.annotation

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.lang.ASTNode
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

class AnnotationHolderImpl(private val file: PsiFile) : AnnotationHolder {
    val annotations = ArrayList<Annotation>()

    /** The element the current annotator is looking at: the default range of its annotations. */
    var currentElement: PsiElement? = null

    override fun newAnnotation(severity: HighlightSeverity, message: String): AnnotationBuilder = Builder(severity, message)

    override fun newSilentAnnotation(severity: HighlightSeverity): AnnotationBuilder = Builder(severity, null)

    private inner class Builder(private val severity: HighlightSeverity, private val message: String?) : AnnotationBuilder {
        private var range: TextRange? = null
        private var attributes: TextAttributesKey? = null
        private var type: ProblemHighlightType? = null
        private var tooltip: String? = null
        private var fileLevel = false
        private val fixes = ArrayList<IntentionAction>()

        override fun range(range: TextRange) = apply { this.range = range }
        override fun range(element: PsiElement) = apply { range = element.textRange }
        override fun range(node: ASTNode) = apply { range = node.textRange }
        override fun textAttributes(key: TextAttributesKey) = apply { attributes = key }
        override fun highlightType(type: ProblemHighlightType) = apply { this.type = type }
        override fun tooltip(tooltip: String) = apply { this.tooltip = tooltip }
        override fun fileLevel() = apply { fileLevel = true }
        // Ignored here: in the IntelliJ Platform, afterEndOfLine makes the annotation show after
        // the end of its line. This stub keeps no such flag, so the annotation is recorded like
        // any other.
        override fun afterEndOfLine() = this
        override fun withFix(fix: IntentionAction) = apply { fixes += fix }
        override fun needsUpdateOnTyping() = this

        override fun create() {
            val r = range ?: if (fileLevel) TextRange(0, file.textLength) else currentElement?.textRange ?: TextRange(0, 0)
            annotations += Annotation(r.startOffset, r.endOffset, severity, message, tooltip ?: message, attributes, type, fileLevel, fixes.toList())
        }
    }
}
