package cysara.core

import kotlinx.serialization.Serializable

/**
 * A downloadable tool archive for one platform (`linux-x64`, `windows-arm64`, ...), pinned by its
 * SHA-256, with the address of the tool's licence text.
 */
@Serializable
data class ToolPackage(
    val version: String,
    val platform: String,
    val url: String,
    val sha256: String,
    val licenseUrl: String = "",
)
