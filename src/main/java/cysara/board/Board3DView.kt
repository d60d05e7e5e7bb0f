/*
 * Shows the board layout as a 3D scene in an embedded browser page and keeps that page in step
 * with the canvas. load() builds the browser, serves the page and its scripts from an in-process
 * request handler, and wires two JS query channels: one carries part presses back to canvas.onKey,
 * the other reports that the page can take state. While the view is shown, a Swing timer calls
 * push(), which serialises state() and sends it only when it differs from the last JSON sent.
 * Nothing is pushed until the page has signalled readiness.
 */
package cysara.board

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBLabel
import com.intellij.ui.jcef.JBCefApp
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.ui.jcef.JBCefJSQuery
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil

import java.awt.BorderLayout
import java.net.URI

import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.Timer

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import cysara.CysaraBundle
import cysara.browser.BytesHandler
import cysara.core.BoardLayout
import cysara.core.JsonFiles

import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefLoadHandlerAdapter
import org.cef.handler.CefRequestHandlerAdapter
import org.cef.handler.CefResourceHandler
import org.cef.handler.CefResourceRequestHandler
import org.cef.handler.CefResourceRequestHandlerAdapter
import org.cef.misc.BoolRef
import org.cef.network.CefRequest

/**
 * 3D view of the board: a JCEF page rendering the layout with the locally
 * bundled Three.js and mirroring the canvas state. Presses on parts in the page
 * are relayed back to the canvas.
 *
 * The page is served from a custom host, so all resources load over http.
 */
class Board3DView(private val canvas: BoardCanvas) : JPanel(BorderLayout()), Disposable {

    /**
     * Stays null until the first shown() on a platform that supports JCEF; push() does nothing
     * while it is null.
     */
    private var browser: JBCefBrowser? = null
    /**
     * Holds the last JSON sent to the page; setting it to null makes the next push() resend even
     * unchanged state.
     */
    private var lastState: String? = null
    /**
     * Only written inside invokeLater, but marked volatile so that reads from other threads see
     * the update.
     */
    @Volatile
    private var ready = false
    /**
     * Pushes the canvas state into the page; runs between shown() and hidden().
     */
    private val timer = Timer(FRAME_MS) { push() }

    /** Starts pushing state, loading the page on first use. */
    fun shown() {
        // The page is built only once; later calls just restart the timer. When JCEF is
        // unsupported, a label replaces the view and the method returns before the timer starts.
        if (browser == null) {
            if (!JBCefApp.isSupported()) {
                add(JBLabel(CysaraBundle.message("board.3d.unsupported"), SwingConstants.CENTER).apply { border = JBUI.Borders.empty(16) })
                revalidate()
                return
            }
            load()
        }
        // Cleared so the first tick after being shown again always sends a full state.
        lastState = null
        timer.start()
    }

    /**
     * Stops updates but keeps the loaded page, so showing the view again does not reload it.
     */
    fun hidden() = timer.stop()

