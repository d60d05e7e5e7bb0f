// Stand-in for the IntelliJ Platform's JCEF (Chromium's native side): the response a resource
// handler fills in for the JBCefBrowser stand-in. CefResponse can only be subclassed from its own
// package, and the jar's CefResponse.create() needs the CEF natives.
package org.cef.network

import org.cef.handler.CefLoadHandler

class PlainCefResponse : CefResponse() {
    private var error: CefLoadHandler.ErrorCode = CefLoadHandler.ErrorCode.ERR_NONE
    private var status = 0
    private var statusText: String? = null
    private var mimeType: String? = null
    private val headers = LinkedHashMap<String, String>()

    override fun dispose() {}
    override fun isReadOnly(): Boolean = false
    override fun getError(): CefLoadHandler.ErrorCode = error
    override fun setError(error: CefLoadHandler.ErrorCode) { this.error = error }
    override fun getStatus(): Int = status
    override fun setStatus(status: Int) { this.status = status }
    override fun getStatusText(): String? = statusText
    override fun setStatusText(statusText: String?) { this.statusText = statusText }
    override fun getMimeType(): String? = mimeType
    override fun setMimeType(mimeType: String?) { this.mimeType = mimeType }
    override fun getHeaderByName(name: String): String? =
        headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
    override fun setHeaderByName(name: String, value: String, overwrite: Boolean) {
        val old = headers.keys.firstOrNull { it.equals(name, ignoreCase = true) }
        if (old != null && !overwrite) return
        old?.let(headers::remove)
        headers[name] = value
    }
    override fun getHeaderMap(map: MutableMap<String, String>) { map.putAll(headers) }
    override fun setHeaderMap(map: Map<String, String>) { headers.clear(); headers.putAll(map) }
}
