/*
 * Routes one browser's requests against a single MemoryContent. A navigation to a path listed
 * among its actions is cancelled and the action is queued instead. A request to the content host
 * gets a handler that serves the matching in-memory file or PDF.js asset. Any other request
 * returns null and falls through to the browser's default loading.
 */
package cysara.browser

import com.intellij.openapi.application.ApplicationManager
import java.net.URI
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefRequestHandlerAdapter
import org.cef.handler.CefResourceHandler
import org.cef.handler.CefResourceRequestHandler
import org.cef.handler.CefResourceRequestHandlerAdapter
import org.cef.misc.BoolRef
import org.cef.network.CefRequest

/** Serves [content]'s in-memory resources and runs its actions. */
internal class MemoryContentHandler(private val content: MemoryContent) : CefRequestHandlerAdapter() {
    /**
     * Only the exact path after content.url matches an action, so content.url + "close" runs
     * actions["close"], while the same address with a query or fragment added does not.
     */
    override fun onBeforeBrowse(
        browser: CefBrowser?,
        frame: CefFrame?,
        request: CefRequest?,
        userGesture: Boolean,
        isRedirect: Boolean,
    ): Boolean = request?.url?.takeIf { it.startsWith(content.url) }
        ?.let { content.actions[it.removePrefix(content.url)] }
        // The action runs on the EDT; `true` cancels the navigation.
        ?.let { action -> ApplicationManager.getApplication().invokeLater { action() } }
        ?.let { true }
        ?: false

    override fun getResourceRequestHandler(
        browser: CefBrowser?,
        frame: CefFrame?,
        request: CefRequest?,
        isNavigation: Boolean,
        isDownload: Boolean,
        requestInitiator: String?,
        disableDefaultHandling: BoolRef?,
    ): CefResourceRequestHandler? {
        // A null request, or a URL that URI cannot parse, is left to default handling.
        val url = runCatching { request?.url?.let(::URI) }.getOrNull() ?: return null
        if (url.scheme != "http" || url.host != CysaraBrowser.CONTENT_HOST) return null
        // A resource of the page's own, or the viewer it runs from.
        val resource = url.path.orEmpty().let {
            // For example, "/<uuid>/document.pdf" strips to "document.pdf", and the content root
            // itself strips to an empty key.
            if (it.startsWith(URI(content.url).path)) content.files[it.removePrefix(URI(content.url).path)]
            else it.takeIf { it.startsWith("/pdfjs/") }?.removePrefix("/pdfjs/")?.let(PdfJs::resource)
        }
        // Every request to the content host gets a handler, so a path that matches nothing is
        // answered 404 instead of being fetched from the network.
        return object : CefResourceRequestHandlerAdapter() {
            override fun getResourceHandler(browser: CefBrowser?, frame: CefFrame?, request: CefRequest?): CefResourceHandler =
                resource?.let { BytesHandler(it.mimeType, it.bytes, 200) }
                    ?: BytesHandler("text/plain", ByteArray(0), 404)
        }
    }
}
