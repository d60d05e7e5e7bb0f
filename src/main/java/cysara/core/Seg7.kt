/*
 * Produces per-digit segment masks for a time window of a PinTrace by delegating to PinFrame's
 * seg7.
 */
package cysara.core

/** Seven-segment inference from a PinTrace window. */
object Seg7 {
    fun lit(trace: PinTrace, digits: List<String>, segments: List<String>, activeLow: Boolean, from: Long, to: Long, digitActiveLow: Boolean = activeLow): IntArray =
        PinFrame.of(trace, from, to).seg7(digits, segments, activeLow, digitActiveLow)
}
