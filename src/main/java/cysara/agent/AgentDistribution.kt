package cysara.agent

import kotlinx.serialization.Serializable

/**
 * Where an agent comes from: an npm package, a downloaded per-platform archive, or a Python package
 * run through uvx. Serializable as part of [AgentKind].
 */
@Serializable
sealed class AgentDistribution {
    /** An npm package spec such as `@scope/name@1.2.3`, launched with [args] and [env]. */
    @Serializable
    data class Npx(
        val spec: String,
        val args: List<String> = emptyList(),
        val env: Map<String, String> = emptyMap(),
    ) : AgentDistribution() {
        /** The package name: the spec without its trailing `@version` (a scope's leading `@` stays). */
        val packageName: String
            get() = spec.lastIndexOf('@').let { at -> if (at > 0) spec.substring(0, at) else spec }
    }

    /** An archive (zip or tarball) checked by [sha256]; [cmd] is the launched file inside it. */
    @Serializable
    data class Binary(
        val archive: String,
        val sha256: String,
        val cmd: String,
        val args: List<String> = emptyList(),
        val env: Map<String, String> = emptyMap(),
        /** Spawn arguments starting with one of these are left out. */
        val dropArgsPrefix: List<String> = emptyList(),
    ) : AgentDistribution()

    /** A Python package run by uvx; listed, but not installable here. */
    @Serializable
    data class Uvx(
        val `package`: String,
        val args: List<String> = emptyList(),
    ) : AgentDistribution()
}
