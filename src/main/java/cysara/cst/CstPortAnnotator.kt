/*
 * Warns about two problems in constraint files: port statements that name ports the top module
 * lacks, and IO_LOC pins that are assigned more than once. collectInformation captures the file
 * text, and doAnnotate parses that text. doAnnotate reads the top module's ports inside a read
 * action. apply turns each collected range into a warning.
 */
package cysara.cst

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import cysara.CysaraBundle
import cysara.lang.VerilogModuleIndex
import cysara.project.CysaraProjectService

class CstPortAnnotator : ExternalAnnotator<CstPortAnnotator.Input, CstPortAnnotator.Result>() {
    data class Input(val file: PsiFile, val text: String)
    data class Result(val problems: List<Pair<TextRange, String>>)

    override fun collectInformation(file: PsiFile): Input = Input(file, file.text)

    override fun doAnnotate(input: Input): Result? {
        val project = input.file.project
        val statements = CstStatements.parse(input.text)
        val problems = ArrayList<Pair<TextRange, String>>()
        /**
         * The ports come from the first indexed module with the configured top name. If there is
         * no virtual file, context or module, the result is null and the unknown-port check is
         * skipped.
         */
        val ports = runReadActionBlocking {
            val virtualFile = input.file.virtualFile ?: return@runReadActionBlocking null
            val ctx = CysaraProjectService.getInstance(project).contextFor(virtualFile) ?: return@runReadActionBlocking null
            VerilogModuleIndex.findModules(project, ctx.definition.top).firstOrNull()?.portNames?.toSet()
        }
        if (ports != null) {
            // A bus bit such as "led[3]" is checked as "led", since only the text before the first
            // bracket must match a port.
            statements.forEach { s ->
                if (s.keyword in CstTokens.portStatements && s.name.substringBefore('[') !in ports) {
                    problems += s.nameRange to CysaraBundle.message("cst.unknown.port", s.name)
                }
            }
        }
        /**
         * Each IO_LOC after the first on the same pin gets a warning that names the first
         * statement's port. For example, three statements on pin 10 give two warnings.
         */
        statements.filter { it.keyword == "IO_LOC" && it.location != null }
            .groupBy { it.location }
            .values
            .filter { it.size > 1 }
            .forEach { group ->
                group.drop(1).forEach { problems += it.locationRange!! to CysaraBundle.message("cst.duplicate.pin", it.location!!, group.first().name) }
            }
        return Result(problems)
    }

    override fun apply(file: PsiFile, result: Result?, holder: AnnotationHolder) {
        // A range past the file's current end is skipped rather than passed to the holder.
        result?.problems?.forEach { (range, message) ->
            if (range.endOffset <= file.textLength) {
                holder.newAnnotation(HighlightSeverity.WARNING, message).range(range).create()
            }
        }
    }
}
