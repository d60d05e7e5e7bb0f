package cysara.qsf

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import cysara.CysaraBundle
import cysara.core.BoardLayout
import cysara.core.Qsf
import cysara.tcl.QsfFileType
import kotlin.ranges.IntRange

/**
 * Validates `.qsf` against the ports of the top module: a signal the top
 * module lacks and two signals on one pin are errors, a pin the board does
 * not know is a warning. Signals the QSF lacks altogether are shown once, at
 * the top of the file, with a fix that writes them in.
 */
class QsfAnnotator : ExternalAnnotator<QsfAnnotator.Input, QsfAnnotator.Result>() {

    data class Input(val file: PsiFile, val text: String)
    data class Problem(val range: TextRange, val severity: HighlightSeverity, val message: String)
    data class Result(val problems: List<Problem>, val missing: List<String>)

    override fun collectInformation(file: PsiFile): Input? =
        if (file.fileType == QsfFileType) Input(file, file.text) else null

    override fun doAnnotate(input: Input): Result? {
        // Context and ports are read under a read action because doAnnotate runs off the UI
        // thread. A file without a context yields no result at all.
        val (context, ports) = runReadActionBlocking {
            val context = contextOf(input.file) ?: return@runReadActionBlocking null
            context to TopPorts.of(input.file.project, context)
        } ?: return null
        // A null layout skips only the off-board pin check. The port and duplicate checks still
        // run.
        return check(input.text, ports, BoardLayout.bundled(context.board.id))
    }

    override fun apply(file: PsiFile, result: Result?, holder: AnnotationHolder) {
        result ?: return

        for (problem in result.problems) {
            // the model can change while this runs on a pooled thread
            if (problem.range.endOffset <= file.textLength) {
                holder.newAnnotation(problem.severity, problem.message)
                    .range(problem.range).create()
            }
        }
        // Missing signals get one file-level warning and a single fix covering all of them, not
        // one annotation each.
        if (result.missing.isNotEmpty()) {
            holder.newAnnotation(
                HighlightSeverity.WARNING,
                CysaraBundle.message("qsf.unassigned", result.missing.joinToString()),
            ).fileLevel().withFix(AddAssignmentsFix(result.missing)).create()
        }
    }

    companion object {

        /**
         * Checks the QSF text against the top ports and the board layout;
         * either may be null, which skips the checks that need it.
         */
        fun check(text: String, ports: List<TopPort>?, layout: BoardLayout?): Result {
            val statements = Qsf.statements(text)
            val problems = mutableListOf<Problem>()

            // a signal no top port accepts
            if (ports != null) statements.forEach { statement ->
                if (ports.none { it.accepts(statement.assignment.signal) }) {
                    problems += Problem(
                        statement.signalRange.checkRange(), HighlightSeverity.ERROR,
                        CysaraBundle.message("cst.unknown.port", statement.assignment.signal),
                    )
                }
            }

            // two different signals on one pin
            statements.groupBy { it.assignment.pin }
                .filterValues { group -> group.map { it.assignment.signal }.distinct().size > 1 }
                .values.forEach { group ->
                    group.drop(1).forEach { duplicate ->
                        problems += Problem(
                            duplicate.pinRange.checkRange(), HighlightSeverity.ERROR,
                            CysaraBundle.message(
                                "cst.duplicate.pin",
                                duplicate.assignment.pin, group.first().assignment.signal,
                            ),
                        )
                    }
                }

            // pins the board layout does not know
            if (layout != null) statements.forEach { statement ->
                if (statement.assignment.pin !in layout.pinRoles) {
                    problems += Problem(
                        statement.pinRange.checkRange(), HighlightSeverity.WARNING,
                        CysaraBundle.message("qsf.offboard", statement.assignment.pin),
                    )
                }
            }

            // unassigned port bits, unless the whole port is assigned
            val assigned = statements.map { it.assignment.signal }.toSet()
            // A port counts as fully assigned when its bare name or "name[*]" appears. Otherwise
            // each listed bit without an assignment is reported. With null ports nothing is
            // missing.
            val missing = (ports ?: emptyList()).flatMap { port ->
                if (port.name in assigned || "${port.name}[*]" in assigned) emptyList()
                else port.bits.filter { it !in assigned }
            }
            return Result(problems, missing)
        }

        /** IntelliJ ranges are end-exclusive; [IntRange] is inclusive. */
        private fun IntRange.checkRange() = TextRange(first, last + 1)

        fun appendAssignments(document: Document, signals: List<String>, pin: String = "") {
            val text = document.text
            // start on a new line when the text does not end with one
            val lead = if (text.isEmpty() || text.endsWith("\n")) "" else "\n"
            document.insertString(
                document.textLength,
                lead + signals.joinToString("") { "set_location_assignment PIN_$pin -to $it\n" },
            )
        }
    }
}
