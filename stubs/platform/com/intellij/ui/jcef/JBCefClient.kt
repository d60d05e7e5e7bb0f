// Stand-in for the IntelliJ Platform: a JCEF client, the set of handlers a JBCefBrowser calls while it
// loads a page. Each handler is added for one browser and is called only for that browser.
package com.intellij.ui.jcef

import com.intellij.openapi.Disposable
import java.util.concurrent.CopyOnWriteArrayList
import org.cef.browser.CefBrowser
import org.cef.handler.CefDisplayHandler
import org.cef.handler.CefLoadHandler
import org.cef.handler.CefRequestHandler

class JBCefClient internal constructor() : Disposable {
    private val requestHandlers = CopyOnWriteArrayList<Pair<CefRequestHandler, CefBrowser>>()
    private val loadHandlers = CopyOnWriteArrayList<Pair<CefLoadHandler, CefBrowser>>()
    private val displayHandlers = CopyOnWriteArrayList<Pair<CefDisplayHandler, CefBrowser>>()

    fun addRequestHandler(handler: CefRequestHandler, browser: CefBrowser) { requestHandlers += handler to browser }

    fun addLoadHandler(handler: CefLoadHandler, browser: CefBrowser) { loadHandlers += handler to browser }

    fun addDisplayHandler(handler: CefDisplayHandler, browser: CefBrowser) { displayHandlers += handler to browser }

    internal fun requestHandlers(browser: CefBrowser) = requestHandlers.filter { it.second === browser }.map { it.first }
    internal fun loadHandlers(browser: CefBrowser) = loadHandlers.filter { it.second === browser }.map { it.first }
    internal fun displayHandlers(browser: CefBrowser) = displayHandlers.filter { it.second === browser }.map { it.first }

    override fun dispose() {
        requestHandlers.clear()
        loadHandlers.clear()
        displayHandlers.clear()
    }
}
