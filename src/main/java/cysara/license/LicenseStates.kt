package cysara.license

import java.time.Duration
import java.time.Instant

/**
 * The pure entitlement state machine: [evaluate] is a function of its inputs.
 */
object LicenseStates {

    /**
     * Slack for local-clock checks: only a reading further back than this counts as a rollback.
     */
    val CLOCK_TOLERANCE: Duration = Duration.ofHours(1)

    /** The entitlement that grants the plugin's features. */
    const val IDE = "ide"

    /**
     * [claims] is the held license, or `null` when there is none yet.
     *
     * [signedIn] is whether credentials are present; it decides between "sign in" and "waiting on
     * the connection", which a missing [claims] otherwise cannot.
     *
     * [lab] is the project admin's Lab licence, held separately from the account. A usable Lab
     * IDE entitlement yields [LicenseState.Licensed] for [labOrganization]; otherwise the account
     * decides.
     */
    fun evaluate(
        claims: LicenseClaims?,
        signedIn: Boolean,
        tooManyDevices: Boolean,
        now: Instant,
        latestSeen: Instant?,
        lab: LicenseClaims? = null,
        labOrganization: String? = null,
    ): LicenseState {
        // A Lab licence is only consulted when usable; one with no active IDE entitlement falls
        // through to the account rather than yielding a state.
        val labIde = lab?.takeIf { usable(it, now, latestSeen) }?.let { ideUntil(it, now) }
        // The Lab path skips sign-in and device checks entirely, so it wins even when the account
        // would need sign-in.
        if (labIde != null) return LicenseState.Licensed(labIde.getOrNull(), labOrganization)
        return account(claims, signedIn, tooManyDevices, now, latestSeen)
    }

    /** Not rolled back and not past expiry. */
    private fun usable(c: LicenseClaims, now: Instant, seen: Instant?): Boolean =
        !rolledBack(now, seen) && !rolledBack(now, c.issuedAt) && now.isBefore(c.expires)

    /** Until when the IDE entitlement holds, `null` meaning indefinitely; `null` result meaning
     *  none at all. */
    private fun ideUntil(c: LicenseClaims, now: Instant): Result<Instant?>? {
        val ide = c.entitlements.filter { it.product == IDE && it.activeAt(now) }
        if (ide.isEmpty()) return null
        // Wrapped in Result so an indefinite grant (null) stays distinct from no grant at all
        // (null return).
        return Result.success(if (ide.any { it.ends == null }) null else ide.maxOf { it.ends!! })
    }

    /**
     * The products granted by any of [tokens] that is still current.
     */
    fun entitlements(tokens: List<LicenseClaims?>, now: Instant): Set<String> =
        tokens.filterNotNull().filter { now.isBefore(it.expires) }
            .flatMap { c -> c.entitlements.filter { it.activeAt(now) }.map { it.product } }
            .toSet()

    private fun account(
        claims: LicenseClaims?,
        signedIn: Boolean,
        tooManyDevices: Boolean,
        now: Instant,
        latestSeen: Instant?,
    ): LicenseState {
        // Order matters: sign-in, then device cap, then token presence, so a signed-out user never
        // sees a device or connection state.
        if (!signedIn) return LicenseState.NeedsSignIn
        if (tooManyDevices) return LicenseState.TooManyDevices
        if (claims == null) return LicenseState.NeedsConnection
        // A clock turned back must not be honoured at all: the token's own date goes with it.
        if (rolledBack(now, latestSeen) || rolledBack(now, claims.issuedAt)) return LicenseState.NeedsConnection
        // Expiry is exclusive: at exactly the expiry instant the token is no longer honoured.
        if (!now.isBefore(claims.expires)) return LicenseState.NeedsConnection
        val ide = claims.entitlements.filter { it.product == IDE && it.activeAt(now) }
        if (ide.isNotEmpty()) {
            // Indefinite wins: one open-ended grant outlasts any number of dated ones.
            val until = if (ide.any { it.ends == null }) null else ide.maxOf { it.ends!! }
            return LicenseState.Licensed(until)
        }
        val trial = claims.trialEnds
        // A held IDE entitlement beats a running trial, which is only consulted when none is
        // active.
        if (trial != null && now.isBefore(trial)) {
            // Example: 1 day and 1 second left gives toDays 1, and 86400 < 86401 adds one, so 2
            // days; exactly 2 days gives 2.
            val left = Duration.between(now, trial)
            // Days left, rounded up.
            return LicenseState.Trial(trial, (left.toDays() + if (left.toDays() * 86400 < left.seconds) 1 else 0).toInt())
        }
        return LicenseState.Expired
    }

    /** A meaningfully-earlier reading than one that has already been observed. */
    fun rolledBack(now: Instant, seen: Instant?): Boolean = seen != null && now.isBefore(seen - CLOCK_TOLERANCE)
}
