// Stand-in for the IntelliJ Platform: an embedded browser without Chromium. It renders nothing and
// runs no JavaScript. Loading an address does what CEF does with the client's handlers: it asks the
// request handlers' onBeforeBrowse, then their resource request handler and its resource handler for
// the page (processRequest, getResponseHeaders, readResponse); what no handler serves is fetched over
// http(s). It then loads the same way the resources the page names (src/href attributes, and the
// static imports of module scripts, bare names through the page's import map, and what they fetch as
// `new URL("<name>", document.baseURI)`, against the page), and tells the load and display handlers about address, title and load state, on its own thread as CEF does. Its component
// shows the page's title and address.
package com.intellij.ui.jcef

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import java.awt.BorderLayout
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.lang.reflect.Proxy
import java.net.ConnectException
import java.net.URI
import java.net.UnknownHostException
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.nio.channels.UnresolvedAddressException
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefCallback
import org.cef.handler.CefLoadHandler
import org.cef.handler.CefResourceHandler
import org.cef.misc.BoolRef
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.PlainCefRequest
import org.cef.network.PlainCefResponse

class JBCefBrowser private constructor(private val client: JBCefClient) : Disposable {
    /** One thread per browser, like CEF's own: handlers are called there, never on the EDT. */
    private val thread = Executors.newSingleThreadExecutor { Thread(it, "JBCefBrowser stand-in").apply { isDaemon = true } }
    private val history = mutableListOf<String>()
    @Volatile private var index = -1
    private val label = JLabel("", SwingConstants.CENTER)

    val component: JComponent = JPanel(BorderLayout()).apply { add(label, BorderLayout.CENTER) }

    /** The main frame: the stand-in has no others. */
    private val frame: CefFrame = proxy(CefFrame::class.java) { name -> if (name == "isMain") true else null }

    /**
     * Methods not answered below give null, false or 0. So canGoBack and canGoForward always
     * answer false here and getIdentifier answers 0, unlike CEF's browser, which reports its real
     * history and id. Handlers learn about history only through onLoadingStateChange.
     */
    val cefBrowser: CefBrowser = proxy(CefBrowser::class.java) { name ->
        when (name) {
            "getURL" -> current()
            "goBack" -> thread.execute { if (index > 0) { index--; show(history[index]) } }
            "goForward" -> thread.execute { if (index < history.size - 1) { index++; show(history[index]) } }
            "reload" -> thread.execute { current()?.let(::show) }
            "executeJavaScript" -> null  // no JavaScript runs here
            else -> null
        }
    }

    /** Loads [url] as the next page of this browser's history. */
    fun loadURL(url: String) = go(url)

    private fun go(url: String) = thread.execute {
        if (browse(url)) return@execute
        synchronized(history) {
            while (history.size > index + 1) history.removeAt(history.size - 1)
            history += url
            index = history.size - 1
        }
        show(url)
    }

    private fun current(): String? = synchronized(history) { history.getOrNull(index) }

    /** True when a request handler cancels the navigation. */
    private fun browse(url: String): Boolean =
        client.requestHandlers(cefBrowser).any { it.onBeforeBrowse(cefBrowser, frame, PlainCefRequest(url), true, false) }

    private fun show(url: String) {
        val load = client.loadHandlers(cefBrowser)
        val display = client.displayHandlers(cefBrowser)
        val back = index > 0
        val forward = index < history.size - 1
        load.forEach { it.onLoadingStateChange(cefBrowser, true, back, forward) }
        load.forEach { it.onLoadStart(cefBrowser, frame, CefRequest.TransitionType.TT_EXPLICIT) }
        display.forEach { it.onAddressChange(cefBrowser, frame, url) }
        val page = try {
            fetch(url, CefRequest.ResourceType.RT_MAIN_FRAME, true)
        } catch (e: Exception) {
            val code = when {
                generateSequence<Throwable>(e) { it.cause }.any { it is UnknownHostException || it is UnresolvedAddressException } ->
                    CefLoadHandler.ErrorCode.ERR_NAME_NOT_RESOLVED
                e is ConnectException -> CefLoadHandler.ErrorCode.ERR_CONNECTION_REFUSED
                e is HttpTimeoutException -> CefLoadHandler.ErrorCode.ERR_TIMED_OUT
                e is IllegalArgumentException -> CefLoadHandler.ErrorCode.ERR_INVALID_URL
                else -> CefLoadHandler.ErrorCode.ERR_FAILED
            }
            load.forEach { it.onLoadError(cefBrowser, frame, code, e.message ?: e.toString(), url) }
            null
        }
        var title = url
        if (page != null) {
            // The body is always decoded as UTF-8, whereas a browser uses the charset that the
            // response or the page declares.
            val text = page.bytes.decodeToString()
            if (page.mimeType.startsWith("text/html")) {
                TITLE.find(text)?.let { title = unescape(it.groupValues[1].trim()) }
            }
            display.forEach { it.onTitleChange(cefBrowser, title) }
            resources(url, page)
            load.forEach { it.onLoadEnd(cefBrowser, frame, page.status) }
        }
        load.forEach { it.onLoadingStateChange(cefBrowser, false, back, forward) }
        val shown = "<html><div style='text-align:center'><b>${escape(title)}</b><br>${escape(url)}" +
            (page?.let { " (${it.status})" } ?: "") + "</div></html>"
        SwingUtilities.invokeLater { label.text = shown }
    }

