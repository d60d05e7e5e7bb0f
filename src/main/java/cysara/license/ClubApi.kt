package cysara.license

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import cysara.CysaraBundle
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * Thin client for Club's CYSARA client endpoints, with an optional bearer token and extra headers.
 */
class ClubApi(
  private val base: String,
  private val bearer: String? = null,
  /** Extra headers sent with every request. */
  private val headers: Map<String, String> = emptyMap(),
) {
  fun get(path: String): JsonObject = call(request(path).GET())

  fun post(path: String, body: JsonObject = JsonObject(emptyMap())): JsonObject =
    call(request(path).POST(HttpRequest.BodyPublishers.ofString(body.toString())).header("Content-Type", "application/json"))

  private fun request(path: String): HttpRequest.Builder {
    // The identification headers go on first, so the bearer and extra headers are added after
    // them.
    val b = with(ClientHeaders) {
      HttpRequest.newBuilder(URI("$base/api/client/cysara/$path"))
        .timeout(Duration.ofSeconds(20))
        .header("Accept", "application/json")
        .run(ClientHeaders::identify)
    }
    bearer?.let { b.header("Authorization", "Bearer $it") }
    // Extra headers are added after the defaults, so a repeated name ends up with both values on
    // the request.
    headers.forEach { (k, v) -> b.header(k, v) }
    return b
  }

  private fun call(builder: HttpRequest.Builder): JsonObject {
    val resp = try {
      http.send(builder.build(), HttpResponse.BodyHandlers.ofString())
    } catch (e: InterruptedException) {
      // Wrapped so callers handle a single IOException type; the interrupt flag is not restored
      // here.
      throw IOException(e)
    }
    // A body that is empty, is not JSON or is not an object becomes null here rather than failing.
    val json = runCatching { Json.parseToJsonElement(resp.body()).jsonObject }.getOrNull()
    // A success status whose body won't parse as an object is still an error for the caller.
    if (resp.statusCode() in 200..299) return json ?: throw IOException(CysaraBundle.message("club.error.response"))
    // A structured Club body may carry an `error` code and a human `message`; without a usable `message`
    // the text falls back to a bundle message chosen by the status code.
    throw ClubApiException(
      status = resp.statusCode(),
      error = json?.text("error"),
      message = json?.text("message")?.takeIf { it.isNotBlank() }
        ?: CysaraBundle.message(if (resp.statusCode() == 401) "club.error.signin" else "club.error.status", resp.statusCode()),
    )
  }

  companion object {
    /**
     * Shared by every instance and built on first use; connecting is capped at 10 seconds, while
     * each request also has its own 20-second limit.
     */
    private val http: HttpClient by lazy { HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build() }
  }
}
