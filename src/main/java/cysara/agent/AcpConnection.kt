/*
 * Runs a JSON-RPC 2.0 peer over a line-delimited reader and writer. Each outbound call gets a
 * numeric id, and its future stays in a pending map until the reader thread sees the matching
 * response. One daemon reader thread parses each line and then does one of three things: completes
 * a pending future from a response, passes a notification to the callback, or starts a new daemon
 * thread that runs the registered handler for an inbound call and writes back a result or error.
 * Handlers are looked up only when a call arrives, so calls received before on registers a method
 * get METHOD_NOT_FOUND. When input ends or fails, pending futures fail, inbound cancellations
 * fire, and closed is invoked.
 */
package cysara.agent

import java.io.BufferedReader
import java.io.IOException
import java.io.Writer
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * ACP JSON-RPC over a reader/writer pair, one message per line in both
 * directions.
 */
internal class AcpConnection(
    private val input: BufferedReader,
    private val output: Writer,
    private val notifications: (String, JsonObject) -> Unit,
    private val closed: (String?) -> Unit = {},
) {
    // Starts at zero, and incrementAndGet runs before use, so the first request id is 1.
    private val ids = AtomicLong()
    private val pending = ConcurrentHashMap<Long, CompletableFuture<JsonElement>>()
    private val handlers = ConcurrentHashMap<String, AcpRequestHandler>()
    // Cancellation tokens for inbound calls still being answered, keyed by the id's JSON text, so
    // a numeric 5 and a string "5" are different keys.
    private val incoming = ConcurrentHashMap<String, AcpCancellation>()
    private val reader = Thread(::readLoop, "ACP reader").apply { isDaemon = true }

    fun on(method: String, handler: AcpRequestHandler): AcpConnection {
        handlers[method] = handler
        return this
    }

    fun start(): AcpConnection {
        reader.start()
        return this
    }

    fun request(method: String, params: JsonObject): CompletableFuture<JsonElement> {
        val id = ids.incrementAndGet()
        val future = CompletableFuture<JsonElement>()
        pending[id] = future

        // Cancelling the returned future removes it from pending and asks the peer to stop. The
        // remove check skips this when a response or shutdown has already claimed the id, and a
        // failure to send the notice is ignored.
        future.whenComplete { _, error ->
            if (error is CancellationException && pending.remove(id) != null) {
                runCatching {
                    notify(
                        "\$/cancel_request",
                        buildJsonObject { put("requestId", id) },
                    )
                }
            }
        }

        // If the write fails, the future fails at once instead of waiting for a response that can
        // never arrive.
        try {
            send(
                buildJsonObject {
                    put("jsonrpc", "2.0")
                    put("id", id)
                    put("method", method)
                    put("params", params)
                },
            )
        } catch (e: IOException) {
            pending.remove(id)
            future.completeExceptionally(e)
        }
        return future
    }

    fun notify(method: String, params: JsonObject) {
        send(
            buildJsonObject {
                put("jsonrpc", "2.0")
                put("method", method)
                put("params", params)
            },
        )
    }

    private fun send(message: JsonObject) {
        // Locking on the writer keeps lines from request callers and answer threads from
        // interleaving.
        synchronized(output) {
            output.write(message.toString())
            output.write("\n")
            output.flush()
        }
    }

    private fun readLoop() {
        var error: String? = null
        try {
            while (true) {
                // End of stream ends the loop normally, so closed receives null and pending calls
                // fail with "agent exited".
                val line = input.readLine() ?: break
                if (line.isBlank()) continue
                // Lines that are not a JSON object are skipped without any reply.
                val message = runCatching { Json.parseToJsonElement(line).jsonObject }
                    .getOrNull() ?: continue
                dispatch(message)
            }
        } catch (e: IOException) {
            error = e.message
        }

        val gone = AcpException(error ?: "agent exited")
        pending.values.forEach { it.completeExceptionally(gone) }
        pending.clear()
        incoming.values.forEach { it.cancel() }
        closed(error)
    }

    private fun dispatch(message: JsonObject) {
        val method = (message["method"] as? JsonPrimitive)?.contentOrNull
        val id = message["id"]?.takeUnless { it is JsonNull }

        // A message with no method is a response. Responses whose id is not numeric, or is not
        // pending, are dropped.
        if (method == null) {
            val key = (id as? JsonPrimitive)?.longOrNull ?: return
            val future = pending.remove(key) ?: return
            (message["error"] as? JsonObject)?.let { error ->
                future.completeExceptionally(
                    AcpException(
                        message = error.string("message").ifEmpty { error.toString() },
                        code = (error["code"] as? JsonPrimitive)?.intOrNull
                            ?: AcpException.INTERNAL_ERROR,
                        data = error["data"],
                    ),
                )
                return
            }
            // A response with neither result nor error completes with JsonNull.
            future.complete(message["result"] ?: JsonNull)
            return
        }

        val params = message["params"] as? JsonObject ?: JsonObject(emptyMap())
        // No id means a notification. A cancel request finds its token by the requestId's JSON
        // text, the same form used as the key in incoming. Exceptions from the notification
        // callback are swallowed so the reader keeps running.
        if (id == null) {
            if (method == "\$/cancel_request") {
                params["requestId"]?.let { incoming[it.toString()]?.cancel() }
            } else {
                runCatching { notifications(method, params) }
            }
            return
        }

        // The token is registered before the thread starts, so a cancel that arrives right after
        // can find it. A separate thread per call keeps a slow handler from stalling the reader.
        val cancellation = AcpCancellation().also { incoming[id.toString()] = it }
        Thread(
            { answer(id, method, params, cancellation) },
            "ACP $method",
        ).apply { isDaemon = true }.start()
    }

    private fun answer(
        id: JsonElement,
        method: String,
        params: JsonObject,
        cancellation: AcpCancellation,
    ) {
        val body = try {
            val handler = handlers[method]
                ?: throw AcpException("Method not found: $method", AcpException.METHOD_NOT_FOUND)
            val result = handler.handle(params, cancellation)
            cancellation.check()
            mapOf("result" to result)
        } catch (e: AcpException) {
            // The exception's own code is sent as is; its data is not included.
            mapOf("error" to error(e.code, e.message.orEmpty()))
        } catch (e: Exception) {
            // Any other exception is reported as REQUEST_CANCELLED if the call was cancelled,
            // otherwise as INTERNAL_ERROR.
            val code = if (cancellation.isCancelled) {
                AcpException.REQUEST_CANCELLED
            } else {
                AcpException.INTERNAL_ERROR
            }
            mapOf("error" to error(code, e.message ?: e.toString()))
        } finally {
            // The token is removed on every outcome before replying, so a late cancel finds
            // nothing.
            incoming.remove(id.toString())
        }

        // A failed write is dropped, and the answer thread simply ends.
        runCatching {
            send(JsonObject(mapOf("jsonrpc" to JsonPrimitive("2.0"), "id" to id) + body))
        }
    }

    private fun error(code: Int, text: String) = buildJsonObject {
        put("code", code)
        put("message", text)
    }
}
