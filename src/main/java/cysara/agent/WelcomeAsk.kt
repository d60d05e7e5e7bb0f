package cysara.agent

/** Sends a prompt from the welcome screen to the panel. */
internal class WelcomeAsk(panel: AgentPanel) : (String) -> Unit {
    private val panel = panel

    override fun invoke(prompt: String) {
        // Matches the (String) -> Unit shape the welcome screen expects.
        panel.ask(prompt)
    }
}
