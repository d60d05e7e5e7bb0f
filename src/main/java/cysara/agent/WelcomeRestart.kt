package cysara.agent

/** Restarts the panel from the welcome screen. */
internal class WelcomeRestart(panel: AgentPanel) : () -> Unit {
    private val panel = panel

    override fun invoke() {
        // Matches the () -> Unit shape the welcome screen expects.
        panel.restart()
    }
}
