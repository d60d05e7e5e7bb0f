package cysara.browser

import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.testFramework.LightVirtualFile
import cysara.CysaraBundle
import javax.swing.Icon

/**
 * A read-only virtual file for a browser tab: [startUrl] is loaded from the network when
 * [content] is null, otherwise it is served from the in-memory [content].
 */
class BrowserFile(
    val startUrl: String,
    val content: MemoryContent? = null,
    /** The tab's icon; null for the default one. */
    val icon: Icon? = null,
) : LightVirtualFile(CysaraBundle.message("browser.tab"), PlainTextFileType.INSTANCE, "") {

    /**
     * The page's document title as reported by JCEF. Volatile: written on CEF's thread,
     * read on the EDT.
     */
    @Volatile
    var pageTitle: String? = null

    /**
     * The file carries only an empty text body, so it is marked read-only to keep that text from
     * being edited.
     */
    init {
        isWritable = false
    }
}
