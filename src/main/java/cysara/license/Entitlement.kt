package cysara.license

import java.time.Instant

/** One product the account holds. [ends] is null when it never ends. */
data class Entitlement(val product: String, val ends: Instant?) {

    /** Whether this entitlement grants access at [now]. */
    fun activeAt(now: Instant): Boolean = ends == null || now.isBefore(ends)
}
