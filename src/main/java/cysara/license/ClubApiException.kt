package cysara.license

import java.io.IOException

/**
 * A non-2xx Club response.
 *
 * - [status] is the HTTP status code.
 * - [error] is the `error` code from Club's response body; null when the body has none or isn't JSON.
 * - [message] is Club's own `message` when present, otherwise a generic fallback that names the status.
 */
class ClubApiException(
  val status: Int,
  val error: String?,
  message: String,
) : IOException(message)
