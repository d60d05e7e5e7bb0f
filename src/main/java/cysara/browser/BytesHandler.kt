/*
 * Streams one fixed byte array to JCEF as a single response. processRequest continues at once, and
 * getResponseHeaders reports the status, the MIME type, no-store caching and the full length.
 * readResponse then copies successive chunks into CEF's buffer until the body is used up.
 */
package cysara.browser

import org.cef.callback.CefCallback
import org.cef.handler.CefResourceHandlerAdapter
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse

/**
 * Serves an in-memory response.
 *
 * @param mimeType The MIME type of the body.
 * @param bytes The body.
 * @param status The HTTP status code.
 */
class BytesHandler(
    private val mimeType: String,
    private val bytes: ByteArray,
    private val status: Int,
) : CefResourceHandlerAdapter() {
    /**
     * Position of the next unsent byte. It only grows, so each instance serves its body once.
     */
    private var offset = 0

    override fun processRequest(request: CefRequest?, callback: CefCallback?): Boolean {
        callback?.Continue()
        return true
    }

    override fun getResponseHeaders(response: CefResponse?, responseLength: IntRef?, redirectUrl: StringRef?) {
        response?.mimeType = mimeType
        response?.status = status
        response?.setHeaderByName("Cache-Control", "no-store", true)
        responseLength?.set(bytes.size)
    }

    override fun readResponse(
        dataOut: ByteArray?,
        bytesToRead: Int,
        bytesRead: IntRef?,
        callback: CefCallback?,
    ): Boolean {
        // Returning false with zero bytes read ends the response, so an empty body ends on the
        // first call.
        if (dataOut == null || offset >= bytes.size) {
            bytesRead?.set(0)
            return false
        }
        // For example, a 10-byte body at offset 8 with bytesToRead 4 copies 2 bytes.
        val count = minOf(bytesToRead, bytes.size - offset)
        System.arraycopy(bytes, offset, dataOut, 0, count)
        offset += count
        bytesRead?.set(count)
        return true
    }
}
