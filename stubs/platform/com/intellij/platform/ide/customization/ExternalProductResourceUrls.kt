// Stand-in for the IntelliJ Platform: where the product's updates, downloads, patches and help pages are; an
// application service that a plug-in may override.
package com.intellij.platform.ide.customization

import com.intellij.openapi.util.BuildNumber
import com.intellij.util.Url

interface ExternalProductResourceUrls {
    val updateMetadataUrl: Url?

    val downloadPageUrl: Url?

    val helpPageUrl: ((topicId: String) -> Url)?

    fun computePatchUrl(from: BuildNumber, to: BuildNumber): Url?
}
