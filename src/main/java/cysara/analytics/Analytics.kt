package cysara.analytics

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.ui.Messages
import com.intellij.util.concurrency.AppExecutorUtil
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import cysara.CysaraBundle
import cysara.board.VirtualBoard
import cysara.core.ProjectContext
import cysara.license.ClientHeaders
import cysara.run.CysaraJob

/**
 * Usage analytics in PostHog's event form (`event`, `timestamp`, `properties` with a
 * `distinct_id`), sent in batches to `{server}/batch/`.
 *
 * The server is set with `-Dcysara.analytics.url` or the `CYSARA_ANALYTICS_URL` variable; with
 * neither, nothing is asked, recorded or sent. Nothing is recorded either until the user has
 * agreed ([requireConsent]). Captures are buffered in an [EventQueue] and flushed in the
 * background; what is still unsent at exit is saved and sent on the next start ([loadSaved]).
 */
object Analytics {
    /** JVM property naming the analytics server. */
    const val URL_PROPERTY = "cysara.analytics.url"
    /** Environment variable naming the analytics server. */
    const val URL_VARIABLE = "CYSARA_ANALYTICS_URL"

    /** "true" or "false" once the user has answered; unset until then. */
    private const val CONSENT_KEY = "cysara.analytics.consent"
    /** A random id for this installation, not tied to the account or the machine. */
    private const val ID_KEY = "cysara.analytics.id"
    /** Events that could not be sent before the IDE closed, one JSON object per entry. */
    private const val SAVED_KEY = "cysara.analytics.saved"

    /**
     * The most events the queue is given to hold.
     */
    private const val CAPACITY = 500
    /**
     * The first flush comes 30 s after the first event, then 30 s after each one ends.
     */
    private const val FLUSH_SECONDS = 30L

    private val queue = EventQueue(CAPACITY)
    private val consentLock = Any()
    private val flushLock = Any()

    /** Background flusher, started with the first recorded event. */
    private var flusher: ScheduledFuture<*>? = null

    /** One shared client, reused for every request. */
    private val http: HttpClient by lazy {
        HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
    }

    /** The analytics server: the first http(s) setting, without trailing slashes, or null when none is set. */
    val server: String?
        get() = listOf(System.getProperty(URL_PROPERTY), System.getenv(URL_VARIABLE))
            .firstOrNull { !it.isNullOrBlank() && runCatching { URI(it).scheme in setOf("http", "https") }.getOrDefault(false) }
            ?.trimEnd('/')

    /** True when a server is set and the user has agreed. A failing lookup reads as false. */
    val enabled: Boolean
        get() = server != null && runCatching { properties.getValue(CONSENT_KEY) == "true" }.getOrDefault(false)

    /**
     * Asks the user once whether usage data may be sent, and blocks until they have answered.
     * Not asked when no server is set; the answer is kept for later runs.
     */
    fun requireConsent() {
        if (server == null) return
        // Projects opening together ask once: the second caller waits here and finds the answer.
        synchronized(consentLock) {
            // Checked inside the lock, so a caller that waited returns without asking again.
            if (properties.getValue(CONSENT_KEY) != null) return
            var agreed = false
            ApplicationManager.getApplication().invokeAndWait {
                agreed = Messages.showYesNoDialog(
                    CysaraBundle.message("analytics.consent.message", server ?: ""),
                    CysaraBundle.message("analytics.consent.title"),
                    Messages.getQuestionIcon(),
                ) == Messages.YES
            }
            // Any answer but Yes, closing the dialog included, is stored as "false" and never
            // asked again.
            properties.setValue(CONSENT_KEY, agreed.toString())
        }
    }

    /**
     * Buffers one event. Never throws, and drops the event while [enabled] is false.
     * Values may be strings, numbers, booleans, null or JSON.
     */
    fun capture(event: String, props: Map<String, Any?> = emptyMap()) {
        // Any failure, the settings store's included, is swallowed; the `return` below leaves
        // capture itself.
        runCatching {
            if (!enabled) return
            queue.add(eventJson(event, props))
            // The flusher starts only once something is recorded.
            startFlusher()
        }
    }

