package cysara.agent

import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * What one agent turn is on the wire: a list of ACP content blocks, in the order
 * preface, then the typed text, then the attachments.
 */
object AgentPrompt {
    /** A file attachment's reference URI, with the line fragment when known. */
    fun uri(file: Attachment.File): String =
        file.path.toUri().toString() + file.lines?.let { "#L${it.first}-L${it.last}" }.orEmpty()

    /**
     * @param preface leading text blocks; empty entries are dropped.
     * @param embedsContext embed file text as resources; else send resource links.
     * @param acceptsImages images are sent only when true.
     */
    fun blocks(
        text: String,
        attachments: List<Attachment>,
        embedsContext: Boolean,
        acceptsImages: Boolean,
        preface: List<String> = emptyList(),
    ): JsonArray = buildJsonArray {
        // Empty preface entries are dropped so no empty text block is sent.
        preface.filter { it.isNotEmpty() }.forEach { part ->
            addJsonObject {
                put("type", "text")
                put("text", part)
            }
        }
        // With empty text, the turn may hold only preface and attachments.
        if (text.isNotEmpty()) addJsonObject {
            put("type", "text")
            put("text", text)
        }
        attachments.forEach { attachment ->
            when (attachment) {
                is Attachment.File -> if (embedsContext) addJsonObject {
                    put("type", "resource")
                    putJsonObject("resource") {
                        put("uri", uri(attachment))
                        put("mimeType", attachment.mimeType)
                        put("text", attachment.text)
                    }
                } else addJsonObject {
                    put("type", "resource_link")
                    put("uri", uri(attachment))
                    put("name", attachment.label)
                    put("mimeType", attachment.mimeType)
                }
                is Attachment.Image -> if (acceptsImages) addJsonObject {
                    put("type", "image")
                    put("mimeType", attachment.mimeType)
                    // Standard Base64 with padding, not the URL-safe alphabet.
                    put("data", Base64.getEncoder().encodeToString(attachment.bytes))
                }
            }
        }
    }
}
