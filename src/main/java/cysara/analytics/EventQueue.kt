package cysara.analytics

import kotlinx.serialization.json.JsonObject

/**
 * The buffer between capture sites and the sender. Bounded: a capture must never fail
 * and never grow memory without limit.
 */
internal class EventQueue(private val capacity: Int) {
    private val events = ArrayDeque<JsonObject>()

    val size: Int
        get() = synchronized(events) { events.size }

    /** Buffers an event, dropping the oldest when full. */
    fun add(event: JsonObject) = synchronized(events) {
        events.addLast(event)
        // With capacity 3 and four adds, the first event is dropped and the last three remain.
        while (events.size > capacity) events.removeFirst()
    }

    /** Takes everything to send. A failed send must [restore] it, or it is lost for good. */
    fun drain(): List<JsonObject> = synchronized(events) {
        val batch = events.toList()
        events.clear()
        return batch
    }

    /**
     * Puts back a batch that failed to send, ahead of anything buffered since, keeping only
     * the newest events under the cap.
     */
    fun restore(failed: List<JsonObject>) = synchronized(events) {
        // Failed events go first to keep chronological order. With capacity 3, two failed plus two
        // new events keep the newest three, dropping the oldest failed one.
        val merged = failed + events
        events.clear()
        events.addAll(merged.takeLast(capacity))
    }
}
