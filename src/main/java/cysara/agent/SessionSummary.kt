package cysara.agent

/** One entry of the agent's session list. `title`/`updatedAt` may be empty. */
data class SessionSummary(
    val sessionId: String,
    val cwd: String,
    val title: String,
    val updatedAt: String,
)
