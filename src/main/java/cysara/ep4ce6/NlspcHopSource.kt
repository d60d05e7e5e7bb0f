package cysara.ep4ce6

/** Supplies the hop values used by the NLSPC calculation. */
interface NlspcHopSource {
    /** RF values of the stage for [a] and [b], or null */
    fun stageRf(a: Int, b: Int): DoubleArray?
    /** RF values of the line for [a] and [b], keyed by character, or null */
    fun lineRf(a: Int, b: Int): Map<Char, DoubleArray>?
    /** line offsets, each chosen by [pick] */
    fun lineOffsets(pick: (DoubleArray) -> Double): DoubleArray
}
