/*
 * Hooks the Verilog formatter into the IDE's document formatting for VerilogFile only, with
 * fragment formatting enabled so selected ranges can be passed in. formatDocument reads the
 * options from the context's code style settings and converts the IDE ranges to FormatRange. It
 * then computes edits over a snapshot of the document and writes them back.
 */
package cysara.lang.format

import com.intellij.formatting.FormattingContext
import com.intellij.formatting.service.AbstractDocumentFormattingService
import com.intellij.formatting.service.FormattingService
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import cysara.lang.VerilogFile

class VerilogFormattingService : AbstractDocumentFormattingService() {
    override fun getFeatures(): Set<FormattingService.Feature> =
        setOf(FormattingService.Feature.FORMAT_FRAGMENTS)

    override fun canFormat(file: PsiFile): Boolean = file is VerilogFile

    override fun formatDocument(
        document: Document,
        formattingRanges: List<TextRange>,
        formattingContext: FormattingContext,
        canChangeWhiteSpaceOnly: Boolean,
        quickFormat: Boolean,
    ) {
        val codeStyleSettings = formattingContext.codeStyleSettings
        val options = VerilogCodeStyle.options(codeStyleSettings)
        val ranges = formattingRanges.map { FormatRange(it.startOffset, it.endOffset) }
        // The immutable snapshot keeps the text fixed while edits are computed, before any
        // replacement changes the document.
        val edits = VerilogFormatter.edits(document.immutableCharSequence, options, ranges)
        // Replacing from the end backwards means earlier edits' offsets are not shifted by later
        // ones.
        for (edit in edits.asReversed()) {
            document.replaceString(edit.start, edit.end, edit.text)
        }
    }
}