    /** Records one finished job run: its kind, board, duration and outcome. */
    fun job(job: CysaraJob, context: ProjectContext, startedNanos: Long, error: Throwable?) =
        capture(
            "job_finished",
            mapOf(
                "job" to job.name,
                "board" to context.board.id,
                "virtual" to VirtualBoard.isVirtual(context),
                "duration_ms" to (System.nanoTime() - startedNanos) / 1_000_000,
                // A user abort is told apart from a failure.
                "outcome" to when (error) {
                    null -> "success"
                    is CancellationException -> "cancelled"
                    else -> "failed"
                },
                "error" to error?.javaClass?.simpleName,
            ),
        )

    /**
     * Sends one `$exception` event with [props] right away, on the calling thread, and tells
     * whether the server took it. False when no server is set.
     */
    fun report(props: Map<String, Any?>): Boolean =
        runCatching { send(listOf(eventJson("\$exception", props))) }.getOrDefault(false)

    /** Puts the events saved at the last exit back into the queue, ahead of anything new. */
    fun loadSaved() {
        runCatching {
            val saved = properties.getList(SAVED_KEY).orEmpty()
            // Cleared before the checks, so saved events are read at most once and are lost when
            // recording is off.
            properties.unsetValue(SAVED_KEY)
            // Saved events are dropped when recording is off now.
            if (saved.isEmpty() || !enabled) return
            // Entries that no longer parse as JSON objects are dropped.
            queue.restore(saved.mapNotNull { runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull() })
            startFlusher()
        }
    }

    /** Stops the background flusher and sends what is buffered; what fails to send is saved for the next run. */
    fun shutdown() {
        synchronized(this) {
            // A flush already running is left to finish; the final flush below waits on its lock.
            flusher?.cancel(false)
            flusher = null
        }
        runCatching {
            // A failed flush has put the batch back, so draining again saves it; an empty queue
            // counts as sent.
            if (!flush()) properties.setList(SAVED_KEY, queue.drain().map { it.toString() })
        }
    }

    /**
     * Sends everything buffered; a failed batch goes back into the queue. Its own lock, so a
     * capture never waits on a send.
     */
    private fun flush(): Boolean {
        synchronized(flushLock) {
            // The queue is emptied before the send, so captures made meanwhile wait for the next
            // flush.
            val batch = queue.drain()
            if (batch.isEmpty()) return true
            val sent = runCatching { send(batch) }.getOrDefault(false)
            // The failed batch goes back ahead of events captured during the send.
            if (!sent) queue.restore(batch)
            return sent
        }
    }

    /**
     * Locks Analytics itself, the same monitor shutdown takes, so shutdown and a start never
     * interleave.
     */
    @Synchronized
    private fun startFlusher() {
        // One flusher at a time; a capture after shutdown starts a new one.
        if (flusher != null) return
        flusher = AppExecutorUtil.getAppScheduledExecutorService()
            .scheduleWithFixedDelay({ flush() }, FLUSH_SECONDS, FLUSH_SECONDS, TimeUnit.SECONDS)
    }

    private fun send(batch: List<JsonObject>): Boolean {
        // No server means not sent, and flush puts the batch back.
        val url = server ?: return false
        val body = buildJsonObject { put("batch", JsonArray(batch)) }
        val request = HttpRequest.newBuilder(URI("$url/batch/"))
            .timeout(Duration.ofSeconds(20))
            .header("Content-Type", "application/json")
            .run(ClientHeaders::identify)
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .build()
        // Any 2xx counts as sent; the body is ignored. A network exception reaches the caller's
        // runCatching.
        return http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode() in 200..299
    }

    private fun eventJson(name: String, props: Map<String, Any?>): JsonObject = buildJsonObject {
        put("event", name)
        // ISO-8601 in UTC, as Instant.toString writes it.
        put("timestamp", Instant.now().toString())
        put("properties", buildJsonObject {
            put("distinct_id", installationId())
            put("\$lib", "cysara-coder")
            put("\$lib_version", ClientHeaders.version)
            put("\$os", System.getProperty("os.name"))
            // Caller properties go in last, so one with the same key replaces the built-in value.
            props.forEach { (key, value) -> put(key, json(value)) }
        })
    }

    /**
     * Anything else is sent as its toString text, e.g. an enum as its name.
     */
    private fun json(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        else -> JsonPrimitive(value.toString())
    }

    /**
     * Synchronized so two first calls can't each create and store an id.
     */
    @Synchronized
    private fun installationId(): String =
        properties.getValue(ID_KEY) ?: UUID.randomUUID().toString().also { properties.setValue(ID_KEY, it) }

    private val properties: PropertiesComponent get() = PropertiesComponent.getInstance()
}
