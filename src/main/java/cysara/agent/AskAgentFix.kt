package cysara.agent

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import cysara.CysaraBundle
import cysara.core.Diagnostic
import java.nio.file.Files
import java.nio.file.Path
import kotlin.text.Charsets

/**
 * Quick-fix offered on a diagnostic: asks the agent with a prompt built from the diagnostic.
 */
class AskAgentFix(private val diagnostic: Diagnostic, private val root: Path) : IntentionAction, PriorityAction {

    override fun getText() = CysaraBundle.message("agent.ask.fix")

    override fun getFamilyName() = text

    override fun getPriority() = PriorityAction.Priority.LOW

    /**
     * Always offered; the prompt depends only on the diagnostic and the readable files.
     */
    override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?) = true

    /**
     * Building the prompt reads files and opens the agent, neither of which should run under a
     * write lock.
     */
    override fun startInWriteAction() = false

    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
        // The document may hold unsaved edits; read the flagged file from it when it is open.
        val editorLines = editor?.document?.text?.lines()
        // Other files come from disk as UTF-8; an unreadable one yields null rather than failing
        // the fix.
        val prompt = AgentAsk.message(listOf(diagnostic), root) { path ->
            if (path == diagnostic.file && editorLines != null) editorLines
            else runCatching { Files.readAllLines(path, Charsets.UTF_8) }.getOrNull()
        }
        AgentAsk.ask(project, prompt)
    }
}
