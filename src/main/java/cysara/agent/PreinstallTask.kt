/*
 * A cancellable background task that installs, one at a time, each built-in agent with a
 * distribution that AgentInstaller does not report as installed, naming the agent in the progress
 * text and showing installer lines in the detail line.
 */
package cysara.agent

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task

import java.util.concurrent.CancellationException

import cysara.CysaraBundle
import cysara.core.Cancellation

/** Downloads missing built-in agents one after another; the indicator shows the progress. */
@Suppress("UnstableApiUsage")
internal class PreinstallTask(title: String) : Task.Backgroundable(null, title, true) {
    override fun run(indicator: ProgressIndicator) {
        val missing = AgentSettings.getInstance().agents.filter {
            it.builtIn && it.distribution != null && !AgentInstaller.installed(it)
        }
        // The installer gets a Cancellation that reports the indicator's cancel state.
        val cancellation = Cancellation { indicator.isCanceled }
        for (kind in missing) {
            if (indicator.isCanceled) return
            indicator.text = CysaraBundle.message("agent.preinstall.agent", kind)
            try {
                AgentInstaller.install(kind, { indicator.text2 = it }, cancellation)
            } catch (e: CancellationException) {
                // A cancelled install ends the whole task; other failures move on to the next
                // agent.
                return
            } catch (e: Exception) {
                // Not fatal: a failed background install is only logged.
                AgentPreinstall.log.warn("Could not install ${kind.id} ${kind.version} in the background", e)
            }
        }
    }
}
