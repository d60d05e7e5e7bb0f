/*
 * A cancellable progress task that signs an agent in for the panel: "terminal" methods run their
 * login command and others pass the key to authenticate. It then notes success and opens a session
 * if the agent has none; failures go to panel.failed with the captured gen.
 */
package cysara.agent

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project

import cysara.CysaraBundle

/** Signs in with the chosen method, then opens the session if there is none yet. */
internal class SignInTask(
    private val method: AuthMethod,
    private val panel: AgentPanel,
    private val agent: AcpAgent,
    private val key: String,
    private val gen: Int,
    project: Project?,
    title: String,
) : Task.Backgroundable(project, title, true) {
    override fun run(indicator: ProgressIndicator) {
        try {
            if (method.type == "terminal")
                panel.runLogin(method, agent, indicator)
            else
                panel.waitCancellable(agent.authenticate(method, key), indicator)
            panel.ui {
                panel.transcript.note(CysaraBundle.message("agent.auth.done", panel.kind))
            }
            if (agent.sessionId == null) panel.openSession(agent, gen)
        } catch (e: Exception) {
            panel.failed(e, gen)
        } finally {
            // Reset on the EDT whether the sign-in succeeded or failed.
            panel.ui { panel.signingIn = false }
        }
    }
}
