// Stand-in for the IntelliJ Platform: a JS-to-Java query of a JBCefBrowser. The stand-in browser runs
// no JavaScript, so the injected call is never made and the handlers are only kept.
package com.intellij.ui.jcef

import com.intellij.openapi.Disposable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class JBCefJSQuery private constructor() : Disposable {
    private val id = ids.incrementAndGet()
    private val handlers = CopyOnWriteArrayList<(String) -> Response?>()

    fun addHandler(handler: (String) -> Response?) { handlers += handler }

    /** The script that sends [queryResult] (a JavaScript expression) to the handlers. */
    fun inject(queryResult: String): String = "window.cefQuery_$id({request: '' + ($queryResult)});"

    override fun dispose() = handlers.clear()

    class Response(val response: String?)

    companion object {
        private val ids = AtomicInteger()

        // The browser argument is ignored here.
        @JvmStatic
        fun create(browser: JBCefBrowser): JBCefJSQuery = JBCefJSQuery()
    }
}
