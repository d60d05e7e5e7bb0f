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
    private val headers = PlainCefHeaders()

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
    override fun getHeaderByName(name: String): String? = headers.get(name)
    override fun setHeaderByName(name: String, value: String, overwrite: Boolean) = headers.set(name, value, overwrite)
    override fun getHeaderMap(map: MutableMap<String, String>) = headers.copyTo(map)
    override fun setHeaderMap(map: Map<String, String>) = headers.replace(map)
}
