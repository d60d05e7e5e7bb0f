/*
 * Drives MemoryContentHandler both directly and inside a JBCefBrowser. The get helper walks one
 * request through the CEF handler chain: resource request handler, resource handler,
 * processRequest, response headers, then readResponse until it returns false. The first test
 * checks a page kept in MemoryContent, pdf.js files taken from the classpath under CONTENT_HOST,
 * 404 for unknown paths on those hosts and null for any other host. The second test loads the page
 * in a browser and records every URL the handler is asked about.
 */
package cysara.browser

import com.intellij.ui.jcef.JBCefApp
import com.intellij.ui.jcef.JBCefBrowser
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefCallback
import org.cef.handler.CefDisplayHandlerAdapter
import org.cef.handler.CefLoadHandlerAdapter
import org.cef.handler.CefRequestHandlerAdapter
import org.cef.network.CefRequest
import org.cef.misc.BoolRef
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.PlainCefRequest
import org.cef.network.PlainCefResponse
import java.io.ByteArrayOutputStream
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The browser's request handler serves a tab's own page from memory and the PDF view from the classpath. */
class MemoryContentHandlerTest {
    /**
     * One served response: status and MIME type from the response headers, bytes from the body
     * reads.
     */
    private class Served(val status: Int, val mimeType: String?, val bytes: ByteArray)

    /** What CEF does with the handler for one request; null when the handler leaves it to the network. */
    private fun MemoryContentHandler.get(url: String): Served? {
        val request = PlainCefRequest(url)
        /**
         * A null at either stage means the handler leaves the request to the network, so get
         * returns null.
         */
        val resource = getResourceRequestHandler(null, null, request, false, false, null, BoolRef())
            ?.getResourceHandler(null, null, request) ?: return null
        /**
         * This callback does nothing; the helper reads right after processRequest instead of
         * waiting for Continue.
         */
        val callback = object : CefCallback {
            override fun Continue() {}
            override fun cancel() {}
        }
        resource.processRequest(request, callback)
        val response = PlainCefResponse()
        resource.getResponseHeaders(response, IntRef(), StringRef())
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        val read = IntRef()
        /**
         * Each call fills up to 4096 bytes and sets read to the count written; the loop ends when
         * readResponse returns false.
         */
        while (resource.readResponse(buffer, buffer.size, read, callback)) out.write(buffer, 0, read.get())
        return Served(response.status, response.mimeType, out.toByteArray())
    }

    @Test
    fun `serves the page, the PDF view's classpath files, and 404 for the rest of its host`() {
        val page = "<!doctype html><title>Handout</title>".toByteArray()
        // The empty name maps to the page served at content.url itself.
        val content = MemoryContent(mapOf("" to MemoryResource("text/html", page)))
        val handler = MemoryContentHandler(content)

        val served = handler.get(content.url)!!
        assertEquals(200, served.status)
        assertContentEquals(page, served.bytes)

        val viewer = handler.get("http://${CysaraBrowser.CONTENT_HOST}/pdfjs/viewer.mjs")!!
        assertEquals(200, viewer.status)
        assertEquals("text/javascript", viewer.mimeType)
        assertContentEquals(javaClass.classLoader.getResourceAsStream("cysara/pdfjs/viewer.mjs")!!.readBytes(), viewer.bytes)

        assertEquals(404, handler.get("http://${CysaraBrowser.CONTENT_HOST}/pdfjs/missing.mjs")!!.status)
        // A name missing from the map under content.url still gets a response, with status 404.
        assertEquals(404, handler.get(content.url + "other.pdf")!!.status)
        // A URL on another host gets no handler, so get returns null.
        assertNull(handler.get("https://home.example/"))
    }

    @Test
    fun `the stand-in browser loads a PDF page and pdf-js through the handler`() {
        val page = """<!doctype html><title>Handout</title><link rel="stylesheet" href="/pdfjs/web/pdf_viewer.css">
            <script type="module" src="/pdfjs/viewer.mjs"></script>""".toByteArray()
        // document.pdf is served as zero bytes; only the request for it is checked.
        val content = MemoryContent(mapOf("" to MemoryResource("text/html", page), "document.pdf" to MemoryResource("application/pdf", ByteArray(0))))
        val client = JBCefApp.getInstance().createClient()
        val browser = JBCefBrowser.createBuilder().setClient(client).build()
        val handler = MemoryContentHandler(content)
        val requested = CopyOnWriteArrayList<String>()
        client.addRequestHandler(object : CefRequestHandlerAdapter() {
            override fun getResourceRequestHandler(
                b: CefBrowser?, f: CefFrame?, r: CefRequest?, n: Boolean, d: Boolean, i: String?, h: BoolRef?,
            ) = handler.getResourceRequestHandler(b, f, r, n, d, i, h).also { requested += r!!.url }
        }, browser.cefBrowser)
        val title = CompletableFuture<String>()
        val status = CompletableFuture<Int>()
        client.addDisplayHandler(object : CefDisplayHandlerAdapter() {
            override fun onTitleChange(b: CefBrowser?, t: String?) { title.complete(t) }
        }, browser.cefBrowser)
        client.addLoadHandler(object : CefLoadHandlerAdapter() {
            override fun onLoadEnd(b: CefBrowser?, f: CefFrame?, code: Int) { status.complete(code) }
        }, browser.cefBrowser)

        browser.loadURL(content.url)
        // Waits up to 30 s for onLoadEnd, whose code is the HTTP status of the page load.
        assertEquals(200, status.get(30, TimeUnit.SECONDS))
        assertEquals("Handout", title.get())
        // The page links only viewer.mjs and pdf_viewer.css, so build/pdf.mjs and
        // web/pdf_viewer.mjs show up only if the loaded scripts fetch them.
        for (file in listOf("viewer.mjs", "web/pdf_viewer.css", "build/pdf.mjs", "web/pdf_viewer.mjs")) {
            assertTrue("http://${CysaraBrowser.CONTENT_HOST}/pdfjs/$file" in requested, file)
        }
        // The PDF URL is requested only if the viewer script fetches it.
        assertTrue(content.url + "document.pdf" in requested, requested.toString())
        browser.dispose()
    }
}
