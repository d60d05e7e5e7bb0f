package cysara.agent

import kotlinx.serialization.Serializable

/**
 * Serializable so agents, including downloaded ones, can be stored; new fields need defaults to
 * keep older data readable.
 */
@Serializable
data class AgentKind(
    val id: String,
    val title: String,
    val version: String,
    val distribution: AgentDistribution?,
    val description: String = "",
    val license: String = "",
    val licenseUrl: String = "",
    val website: String = "",
) {
    /** Typed accessor — null unless this agent runs from an npm package. */
    val npx: AgentDistribution.Npx? get() = distribution as? AgentDistribution.Npx
    /** True for the hardcoded built-ins. */
    val builtIn: Boolean get() = BUILT_IN.any { it.id == id }
    /**
     * Returns title, so lists and combo boxes show the display name rather than the data-class
     * dump.
     */
    override fun toString() = title

    /**
     * CLAUDE and CODEX pin the same version in both the version field and the npm spec, so both
     * must change together.
     */
    companion object {
        /** ACP wrapper for Anthropic's Claude. */
        val CLAUDE = AgentKind(
            "claude-acp", "Claude", "0.95.0",
            AgentDistribution.Npx("@agentclientprotocol/claude-agent-acp@0.95.0"),
            description = "ACP wrapper for Anthropic's Claude",
            license = "proprietary",
            licenseUrl = "https://github.com/agentclientprotocol/claude-agent-acp/blob/main/LICENSE",
            website = "https://github.com/agentclientprotocol/claude-agent-acp",
        )

        /** ACP adapter for OpenAI's coding agent. */
        val CODEX = AgentKind(
            "codex-acp", "Codex", "2.2.2",
            AgentDistribution.Npx("@agentclientprotocol/codex-acp@2.2.2"),
            description = "ACP adapter for OpenAI's coding assistant",
            license = "Apache-2.0",
            licenseUrl = "https://github.com/agentclientprotocol/codex-acp/blob/main/LICENSE",
            website = "https://github.com/agentclientprotocol/codex-acp",
        )

        /**
         * Google's Antigravity, distributed per-platform as a zip. The download is
         * chosen for the current platform; the distribution is null when no
         * platform matches.
         */
        val ANTIGRAVITY = antigravity(AgentRegistry.platforms())

        /** The built-in agents. */
        val BUILT_IN: List<AgentKind> get() = listOf(CLAUDE, CODEX, ANTIGRAVITY)

        /**
         * Takes the platform keys as a parameter so any platform list can be passed in, not only
         * the current machine's.
         */
        internal fun antigravity(platforms: List<String>): AgentKind {
            val base = "https://dl.google.com/agy-extensions/releases/"
            // platform key -> (zip path, sha256).
            val files = mapOf(
                "darwin-aarch64" to ("macos/agy-acp-server-1.4.3-darwin-arm64.zip" to "c57db0a9b8b712daa9c3c17cdb990a61842ea569f279e8bd79d7aa85a303b20b"),
                "darwin-x86_64" to ("macos/agy-acp-server-1.4.3-darwin-x86_64.zip" to "9392dbbdad7f0663dbfb5a0bf641297b0cf80d2ee9cd2d49a616bbbc7378731d"),
                "linux-x86_64" to ("linux/agy-acp-server-1.4.3-linux-x86_64.zip" to "0634ce5306ba92c932945455e7a83fda78e2d99c33fa8aa6ee0566206a382714"),
                "linux-aarch64" to ("linux/agy-acp-server-1.4.3-linux-arm64.zip" to "05c153443b0b1175151c760eeddea538950bc9843e317d54786a1f03670182bc"),
                "windows-x86_64" to ("windows/agy-acp-server-1.4.3-windows-x86_64.zip" to "54c2e16378d9a4952e1da70e355f3c33c4f284308d6de48ab3e6e34a127bd325"),
                "windows-aarch64" to ("windows/agy-acp-server-1.4.3-windows-arm64.zip" to "fcd46431ad33d3b510ce0b98fe7b43d095bd8b3f1c363ee2d57faa7ee981c7bb"),
            )
            // The first entry of platforms that has a download wins, so the caller's order sets
            // the preference; no match leaves the distribution null rather than failing.
            val platform = platforms.firstOrNull(files::containsKey)
            val distribution = platform?.let { key ->
                val (zip, sha) = files.getValue(key)
                // Each zip is pinned by its SHA-256 from the table, so changing a file path
                // without its digest breaks the check.
                AgentDistribution.Binary(
                    archive = base + zip, sha256 = sha,
                    cmd = if (key.startsWith("windows")) "./agy_acp_server.exe" else "./agy_acp_server.par",
                    // On Linux the --uid= spawn arg is dropped.
                    dropArgsPrefix = if (key.startsWith("linux")) listOf("--uid=") else emptyList(),
                )
            }
            // The id stays fixed even when distribution is null, so an agent on an unsupported
            // platform is still listed and still counts as built-in.
            return AgentKind(
                "antigravity-acp", "Antigravity", "1.4.3", distribution,
                description = "Google\u2019s AI coding agent",
                license = "proprietary",
                licenseUrl = "https://antigravity.google/terms",
                website = "https://antigravity.google/docs/ide/extensions",
            )
        }

        /** Maps the legacy built-in ids "CLAUDE"/"CODEX" to their current
         *  AgentKind.id; other ids are returned unchanged. */
        fun migrateId(id: String): String =
            if (id == "CLAUDE") CLAUDE.id else if (id == "CODEX") CODEX.id else id
    }
}
