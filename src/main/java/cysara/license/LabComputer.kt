package cysara.license

/** The computer registered by a lab activation. */
data class LabComputer(
    val id: String,
    val name: String?,
    val organization: String?,
    val poolEndsAt: String?,
)