    private fun load() {
        val client = JBCefApp.getInstance().createClient()
        val b = JBCefBrowser.createBuilder().setClient(client).build()
        // Registering both with this panel ties their lifetime to dispose(), along with the JS
        // queries registered below.
        Disposer.register(this, client)   // the client owns the request handler; disposed with the panel
        Disposer.register(this, b)
        browser = b

        val page = page(canvas.layout)

        // Serve the static page and the locally bundled Three.js from a custom host; never ask the network.
        client.addRequestHandler(object : CefRequestHandlerAdapter() {
            override fun getResourceRequestHandler(
                browser: CefBrowser?, frame: CefFrame?, request: CefRequest?,
                isNavigation: Boolean, isDownload: Boolean, requestInitiator: String?,
                disableDefaultHandling: BoolRef?,
            ): CefResourceRequestHandler? {
                // A missing or unparsable URL returns null, which leaves the request to CEF's
                // default handling.
                val uri = runCatching { URI(request?.url ?: return null) }.getOrNull() ?: return null
                if (uri.host != HOST) return null
                // For example, "/index.html" becomes "index.html" and gets the generated page,
                // while "/board3d.js" is found in FILES and read from the classpath at
                // cysara/three/board3d.js. Any other path, or a resource that cannot be found,
                // leaves bytes null.
                val (type, bytes) = when (val path = (uri.path ?: "").removePrefix("/")) {
                    "index.html" -> "text/html" to page.toByteArray(Charsets.UTF_8)
                    in FILES -> "text/javascript" to Board3DView::class.java.classLoader
                        .getResourceAsStream("cysara/three/$path")?.use { it.readBytes() }
                    else -> "text/plain" to null
                }
                // A null bytes value is answered with an empty 404 body, so the page never
                // receives partial content.
                return object : CefResourceRequestHandlerAdapter() {
                    override fun getResourceHandler(
                        browser: CefBrowser?, frame: CefFrame?, request: CefRequest?,
                    ): CefResourceHandler? = if (bytes != null) BytesHandler(type, bytes, 200)
                        else BytesHandler("text/plain", ByteArray(0), 404)
                }
            }
        }, b.cefBrowser)

        // JS → Java: "<id>:<down 1/0>:<latch 1/0>" from a pointerdown relayed by the page.
        val press = JBCefJSQuery.create(b)
        Disposer.register(this, press)
        // For example, "sw1:1:0" presses sw1 as non-latching. A message that does not split into
        // exactly three parts, including an id that contains ':', is dropped, and so is an id with
        // no matching component. Returning null sends no reply to the page.
        press.addHandler { msg ->
            val parts = msg.split(':')
            if (parts.size == 3) {
                val id = parts[0]
                val down = parts[1] == "1"
                val latch = parts[2] == "1"
                canvas.layout.components.firstOrNull { it.id == id }?.let {
                    ApplicationManager.getApplication().invokeLater { canvas.onKey(it, down, latch) }
                }
            }
            null
        }
        // JS → Java: page is ready to receive state.
        val loaded = JBCefJSQuery.create(b)
        Disposer.register(this, loaded)
        loaded.addHandler {
            // Clearing lastState before push() makes sure a page that has just loaded receives the
            // current state even if it matches what an earlier page was sent.
            ApplicationManager.getApplication().invokeLater { ready = true; lastState = null; push() }
            null
        }

        client.addLoadHandler(object : CefLoadHandlerAdapter() {
            override fun onLoadEnd(cef: CefBrowser?, frame: CefFrame?, status: Int) {
                // Skips subframe loads so the bridge functions are injected only into the
                // top-level document.
                if (frame?.isMain != true) return
                // If the page script already defined cysaraState before this load end, readiness is
                // signalled here; otherwise the page is expected to call cysaraReady itself once it
                // sets cysaraState.
                cef?.executeJavaScript(
                    "window.cysaraPress = m => { ${press.inject("m")} };" +
                    "window.cysaraReady = m => { ${loaded.inject("m")} }; if (window.cysaraState) cysaraReady('ready');",
                    cef.url, 0,
                )
            }
        }, b.cefBrowser)

        add(b.component, BorderLayout.CENTER)
        revalidate()
        b.loadURL("http://$HOST/index.html")
    }

    /** Push the current state to the page; skipped when it hasn't changed. */
    private fun push() {
        val b = browser ?: return
        if (!ready) return
        val json = state().toString()
        if (json == lastState) return
        lastState = json
        // The guard in the page script keeps the call harmless if cysaraState has not yet been
        // defined.
        b.cefBrowser.executeJavaScript("window.cysaraState && cysaraState($json)", b.cefBrowser.url, 0)
    }

