/*
 * Offers basic completion in Verilog files and picks one set of candidates from the token under
 * the caret. Comments and strings get nothing. Tokens that are system identifiers or start with a
 * dollar sign get the task list. Directive tokens get the directive list, matched against a prefix
 * that keeps the backtick. Anywhere else gets keywords and then module names for the project. Each
 * branch returns after adding its items, so the sets are never mixed.
 */
package cysara.lang

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.icons.AllIcons
import com.intellij.patterns.PlatformPatterns
import com.intellij.util.ProcessingContext

class VerilogCompletionContributor : CompletionContributor() {
    init {
        extend(CompletionType.BASIC, PlatformPatterns.psiElement().withLanguage(VerilogLanguage),
            object : CompletionProvider<CompletionParameters>() {
                override fun addCompletions(parameters: CompletionParameters, context: ProcessingContext, result: CompletionResultSet) {
                    val type = parameters.position.node.elementType
                    // Returning without adding anything leaves the popup empty inside comments and
                    // string literals.
                    if (VerilogTokens.COMMENTS.contains(type) || type == VerilogTokens.STRING) return
                    // The text check also catches a token of another type whose text begins with
                    // $. The whole task list is added, and the result set's own prefix matcher
                    // filters it.
                    if (type == VerilogTokens.SYSTEM_IDENTIFIER || parameters.position.text.startsWith("\$")) {
                        for (name in systemTasks) {
                            result.addElement(LookupElementBuilder.create(name)
                                .withIcon(AllIcons.Nodes.Function))
                        }
                        return
                    }
                    if (type == VerilogTokens.DIRECTIVE) {
                        // The prefix runs from the token start to the caret. For a token `ifd
                        // starting at 100 with the caret at 104, this gives substring(0, 4) =
                        // `ifd, backtick included, which matches only `ifdef. This depends on the
                        // caret lying within the token.
                        val prefix = parameters.position.text.substring(0, parameters.offset - parameters.position.textRange.startOffset)
                        val directiveResult = result.withPrefixMatcher(prefix)
                        for (name in directives) {
                            directiveResult.addElement(LookupElementBuilder.create(name)
                                .withIcon(AllIcons.Nodes.Annotationtype))
                        }
                        return
                    }
                    // Keywords are shown in bold. After them comes each name from
                    // VerilogModuleIndex.allNames for this project, with the module icon and a
                    // module type label.
                    for (name in VerilogTokens.keywordNames) {
                        result.addElement(LookupElementBuilder.create(name).bold())
                    }
                    val project = parameters.position.project
                    for (name in VerilogModuleIndex.allNames(project)) {
                        result.addElement(LookupElementBuilder.create(name)
                            .withIcon(CysaraIcons.Module)
                            .withTypeText("module"))
                    }
                }
            })
    }

    /**
     * Each candidate name includes its leading $ or backtick, so the inserted text carries that
     * sign and prefix matching compares against it.
     */
    private companion object {
        val systemTasks = listOf(
            "\$display", "\$write", "\$strobe", "\$monitor",
            "\$finish", "\$stop", "\$fatal", "\$error", "\$warning", "\$info",
            "\$time", "\$realtime", "\$random", "\$urandom", "\$urandom_range",
            "\$readmemh", "\$readmemb", "\$dumpfile", "\$dumpvars", "\$dumpon", "\$dumpoff",
            "\$signed", "\$unsigned", "\$clog2", "\$bits", "\$size", "\$high", "\$low",
            "\$countones", "\$onehot", "\$onehot0", "\$isunknown",
            "\$past", "\$rose", "\$fell", "\$stable",
            "\$fopen", "\$fclose", "\$fdisplay", "\$fwrite",
            "\$sformatf", "\$cast",
        )

        val directives = listOf(
            "`timescale", "`define", "`undef", "`ifdef", "`ifndef", "`else", "`elsif", "`endif",
            "`include", "`default_nettype", "`resetall", "`celldefine", "`endcelldefine",
        )
    }
}
