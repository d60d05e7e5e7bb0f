package cysara.account

/** An authenticated session with the cysara account service. */
data class Session(
    val token: String,
    val profile: Profile
)
