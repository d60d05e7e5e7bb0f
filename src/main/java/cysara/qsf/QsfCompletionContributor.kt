package cysara.qsf

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.PrioritizedLookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.icons.AllIcons
import com.intellij.openapi.util.TextRange
import com.intellij.ui.JBColor
import cysara.CysaraBundle
import cysara.core.BoardLayout
import cysara.core.Qsf
import cysara.tcl.QsfFileType

/**
 * Completes the `PIN_*` location of a `set_location_assignment` from the board's
 * pin layout, and the signal after `-to` from the top module's ports.
 *
 * Only active in files of the QSF file type, and never inside a comment.
 */
class QsfCompletionContributor : CompletionContributor() {

  override fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
    val file = parameters.originalFile
    if (file.fileType != QsfFileType) return
    val doc = parameters.editor.document
    // Matching uses only the caret's line, so a directive split across lines is never completed.
    val lineStart = doc.getLineStartOffset(doc.getLineNumber(parameters.offset))
    // Text of the line up to the caret; nothing is completed after a '#'.
    val before = doc.getText(TextRange(lineStart, parameters.offset))
    if ('#' in before) return
    // Files with no project context get no completion at all.
    val context = contextOf(file) ?: return
    // Existing assignments are read from the live document, so unsaved edits count as used.
    val assignments = Qsf.pins(doc.text)

    // The pin branch is tried first; a line like "set_location_assignment -to x PIN_" must not
    // fall through to signal completion.
    val pin = PIN_PREFIX.find(before)
    if (pin != null) {
      val layout = BoardLayout.bundled(context.board.id) ?: return
      val used = assignments.map { it.pin }.toSet()
      // The typed part after PIN_ is upper-cased and matched case-insensitively, so "pin_a1" still
      // finds A1.
      result.withPrefixMatcher(pin.groupValues[1].uppercase()).caseInsensitive()
          .also { sink ->
            for ((name, roles) in layout.pinRoles) {
              // Used pins are still offered, just greyed out and pushed down.
              sink.addElement(PrioritizedLookupElement.withPriority(
                  LookupElementBuilder.create(name)
                      .withIcon(AllIcons.Nodes.Plugin)
                      .withTypeText(roles.joinToString { it.role })
                      .withTailText(if (name in used) "  " + CysaraBundle.message("qsf.pin.used") else null, true)
                      .withItemTextForeground(if (name in used) JBColor.GRAY else JBColor.foreground()),
                  if (name in used) 0.0 else 1.0))
            }
          }
      // Stopping here keeps other contributors from adding words to a pin list.
      result.stopHere()
      return
    }

    val signal = SIGNAL_PREFIX.find(before) ?: return
    val ports = TopPorts.of(file.project, context) ?: return
    val used = assignments.map { it.signal }.toSet()
    // Signal names stay case-sensitive, unlike pin names.
    val sink = result.withPrefixMatcher(signal.groupValues[1])
    for (port in ports) {
      // Vector ports are offered one bit at a time, e.g. a 4-bit port gives four entries.
      for (bit in port.bits) {
        sink.addElement(PrioritizedLookupElement.withPriority(
            LookupElementBuilder.create(bit)
                .withIcon(AllIcons.Nodes.Parameter)
                .withTypeText(port.direction ?: "")
                .withTailText(if (bit in used) "  " + CysaraBundle.message("qsf.signal.assigned") else null, true),
            if (bit in used) 0.0 else 1.0))
      }
    }
    result.stopHere()
  }

  private companion object {
    // Anchored to the end of the text before the caret on the line:
    //   set_location_assignment [-to X] PIN_<here>
    val PIN_PREFIX = Regex("""set_location_assignment\s+(?:-to\s+\S+\s+)?PIN_([A-Za-z0-9]*)$""")

    // The signal token being typed after a `-to`, optionally opened by a quote.
    val SIGNAL_PREFIX = Regex("""-to\s+"?([\w\[\]]*)$""")
  }
}
