/*
 * Turns the agent registry JSON into the AgentKind entries usable on this host, keeping a disk
 * copy to fall back on. fetch calls the injectable getter, checks the body by parsing it, writes
 * it to the cache, and reads the cache if anything fails. parse walks the agents array and hands
 * each object to agent, which picks a distribution using the platform keys from platforms().
 * encode and decode round-trip AgentKind lists through a separate Json instance that ignores
 * unknown keys.
 */
package cysara.agent

import java.nio.file.Files
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import cysara.core.Host
import cysara.core.ManagedPaths
import cysara.core.NodeRuntime
import cysara.core.ToolSettings
import java.nio.file.Path

/** Fetches the live ACP agent registry and parses it into [AgentKind]s. */
object AgentRegistry {
    const val URL = "https://cdn.agentclientprotocol.com/registry/v1/latest/registry.json"

    /**
     * Used only by encode and decode; parse reads with the default Json element parser.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun cache(settings: ToolSettings): Path =
        ManagedPaths.root(settings).resolve("acp").resolve("registry.json")

    /** Platform keys in preference order, e.g. `darwin-aarch64`. */
    fun platforms(): List<String> {
        // Any host that is neither Mac nor Windows is treated as linux.
        val os = when { Host.isMac -> "darwin"; Host.isWindows -> "windows"; else -> "linux" }
        val arch = if (Host.isArm64) "aarch64" else "x86_64"
        // `os-arch` first, then `windows-x86_64` as a fallback on Windows ARM64.
        return listOf("$os-$arch") +
            (if (os == "windows" && arch == "aarch64") listOf("windows-x86_64") else emptyList())
    }

    /** Fetches and parses the registry, caching the raw JSON on success. On a network
     *  failure, falls back to the cached copy. [get] is injectable. */
    fun fetch(settings: ToolSettings, get: (String) -> String = NodeRuntime::httpGet): List<AgentKind> {
        val cache = cache(settings)
        val text = try {
            get(URL).also { body ->
                parse(body) // only cache a payload that actually parses
                // A failed cache write is swallowed, so the fetch still succeeds with the fresh
                // body.
                runCatching { Files.createDirectories(cache.parent); cache.writeText(body) }
            }
        } catch (e: Exception) {
            // Reached when the download or the check parse above throws, so a malformed payload
            // also falls back to the cache; with no cache file the original error propagates.
            if (Files.isRegularFile(cache)) cache.readText() else throw e
        }
        return parse(text)
    }

    /** Parses a registry JSON document into the agents usable on this host. */
    fun parse(text: String, platforms: List<String> = platforms()): List<AgentKind> {
        val root = Json.parseToJsonElement(text).jsonObject
        val agents = root["agents"] as? JsonArray
            ?: throw IllegalArgumentException("registry.json: no agents")
        // Non-object entries are skipped, and any agent whose build throws is dropped rather than
        // failing the whole list.
        return agents.filterIsInstance<JsonObject>()
            .mapNotNull { runCatching { agent(it, platforms) }.getOrNull() }
    }

    fun agent(o: JsonObject, platforms: List<String> = platforms()): AgentKind {
        val id = o.string("id")
        // For example "my-agent_1.0" passes, while "a/b" or an empty id throws and the entry is
        // dropped.
        require(id.isNotEmpty() && id.all { it.isLetterOrDigit() || it in "-_." }) { "bad id" }
        val dist = o.obj("distribution") ?: JsonObject(emptyMap())
        // npx wins over binary, which wins over uvx; a binary with no entry for this platform
        // falls back to uvx, or to null.
        val distribution = when {
            dist.obj("npx") != null -> dist.obj("npx")!!.let {
                AgentDistribution.Npx(it.string("package"), it.args(), it.env())
            }
            dist.obj("binary") != null -> {
                // The first platform key present wins; on Windows ARM64 that is windows-aarch64,
                // then windows-x86_64.
                val target = dist.obj("binary")!!.let { binary ->
                    platforms.firstNotNullOfOrNull { binary.obj(it) }
                }
                if (target != null) AgentDistribution.Binary(
                    archive = target.string("archive"), sha256 = target.string("sha256"),
                    cmd = target.string("cmd"), args = target.args(), env = target.env(),
                ) else dist.obj("uvx")?.let { AgentDistribution.Uvx(it.string("package"), it.args()) }
            }
            dist.obj("uvx") != null -> AgentDistribution.Uvx(dist.obj("uvx")!!.string("package"), dist.obj("uvx")!!.args())
            else -> null
        }
        // An empty name falls back to the id, and an empty website falls back to repository.
        return AgentKind(
            id = id,
            title = o.string("name").ifEmpty { id },
            version = o.string("version"),
            distribution = distribution,
            description = o.string("description"),
            license = o.string("license"),
            licenseUrl = o.string("license_url"),
            website = o.string("website").ifEmpty { o.string("repository") },
        )
    }

    fun encode(kinds: List<AgentKind>): String = json.encodeToString(kinds)
    /**
     * Any decode failure yields an empty list instead of throwing.
     */
    fun decode(text: String): List<AgentKind> =
        runCatching { json.decodeFromString<List<AgentKind>>(text) }.getOrDefault(emptyList())

    /**
     * Null and non-primitive elements are dropped, so a missing args array gives an empty list.
     */
    private fun JsonObject.args(): List<String> =
        (this["args"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()

    /**
     * Null or non-primitive values become empty strings, keeping every key.
     */
    private fun JsonObject.env(): Map<String, String> =
        obj("env")?.mapValues { (it.value as? JsonPrimitive)?.contentOrNull ?: "" }
            ?: emptyMap()
}