    /**
     * Builds {"live", "parts", "signals"}. The "on" level is '0' for active-low parts. LEDs get
     * the duty of their first pin, seg7 parts get one value per segment from frame.seg7, and
     * switch, key and beep appear as 1 only while their first pin is at the on level. Components
     * that are absent from parts are treated as off, and all parts are omitted when there is no
     * frame.
     */
    private fun state(): JsonObject {
        val frame = canvas.frame
        val parts = mutableMapOf<String, JsonElement>()
        for (c in canvas.layout.components) {
            val pin = c.pins.firstOrNull()
            val on = if (c.activeLow) '0' else '1'
            when (c.kind) {
                "led" -> if (pin != null) frame?.duty(pin, on)?.let { parts[c.id] = JsonPrimitive(it) }
                "seg7" -> if (frame != null) parts[c.id] = JsonArray(
                    frame.seg7(c.digits, c.segments, c.activeLow, c.digitActiveLow ?: c.activeLow)
                        .map { JsonPrimitive(it) })
                "switch", "key", "beep" ->
                    if (pin != null && frame?.level(pin) == on) parts[c.id] = JsonPrimitive(1)
            }
        }
        // Signals assigned to each pin.
        val signals = canvas.mapping?.byPin
            ?.mapValues { (_, a) -> JsonPrimitive(a.map { it.signal }.distinct().joinToString()) }
            .orEmpty()
        // In signals, each pin maps to its distinct signal names joined with ", ", so signals a,
        // a, b become "a, b".
        return JsonObject(mapOf(
            "live" to JsonPrimitive(canvas.live),
            "parts" to JsonObject(parts),
            "signals" to JsonObject(signals),
        ))
    }

    /**
     * Only the timer needs stopping here; Disposer disposes the browser, the client and both
     * queries as children of this panel.
     */
    override fun dispose() = timer.stop()

    companion object {
        private const val HOST = "cysara-board3d.local"
        // A 50 ms period allows up to 20 pushes per second.
        private const val FRAME_MS = 50
        // These are the only script names the request handler serves; each is looked up under
        // cysara/three/.
        internal val FILES = setOf("board3d.js", "three.module.min.js", "OrbitControls.js", "RoomEnvironment.js")

        /** Full-page HTML with the layout and the host theme inlined. */
        fun page(layout: BoardLayout): String {
            // Escaping "</" stops a string such as "</script>" inside the layout from closing the
            // inline script tag early.
            val json = JsonFiles.format.encodeToString(BoardLayout.serializer(), layout).replace("</", "<\\/")
            // Formats, for example, RGB(60, 63, 65) as "#3c3f41". fg is later extended with "55"
            // or "99" to make an eight-digit colour with alpha.
            val bg = "#%02x%02x%02x".format(UIUtil.getPanelBackground().red, UIUtil.getPanelBackground().green, UIUtil.getPanelBackground().blue)
            val fg = "#%02x%02x%02x".format(
                UIUtil.getLabelForeground().red, UIUtil.getLabelForeground().green, UIUtil.getLabelForeground().blue
            )
            // The import map resolves the bare "three" specifier to the bundled module served by
            // this view's own handler.
            return """<!doctype html><html><head><meta charset="utf-8">
<style>html,body{margin:0;height:100%;overflow:hidden;background:$bg;font:12px -apple-system,"PingFang TC","Microsoft JhengHei",sans-serif}
#bar{position:absolute;top:8px;right:8px;display:flex;gap:6px}
#bar button{background:transparent;color:$fg;border:1px solid ${fg}55;border-radius:4px;padding:3px 8px;cursor:pointer}
#tip{position:absolute;display:none;pointer-events:none;background:#000c;color:#fff;padding:3px 6px;border-radius:3px;white-space:nowrap}
#hint{position:absolute;left:8px;bottom:6px;color:${fg}99}</style>
<script type="importmap">{"imports":{"three":"./three.module.min.js"}}</script>
<script>window.CYSARA_LAYOUT = $json; window.CYSARA_BACKGROUND = "$bg";</script></head>
<body><div id="bar"><button id="iso">${CysaraBundle.message("board.3d.view.iso")}</button><button id="top">${CysaraBundle.message("board.3d.view.top")}</button></div>
<div id="tip"></div><div id="hint">${CysaraBundle.message("board.3d.hint")}</div>
<script type="module" src="./board3d.js"></script></body></html>"""
        }
    }
}
