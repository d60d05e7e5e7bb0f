package cysara.license

import java.time.Instant

/**
 * Where the plugin stands against the hub. [Trial], [Licensed] and [Disabled] are allowed; the
 * rest are not.
 */
sealed class LicenseState {
    /**
     * Only Trial, Licensed and Disabled override this; every other state blocks the plugin.
     */
    open val allowed: Boolean get() = false

    data class Trial(val ends: Instant, val daysLeft: Int) : LicenseState() {
        override val allowed get() = true
    }

    data class Licensed(val until: Instant?, val organization: String? = null) : LicenseState() {
        override val allowed get() = true
    }

    /** The user has not signed in yet. */
    data object NeedsSignIn : LicenseState()

    /** Signed in but there is no usable license to act on. */
    data object NeedsConnection : LicenseState()

    /** The trial has ended and no license is held. */
    data object Expired : LicenseState()

    /** The seat's device cap is reached. */
    data object TooManyDevices : LicenseState()

    /** CysaRa is disabled for this project. */
    data object Disabled : LicenseState() {
        /**
         * Disabled counts as allowed, so the plugin is not blocked merely because it is turned
         * off.
         */
        override val allowed get() = true
    }
}
