package cysara.course

/** A lesson download: its URL, the asset's expected SHA-256 and size, and an optional expiry. */
data class DownloadTicket(val url: String, val sha256: String, val size: Long, val expiresAt: String?)