    private class Loaded(val status: Int, val mimeType: String, val bytes: ByteArray)

    /** One resource, from the first request handler that serves it, else from the network. */
    private fun fetch(url: String, type: CefRequest.ResourceType, navigation: Boolean): Loaded {
        val request = PlainCefRequest(url, type)
        for (handler in client.requestHandlers(cefBrowser)) {
            val resource = handler.getResourceRequestHandler(cefBrowser, frame, request, navigation, false, current(), BoolRef(false))
                ?: continue
            val served = resource.getResourceHandler(cefBrowser, frame, request) ?: break
            return read(served, request)
        }
        val uri = URI(url)
        /**
         * An address that no handler serves and that is not http or https, such as a file:
         * address, fails here with ERR_INVALID_URL, whereas Chromium loads file: addresses itself.
         */
        require(uri.scheme == "http" || uri.scheme == "https") { "$url: no handler for ${uri.scheme}" }
        val response = NETWORK.send(
            HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(30)).GET().build(),
            HttpResponse.BodyHandlers.ofByteArray(),
        )
        val mime = response.headers().firstValue("Content-Type").orElse("application/octet-stream")
        return Loaded(response.statusCode(), mime, response.body())
    }

    private fun read(handler: CefResourceHandler, request: CefRequest): Loaded {
        val ready = CompletableFuture<Boolean>()
        val callback = object : CefCallback {
            override fun Continue() { ready.complete(true) }
            override fun cancel() { ready.complete(false) }
        }
        if (!handler.processRequest(request, callback) || !ready.get(30, TimeUnit.SECONDS)) {
            throw IOException("${request.url}: the resource handler cancelled the request")
        }
        val response = PlainCefResponse()
        // The response length and any redirect address the handler sets are not read, so a
        // redirect asked for here is not followed. CEF follows a redirectUrl set in
        // getResponseHeaders.
        handler.getResponseHeaders(response, IntRef(-1), StringRef())
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(64 * 1024)
        val count = IntRef(0)
        while (handler.readResponse(buffer, buffer.size, count, callback)) out.write(buffer, 0, count.get())
        return Loaded(response.status, response.mimeType ?: "application/octet-stream", out.toByteArray())
    }

    /**
     * Loads what a page loads with it: HTML's src/href of scripts, styles, images and media, and
     * the static imports of module scripts, each once.
     */
    private fun resources(url: String, page: Loaded, seen: MutableSet<String> = mutableSetOf(url), imports: Map<String, String> = importMap(url, page), top: String = url) {
        for ((address, type) in links(url, page, imports) + fetched(top, page)) {
            if (!seen.add(address)) continue
            val loaded = runCatching { fetch(address, type, false) }
                .onSuccess { LOG.info("$address: ${it.status} ${it.mimeType}, ${it.bytes.size} bytes") }
                .onFailure { LOG.info("$address: ${it.message ?: it}") }
                .getOrNull()
            // Only scripts are scanned further: stylesheets are loaded, but their @import rules
            // are not followed as a browser would follow them.
            if (loaded != null && type == CefRequest.ResourceType.RT_SCRIPT) resources(address, loaded, seen, imports, top)
        }
    }

    /** What a module script fetches relative to the page ([top]): `new URL("<name>", document.baseURI)`. */
    private fun fetched(top: String, script: Loaded): List<Pair<String, CefRequest.ResourceType>> =
        if (!script.mimeType.startsWith("text/javascript")) emptyList()
        else PAGE_URL.findAll(script.bytes.decodeToString())
            .mapNotNull { runCatching { URI(top).resolve(it.groupValues[1]).toString() to CefRequest.ResourceType.RT_XHR }.getOrNull() }
            .toList()

    /** The bare module names of an HTML page's `<script type="importmap">`, as the addresses they stand for. */
    private fun importMap(base: String, page: Loaded): Map<String, String> {
        if (!page.mimeType.startsWith("text/html")) return emptyMap()
        val json = IMPORT_MAP.find(page.bytes.decodeToString())?.groupValues?.get(1) ?: return emptyMap()
        val imports = runCatching { kotlinx.serialization.json.Json.parseToJsonElement(json) }.getOrNull()
            ?.let { (it as? kotlinx.serialization.json.JsonObject)?.get("imports") as? kotlinx.serialization.json.JsonObject }
            ?: return emptyMap()
        return imports.mapNotNull { (name, value) ->
            val address = (value as? kotlinx.serialization.json.JsonPrimitive)?.content ?: return@mapNotNull null
            runCatching { name to URI(base).resolve(address).toString() }.getOrNull()
        }.toMap()
    }

    private fun links(base: String, page: Loaded, imports: Map<String, String> = emptyMap()): List<Pair<String, CefRequest.ResourceType>> {
        val text = page.bytes.decodeToString()
        val found = when {
            page.mimeType.startsWith("text/html") -> TAG.findAll(text).mapNotNull { tag ->
                val type = when (tag.groupValues[1].lowercase()) {
                    "script" -> CefRequest.ResourceType.RT_SCRIPT
                    "link" -> CefRequest.ResourceType.RT_STYLESHEET
                    "img" -> CefRequest.ResourceType.RT_IMAGE
                    else -> CefRequest.ResourceType.RT_MEDIA
                }
                ATTRIBUTE.find(tag.value)?.let { unescape(it.groupValues[2]) to type }
            }.toList()
            page.mimeType.startsWith("text/javascript") -> IMPORT.findAll(text)
                .map { (imports[it.groupValues[1]] ?: it.groupValues[1]) to CefRequest.ResourceType.RT_SCRIPT }.toList()
            else -> emptyList()
        }
        return found.filter { !it.first.startsWith("data:") && !it.first.startsWith("blob:") }
            .mapNotNull { (address, type) -> runCatching { URI(base).resolve(address).toString() to type }.getOrNull() }
    }

    override fun dispose() {
        thread.shutdownNow()
    }

    class Builder {
        private var client: JBCefClient? = null

        fun setClient(client: JBCefClient): Builder = apply { this.client = client }

        fun build(): JBCefBrowser = JBCefBrowser(client ?: JBCefApp.getInstance().createClient())
    }

    companion object {
        private val LOG = Logger.getInstance(JBCefBrowser::class.java)
        private val NETWORK: HttpClient = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL).connectTimeout(Duration.ofSeconds(15)).build()
        private val TITLE = Regex("<title[^>]*>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        private val TAG = Regex("<(script|link|img|video|audio|source)\\b[^>]*>", RegexOption.IGNORE_CASE)
        /**
         * Only double-quoted src and href values are found, so a single-quoted or unquoted
         * attribute, which HTML allows and a browser loads, is skipped here.
         */
        private val ATTRIBUTE = Regex("\\b(src|href)\\s*=\\s*\"([^\"]*)\"", RegexOption.IGNORE_CASE)
        private val IMPORT_MAP = Regex("<script\\b[^>]*type\\s*=\\s*\"importmap\"[^>]*>(.*?)</script>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        private val PAGE_URL = Regex("""\bnew\s+URL\(\s*["']([^"']+)["']\s*,\s*document\.baseURI\s*\)""")
        private val IMPORT = Regex("""\bimport\s*(?:[\w*{}\s,$]+\s*from\s*)?["']([^"']+)["']""")

        private val PRIMITIVE_DEFAULTS = mapOf<Class<*>, Any>(
            java.lang.Boolean.TYPE to false, Integer.TYPE to 0, java.lang.Long.TYPE to 0L, java.lang.Double.TYPE to 0.0,
        )

        @JvmStatic
        fun createBuilder(): Builder = Builder()

        private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

        /**
         * Only these five entities are decoded, and other named or numeric entities stay as
         * written in a title or address, whereas a browser decodes every HTML entity.
         */
        private fun unescape(text: String) = text.replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")

        /** An interface answered by [answer] from the method name; what it leaves out answers null (or false, 0). */
        private fun <T> proxy(type: Class<T>, answer: (String) -> Any?): T =
            type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, method, args ->
                when (method.name) {
                    "equals" -> self === args?.get(0)
                    "hashCode" -> System.identityHashCode(self)
                    "toString" -> "${type.simpleName} stand-in"
                    else -> answer(method.name).let { if (it == Unit) null else it }
                        ?: PRIMITIVE_DEFAULTS[method.returnType]
                }
            })
    }
}
