// Stand-in for the IntelliJ Platform: one annotation an annotator, external annotator or inspection made.
package com.intellij.lang.annotation

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.openapi.editor.colors.TextAttributesKey

class Annotation(
    val startOffset: Int,
    val endOffset: Int,
    val severity: HighlightSeverity,
    /** Null for a silent annotation (colour only). */
    val message: String?,
    val tooltip: String?,
    val textAttributes: TextAttributesKey?,
    val highlightType: ProblemHighlightType?,
    val isFileLevel: Boolean,
    val fixes: List<IntentionAction>,
) {
    override fun toString(): String = "$severity[$startOffset,$endOffset) $message"
}
