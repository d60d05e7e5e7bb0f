package cysara.core

// A chain of 74HC595 shift registers. Bits shift in on SH rising edges and only
// reach the parallel outputs when ST rises.
class ShiftChain(val length: Int) {

    /**
     * A shift by 64 or more would wrap in Kotlin, so full width uses an all-ones mask.
     */
    private val mask = if (length >= 64) -1L else (1L shl length) - 1L

    /** The series bit string, newest bit in the LSB. */
    var shift = 0L
        private set

    /** The parallel outputs, QP0..QP{length-1}. Only ever changes on a ST rising edge. */
    var latch = 0L
        private set

    private var sh = false
    private var st = false
    private var ds = false

    /** Clock the chain with this frame's pin levels. */
    fun step(dsNow: Boolean, shNow: Boolean, stNow: Boolean) {
        // Commit first, from the bits shifted in before this frame.
        if (stNow && !st) {
            // Latch takes the shift value from before this frame's SH edge, so when SH and ST rise
            // together the newly shifted bit is not latched yet.
            latch = shift
        }
        if (shNow && !sh) {
            // Shifts in the DS level held at the previous step, not dsNow. Length 4, shift 0b1011
            // with ds set gives 0b0111: the top bit falls off through mask.
            shift = ((shift shl 1) or (if (ds) 1L else 0L)) and mask
        }
        sh = shNow
        st = stNow
        ds = dsNow
    }

    companion object {
        fun pin(k: Int) = "595.$k"

        fun index(pin: String): Int? =
            if (pin.startsWith("595.")) pin.removePrefix("595.").toIntOrNull() else null

        /** The register as settable levels: "595.0" → '1'; every pin is 'z' when floating. */
        fun levels(length: Int, latch: Long, floating: Boolean) = (0 until length).associate { k ->
            pin(k) to when {
                // Floating takes precedence over the latch value, so a floating chain reports
                // every pin as 'z'.
                floating -> 'z'
                (latch ushr k) and 1L == 1L -> '1'
                else -> '0'
            }
        }
    }
}
