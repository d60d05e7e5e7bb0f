package cysara.license

import java.time.Instant

/** The claims carried by a license. */
data class LicenseClaims(
    val subject: String,
    val issuedAt: Instant,
    val expires: Instant,
    val machineId: String,
    val name: String,
    val trialEnds: Instant?,
    val entitlements: List<Entitlement>,
)
