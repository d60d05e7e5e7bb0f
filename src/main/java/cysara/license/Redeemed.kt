/*
 * Redemption result; dates and classroom may be null.
 */
package cysara.license

data class Redeemed(
    val alreadyRedeemed: Boolean,
    val organization: String,
    val products: List<String>,
    val startsAt: String?,
    val endsAt: String?,
    val classroom: String?,
)
