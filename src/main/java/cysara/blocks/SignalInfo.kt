package cysara.blocks

/** Display data for one signal. */
data class SignalInfo(
    val name: String,
    val label: String,
    val range: String?,
    val width: Int?,
    val value: Long? = null,
    val declaration: Declaration? = null,
)
