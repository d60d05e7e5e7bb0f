package cysara.license

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * GTTTB Club client for the `cysara` product — the `/api/client/cysara`
 * surface: issue an entitlement, list the signed-in account's devices,
 * remove one. Requests identify as cysara via [ClientHeaders].
 *
 * All calls are synchronous and blocking.
 */
class LicenseClient(private val base: String, private val bearer: String) {

    /** Ask the Club for a fresh entitlement. Transport trouble and
     *  unexpected responses come back as a [LicenseFetch] the caller can
     *  show. */
    fun fetch(machineId: String, name: String, platform: String): LicenseFetch {
        val body = buildJsonObject {
            put("machine_id", machineId)
            put("name", name)
            put("platform", platform)
        }.toString()
        val response = try {
            send(request("license").POST(HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json"))
        } catch (e: IOException) {
            // Only transport failures are caught here; an interrupt arrives as an IOException
            // because send wraps it.
            return LicenseFetch.Failed(e.message ?: e.javaClass.simpleName)
        }
        val code = response.statusCode()
        return when {
            code in 200..299 -> {
                // A malformed or non-object body, or a token that is not a primitive, is treated
                // the same as a missing token rather than thrown.
                val token = runCatching {
                    json(response.body())["token"]?.jsonPrimitive?.content
                }.getOrNull()
                if (token != null) LicenseFetch.Issued(token)
                else LicenseFetch.Failed("no token")
            }

            // Not signed in, or the sign-in is no longer accepted.
            code == 401 || code == 403 -> LicenseFetch.SignedOut
            // An unreadable 409 body still reports too many devices, just with an empty list.
            code == 409 -> LicenseFetch.TooManyDevices(
                runCatching { devices(json(response.body())) }.getOrDefault(emptyList()),
            )
            else -> LicenseFetch.Failed("HTTP $code")
        }
    }

    /** The account's registered devices. @throws IOException on failure. */
    fun devices(): List<Device> {
        val response = send(request("devices").GET())
        check(response)
        return devices(json(response.body()))
    }

    /** Remove one device. @throws IOException on failure. */
    fun remove(id: String) {
        check(send(request("devices/$id").DELETE()))
    }

    /**
     * A missing devices array yields an empty list; missing id, name or platform become empty
     * strings, while last_seen_at stays null.
     */
    private fun devices(body: JsonObject): List<Device> =
        (body["devices"]?.jsonArray ?: emptyList()).map {
            val o = it.jsonObject
            Device(
                o.textField("id") ?: "",
                o.textField("name") ?: "",
                o.textField("platform") ?: "",
                o.textField("last_seen_at"),
            )
        }

    /**
     * Any non-2xx status, including 401, surfaces as an IOException carrying only the code.
     */
    private fun check(response: HttpResponse<String>) {
        if (response.statusCode() !in 200..299) throw IOException("HTTP ${response.statusCode()}")
    }

    /**
     * Every path sits under the cysara client surface and carries the bearer token; the 20-second
     * timeout covers the whole request, separate from the connect timeout.
     */
    private fun request(path: String): HttpRequest.Builder =
        ClientHeaders.identify(
            HttpRequest.newBuilder(URI("$base/api/client/cysara/$path"))
                .timeout(Duration.ofSeconds(20))
                .header("Authorization", "Bearer $bearer")
                .header("Accept", "application/json"),
        )

    private fun send(builder: HttpRequest.Builder): HttpResponse<String> =
        try {
            http.send(builder.build(), HttpResponse.BodyHandlers.ofString())
        } catch (e: InterruptedException) {
            // The interrupt becomes an IOException so callers handle one failure type.
            throw IOException(e)
        }

    private fun json(text: String): JsonObject =
        Json.parseToJsonElement(text).jsonObject

    /** The field's text, or null when it is missing, not a primitive, or a JSON null. */
    private fun JsonObject.textField(key: String): String? {
        val p = this[key] as? JsonPrimitive ?: return null
        // A JSON null parses as a non-string primitive whose content is "null", so only that case
        // maps to null; a quoted "null" string is kept as text.
        return if (p.isString || p.content != "null") p.content else null
    }

    companion object {
        /** One shared client, reused for every request. */
        private val http: HttpClient by lazy {
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
        }
    }
}
