package cysara.license

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.extensions.PluginId
import java.net.http.HttpRequest

/**
 * Identifies this plugin to Club on every request:
 *  - `User-Agent`: `CYSARA-Coder/<version> (<OS>; <arch>)`.
 *  - `X-Cysara-Client`: `cysara-coder/<version>`, the same without the platform part.
 */
object ClientHeaders {
    /** The plugin's version, read from the installed plugin metadata; `dev` when it is unavailable or blank. */
    val version: String by lazy {
        // A missing plugin or a failing lookup both fall through to the fallback instead of
        // throwing.
        runCatching {
            PluginManagerCore.getPlugin(PluginId.getId("org.cysara.coder.verilog-plugin"))?.version
        }.getOrNull().takeIf { !it.isNullOrBlank() } ?: "dev"
    }

    /** `token/version (comment)` form, naming the OS and architecture. */
    val userAgent: String
        get() = "CYSARA-Coder/$version (${System.getProperty("os.name")}; ${System.getProperty("os.arch")})"

    /** All identification headers. */
    fun all(): Map<String, String> = mapOf(
        "User-Agent" to userAgent,
        "X-Cysara-Client" to "cysara-coder/$version",
    )

    /** Stamps the identification headers onto this builder. */
    fun identify(b: HttpRequest.Builder): HttpRequest.Builder {
        // Uses header, which adds rather than replaces, so a builder stamped twice carries
        // duplicate values.
        all().forEach { (k, v) -> b.header(k, v) }
        return b
    }
}
