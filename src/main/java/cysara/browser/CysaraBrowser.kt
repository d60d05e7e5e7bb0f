package cysara.browser

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.jcef.JBCefApp
import java.util.Base64
import javax.swing.Icon
import cysara.CysaraBundle
import cysara.lang.CysaraIcons

/**
 * Opens pages in an editor-hosted JCEF browser as [BrowserFile] tabs.
 * Without JCEF support, [open] hands the address to the system browser.
 */
object CysaraBrowser {
    /** The host in-memory content is served from; resources are what follows it. */
    const val CONTENT_HOST = "localhost"

    /** The home page. */
    const val HOME = "https://home.example"

    /**
     * Open [url] in the editor JCEF browser. Without JCEF support it is handed to
     * the system browser.
     *
     * @param project Where to open a tab.
     * @param url The address.
     */
    fun open(project: Project, url: String) {
        // Without JCEF there is no editor browser, so the address goes to the system browser.
        if (!JBCefApp.isSupported()) {
            BrowserUtil.browse(url)
            return
        }
        FileEditorManager.getInstance(project).openFile(BrowserFile(url), true)
    }

    /**
     * Open PDF [bytes] in a tab rendered by PDF.js.
     * The entrypoint for anything producing a PDF in memory rather than on disk.
     *
     * @param project Where to open the tab.
     * @param name Shown as the tab's title.
     * @param bytes The PDF.
     * @param watermark Lines laid diagonally across every page.
     * @return Whether it opened; false without JCEF support, where there is no
     * browser to show it in.
     */
    @JvmStatic
    @JvmOverloads
    fun openPdf(project: Project, name: String, bytes: ByteArray, watermark: List<String> = emptyList()): Boolean {
        // Checked before building the page so nothing is prepared when it cannot be shown.
        if (!JBCefApp.isSupported()) return false
        val loading = StringUtil.escapeXmlEntities(CysaraBundle.message("browser.pdf.loading"))
        // The title and name are escaped so they cannot break out of the markup.
        val page = """<!doctype html><html><head><meta charset="utf-8"><title>$loading</title><meta name="cysara-title" content="${StringUtil.escapeXmlEntities(name)}">
            <link rel="stylesheet" href="/pdfjs/web/pdf_viewer.css"><link rel="stylesheet" href="/pdfjs/viewer.css"></head>
            <body><div id="container"><div id="viewer" class="pdfViewer"></div><div id="status">$loading</div></div>${watermark(watermark)}
            <script type="module" src="/pdfjs/viewer.mjs"></script></body></html>""".trimIndent().toByteArray()
        openContent(
            project,
            MemoryContent(
                mapOf("" to MemoryResource("text/html", page), "document.pdf" to MemoryResource("application/pdf", bytes))
            ),
            CysaraIcons.Handout,
        )
        return true
    }

    /**
     * Open the video at [url] in a player tab.
     *
     * @param project Where to open the tab.
     * @param title The page's title.
     * @param url The video's source.
     * @param watermark Lines laid diagonally across the picture.
     * @return Whether it opened; false without JCEF support, where there is no
     * browser to show it in.
     */
    fun openVideo(project: Project, title: String, url: String, watermark: List<String> = emptyList()): Boolean {
        // Title, address and message are all escaped before being placed in the markup.
        fun esc(text: String): String = StringUtil.escapeXmlEntities(text)
        if (!JBCefApp.isSupported()) return false
        val page = """<!doctype html><html><head><meta charset="utf-8"><title>${esc(title)}</title><style>
            html, body { margin: 0; height: 100%; background: #000; color: #ccc; font: 14px sans-serif; overflow: hidden; }
            #stage { position: relative; height: 100%; background: #000; }
            video { display: block; width: 100%; height: 100%; object-fit: contain; }
            #failed { display: none; height: 100%; align-items: center; justify-content: center; text-align: center; }
            </style></head><body><div id="stage"><video controls autoplay controlslist="nodownload nofullscreen noremoteplayback" disablepictureinpicture src="${esc(url)}"></video>${watermark(watermark)}</div>
            <div id="failed"><p>${esc(CysaraBundle.message("browser.video.failed"))}</p></div>
            <script>
            const video = document.querySelector("video"), stage = document.getElementById("stage");
            video.addEventListener("error", () => { stage.remove(); document.getElementById("failed").style.display = "flex"; });
            const fullscreen = () => document.fullscreenElement ? document.exitFullscreen() : stage.requestFullscreen();
            video.addEventListener("dblclick", e => { e.preventDefault(); fullscreen(); });
            document.addEventListener("keydown", e => { if (e.key === "f" || e.key === "F") fullscreen(); });
            // Only the stage, which carries the watermark, may be fullscreen.
            document.addEventListener("fullscreenchange", () => { if (document.fullscreenElement && document.fullscreenElement !== stage) document.exitFullscreen(); });
            </script>
            </body></html>""".trimIndent().toByteArray()
        openContent(project, MemoryContent(mapOf("" to MemoryResource("text/html", page))), CysaraIcons.Video)
        return true
    }

    /**
     * An overlay `<div>` tiling [lines] diagonally in translucent grey across its
     * positioned parent. Being pointer-events:none at the maximum z-index, it keeps
     * the page beneath interactive.
     *
     * @param lines What to print over the page.
     */
    internal fun watermark(lines: List<String>): String {
        // No lines means no overlay at all.
        if (lines.isEmpty()) return ""
        // Wide enough for the longest line, counting wide characters twice.
        val tile = 120 + 8 * lines.maxOf { it.sumOf { character -> if (character > '\u2E7F') 2 else 1 } }
        // Each line adds 22 to the height; two lines give 120 + 44 = 164.
        val size = 120 + 22 * lines.size
        val text = lines.mapIndexed { index, line ->
            "<text x=\"50%\" y=\"${size / 2 + (index * 2 - lines.size + 1) * 11}\" dominant-baseline=\"middle\">${StringUtil.escapeXmlEntities(line)}</text>"
        }.joinToString("")
        // The rotation turns about the tile's centre, so the text stays within the tile as it
        // repeats.
        val image = """<svg xmlns="http://www.w3.org/2000/svg" width="$tile" height="$size"><g transform="rotate(-30 ${tile / 2} ${size / 2})" fill="rgb(128,128,128)" fill-opacity="0.3" font-family="sans-serif" font-size="15" text-anchor="middle">$text</g></svg>"""
        // Base64 keeps the SVG's quotes and markup from clashing with the style attribute it sits
        // in.
        val data = Base64.getEncoder().encodeToString(image.toByteArray())
        return "<div style=\"position:absolute;inset:0;pointer-events:none;z-index:2147483647;background:url(data:image/svg+xml;base64,$data) repeat\"></div>"
    }

    /**
     * Open [content] in a tab under [content]'s own origin.
     *
     * @param project Where to open the tab.
     * @param content The pages to serve.
     * @param icon Shown as the tab's icon.
     */
    fun openContent(project: Project, content: MemoryContent, icon: Icon? = null) {
        // The tab opens on the content's own address, so its resources resolve under that origin.
        FileEditorManager.getInstance(project).openFile(BrowserFile(content.url, content, icon), true)
    }

    /** Add `https://` to text without a scheme so the browser treats it as an address. */
    fun normalize(text: String): String {
        val trimmed = text.trim()
        return if (Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:").containsMatchIn(trimmed)) trimmed else "https://$trimmed"
    }
}
