/*
 * Carries the blocking license state, with the gate's reason as message.
 */
package cysara.license

class LicenseRequiredException(val state: LicenseState) : IllegalStateException(LicenseGate.reason(state))
