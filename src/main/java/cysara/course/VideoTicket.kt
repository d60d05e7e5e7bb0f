package cysara.course

/** Video URL with an optional expiry time. */
data class VideoTicket(val url: String, val expiresAt: String?)
