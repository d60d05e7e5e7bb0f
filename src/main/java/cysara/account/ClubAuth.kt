package cysara.account

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * The pure mechanics of the Club sign-in handshake: URL building, state and
 * callback parsing, and HTML escaping. Nothing here needs an IDE, a network,
 * or a port.
 *
 * The handshake itself:
 *
 * 1. The browser is sent to
 *    `{base}/auth/cysara?redirect_uri=http://127.0.0.1:PORT/cysara/callback?state=...`.
 * 2. The server redirects back with `token`, `club_id`, `name`, `email` and
 *    the echoed `state`.
 * 3. [parseCallback] keeps the token only if the state matches.
 */
object ClubAuth {
    /** JVM property override for the server. `-Dnatcp.server.url=...` */
    const val BASE_URL_PROPERTY = "cysara.server.url"
    /** Environment variable override for the server. */
    const val BASE_URL_VARIABLE = "CYSARA_BASE_URL"
    /** The default Club server. */
    const val DEFAULT_BASE_URL = "https://club-server.example"

    /** Where the server redirects the browser back. */
    const val CALLBACK_PATH = "/cysara/callback"

    /**
     * The server to talk to: the first non-blank http(s) override, with
     * trailing slashes removed, or [DEFAULT_BASE_URL] if there is none.
     * An invalid override is skipped.
     */
    fun baseUrl(
        // The JVM property takes precedence over the environment variable.
        property: String? = System.getProperty(BASE_URL_PROPERTY),
        variable: String? = System.getenv(BASE_URL_VARIABLE),
    ): String {
        // Candidates are checked in order, so a valid property wins; a malformed URI throws inside
        // runCatching and counts as no override.
        val candidate = listOf(property, variable)
            .firstOrNull { !it.isNullOrBlank() && runCatching { URI(it).scheme in setOf("http", "https") }.getOrDefault(false) }
        return candidate?.trimEnd('/') ?: DEFAULT_BASE_URL
    }

    /** The loopback address the browser comes back to. */
    fun redirectUri(port: Int, state: String): String =
        "http://127.0.0.1:$port$CALLBACK_PATH?state=$state"

    /**
     * The sign-in page, carrying the encoded [redirectUri] along with the
     * `account_choice=1` and `html=1` flags.
     */
    fun authorizeUrl(base: String, redirectUri: String): String =
        "$base/auth/cysara?redirect_uri=${encode(redirectUri)}&account_choice=1&html=1"

    /** The one place that defines where a token gets verified. */
    fun statusUrl(base: String): String = "$base/api/client/status"

    /**
     * Reads the session out of the callback query, refusing it if the state
     * does not match the pending request or the token is blank. Returns null
     * on a miss rather than an empty session.
     */
    fun parseCallback(rawQuery: String?, state: String): Session? {
        val params = query(rawQuery)
        // The state must match exactly; a missing state yields null here and never equals the
        // pending one, so the callback is refused.
        if (params["state"] != state) return null
        val token = params["token"]?.takeIf { it.isNotBlank() } ?: return null
        return Session(
            token = token,
            profile = Profile(
                clubId = params["club_id"].orEmpty(),
                name = params["name"].orEmpty(),
                email = params["email"].orEmpty(),
            ),
        )
    }

    /** Splits a raw query string (without the leading `?`) into decoded pairs. */
    fun query(rawQuery: String?): Map<String, String> {
        val raw = rawQuery.orEmpty()
        // Empty pieces from "&&" or a trailing "&" are dropped; for a repeated key the last
        // occurrence wins in associate.
        return raw.split('&')
            .filter { it.isNotEmpty() }
            .associate { pair ->
                val separator = pair.indexOf('=')
                // A bare flag such as "html" maps to the empty string, so "a&b=1" gives {a="",
                // b="1"}.
                if (separator < 0) {
                    decode(pair) to ""
                } else {
                    decode(pair.substring(0, separator)) to decode(pair.substring(separator + 1))
                }
            }
    }

    /**
     * Fills a `{{name}}` template from [values], escaping HTML in each value
     * unless the name is listed in [raw] (blocks that are already HTML).
     * Keys missing from [values] resolve to the empty string, so a placeholder
     * can never leak into a rendered page.
     */
    fun page(template: String, values: Map<String, String>, raw: Set<String> = emptySet()): String =
        Regex("""\{\{(\w+)}}""").replace(template) { match ->
            val key = match.groupValues[1]
            // A missing key renders as empty, never as the literal placeholder.
            val value = values[key].orEmpty()
            // Only names listed in raw skip escaping, so every other value is escaped even if it
            // holds markup.
            if (key in raw) value else escapeHtml(value)
        }

    /** Escapes the five characters that can break out of HTML text or an attribute. */
    fun escapeHtml(s: String): String =
        s.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")

    /**
     * URLEncoder form-encodes, so a space becomes "+" and "/", ":", "?" are escaped; the nested
     * redirect URI then survives as one parameter value.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8)

    private fun decode(value: String): String = URLDecoder.decode(value, StandardCharsets.UTF_8)
}
