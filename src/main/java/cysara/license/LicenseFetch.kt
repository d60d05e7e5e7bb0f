package cysara.license

/** Outcome of an issue call. */
sealed class LicenseFetch {
    /**
     * Holds the raw token returned by the Club.
     */
    data class Issued(val token: String) : LicenseFetch()

    /** 409: too many devices; [devices] lists the registered ones. */
    data class TooManyDevices(val devices: List<Device>) : LicenseFetch()

    /** 401/403: the caller must sign in again. */
    data object SignedOut : LicenseFetch()

    /**
     * Message text is already readable, such as an exception message or "HTTP 500".
     */
    data class Failed(val message: String) : LicenseFetch()
}
