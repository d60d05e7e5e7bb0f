// Stand-in for the IntelliJ Platform: one highlighted range of a file from code analysis (annotators,
// inspections, external annotators), with its message and fixes.
package com.intellij.codeInsight.daemon.impl

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.colors.TextAttributesKey

class HighlightInfo(
    val severity: HighlightSeverity,
    val startOffset: Int,
    val endOffset: Int,
    /** The problem's message; null for a range that is only coloured. */
    val description: String?,
    val toolTip: String?,
    /** The colour of a coloured range; null for a problem, which is shown by its severity. */
    val forcedTextAttributesKey: TextAttributesKey?,
    val highlightType: ProblemHighlightType?,
    val isFileLevel: Boolean,
    val fixes: List<IntentionAction>,
    /** Where it came from: an inspection's short name, or the annotator's class name. */
    val source: String,
) {
    override fun toString(): String = "$severity [$startOffset,$endOffset) $description ($source)"
}
