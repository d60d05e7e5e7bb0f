package cysara.core

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path

import cysara.CysaraBundle

/** Secure download primitives. */
object Downloads {
  /** When set, plain HTTP to 127.0.0.1 is also accepted. */
  @Volatile internal var allowLoopbackHttp = false

  fun requireSecure(uri: URI) {
    if (
        uri.scheme == "https" ||
            (allowLoopbackHttp && uri.scheme == "http" && uri.host == "127.0.0.1")
    ) return
    throw InvalidDataException(CysaraBundle.message("core.packages.https.required"))
  }

  fun fetch(
      uri: URI,
      target: Path,
      cancellation: Cancellation,
      step: Long = 16L shl 20,
      progress: (Long) -> Unit = {},
  ) {
    requireSecure(uri)
    val client =
        HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
    val response =
        try {
          client.send(HttpRequest.newBuilder(uri).GET().build(), HttpResponse.BodyHandlers.ofInputStream())
        } catch (e: InterruptedException) {
          // An interrupted send is rethrown as an IOException, so callers deal with a single
          // failure type.
          throw IOException(e)
        }
    if (response.statusCode() !in 200..299) {
      // The unread body stream is closed before throwing, so the response is not left open.
      response.body().close()
      throw IOException(
          CysaraBundle.message("core.packages.download.failed", response.statusCode().toString())
      )
    }
    response.body().use { input ->
      Files.newOutputStream(target).use { out ->
        val buffer = ByteArray(128 * 1024)
        var read = 0L
        var reported = 0L
        while (true) {
          cancellation.check()
          val n = input.read(buffer)
          if (n < 0) break
          out.write(buffer, 0, n)
          read += n
          // Progress fires only after at least step more bytes have arrived since the last report.
          // With the default 16 MiB step, a 40 MiB file reports about 16 MiB and 32 MiB, but never
          // the final total.
          if (read - reported >= step) {
            reported = read
            progress(read)
          }
        }
      }
    }
  }
}
