package cysara.agent

import java.io.IOException
import kotlinx.serialization.json.JsonElement

/** An ACP JSON-RPC error. [code] is sent back for inbound method calls. */
internal class AcpException(
    message: String,
    val code: Int = INTERNAL_ERROR,
    val data: JsonElement? = null,
) : IOException(message) {
    /**
     * Standard JSON-RPC codes from -32601 to -32603, plus ACP-specific ones.
     */
    companion object {
        const val METHOD_NOT_FOUND = -32601
        const val INVALID_PARAMS = -32602
        const val INTERNAL_ERROR = -32603
        const val REQUEST_CANCELLED = -32800
        const val AUTH_REQUIRED = -32000
        const val RESOURCE_NOT_FOUND = -32002
    }
}
