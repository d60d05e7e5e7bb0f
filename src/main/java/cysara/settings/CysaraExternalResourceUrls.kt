package cysara.settings

import com.intellij.openapi.util.BuildNumber
import com.intellij.platform.ide.customization.ExternalProductResourceUrls
import com.intellij.util.Url
import com.intellij.util.Urls

/**
 * External product resource URLs.
 *
 * Update metadata, download page and patch URLs come from CysaraUpdates;
 * the help page for every topic is the same fixed URL.
 */
class CysaraExternalResourceUrls : ExternalProductResourceUrls {
    /**
     * Each getter reads CysaraUpdates on every access. The strings must already be URL-encoded for
     * newFromEncoded.
     */
    override val updateMetadataUrl: Url
        get() = Urls.newFromEncoded(CysaraUpdates.ideMetadata)

    override val downloadPageUrl: Url
        get() = Urls.newFromEncoded(CysaraUpdates.downloadPage)

    /**
     * The topic id is ignored, so every help topic opens HELP_URL.
     */
    override val helpPageUrl: ((String) -> Url)?
        get() = { _ -> Urls.newFromEncoded(HELP_URL) }

    companion object {
        // CYSARA Coder help page URL.
        const val HELP_URL = "https://docs-site.example/downloads"
    }

    /**
     * The patch URL depends on both the source and the target build.
     */
    override fun computePatchUrl(from: BuildNumber, to: BuildNumber): Url =
        Urls.newFromEncoded(CysaraUpdates.patch(from, to))
}
