package cysara.core

import kotlinx.serialization.Serializable

/**
 * A part placed on the board layout at position (x, y).
 *
 * Pin keys are the physical socket keys printed on the board.
 */
@Serializable
data class LayoutComponent(
    val id: String,
    /** "header" | "bus" | "seg7" | else -> every pin gets the plain label. */
    val kind: String,
    /** Short component label used in pin roles. */
    val label: String,
    /** X position of the component. */
    val x: Double,
    /** Y position of the component. */
    val y: Double,

    // kind="header" / "bus": physical socket keys in wire order.
    val pins: List<String> = emptyList(),
    /** Legend text for header/bus pins. */
    val pinLabels: List<String> = emptyList(),

    // kind="seg7": physical keys for the digit selects and the segments A,B,C,D,E,F,G,DP.
    val digits: List<String> = emptyList(), // digit select pins
    val segments: List<String> = emptyList(), // in the order of SEGMENT_NAMES
    /** Common-anode (segments active-low). Common-cathode = false, the default. */
    val activeLow: Boolean = false,
    /** Digit select polarity; null when unset. */
    val digitActiveLow: Boolean? = null,

    // kind="seg7" driven by a shift register: physical keys in the order DS, SHCP, STCP, OE.
    val shift: List<String> = emptyList(),

    /** Frequency in Hz; 0 = unset. */
    val hz: Long = 0,
    /** Width; 0 = unset. */
    val w: Double = 0.0,
    /** Height; 0 = unset. */
    val h: Double = 0.0,
    val orientation: String = "",
    val flip: Boolean = false,
    /** Anchor side for the label relative to the component x/y position. */
    val labelSide: String = "",
    val pkg: String = "",
    /** Legend position; -1 = unset. */
    val legendX: Double = -1.0,
    val legendY: Double = -1.0,
) {
    /**
     * Chain length when shift pins are set: one more than the highest chain
     * index found in digits/segments. 0 when there are no shift pins.
     */
    val chainLength: Int
        get() {
            if (shift.isEmpty()) return 0
            // ShiftChain.index returns null for keys that are not chain positions, so those are
            // skipped; if none match, the length is 0 even with shift pins set.
            return (digits + segments).mapNotNull { ShiftChain.index(it) }.maxOrNull()?.plus(1) ?: 0
        }

    /**
     * Role label for each pin of the component, as (pin key, `<label>·<role>`) pairs.
     */
    fun roles(): List<Pair<String, String>> = when (kind) {
        "header" -> pins.mapIndexedNotNull { i, p ->
            if (isPin(p)) p to pinRole(i) else null
        }
        "bus" -> pins.mapIndexed { i, p -> p to "$label·${pinLabels.getOrElse(i) { i.toString() }}" }
        "seg7" -> {
            // With shift pins set, only the shift keys get roles; digit and segment keys are left
            // out.
            if (shift.isNotEmpty()) shift.mapIndexed { i, p ->
                p to "$label·${SHIFT_NAMES.getOrElse(i) { i.toString() }}"
            } else {
                // Only the segment list indexes SEGMENT_NAMES directly, so more than eight segment
                // keys throws IndexOutOfBoundsException.
                digits.mapIndexed { i, p -> p to "$label·W$i" } +
                    segments.mapIndexed { i, p -> p to "$label·${SEGMENT_NAMES[i]}" }
            }
        }
        else -> pins.map { it to label }
    }

    /**
     * A blank or missing legend falls back to a 1-based number, e.g. label "J1" at index 0 gives
     * "J1-1".
     */
    fun pinRole(i: Int): String {
        val r = pinLabels.getOrNull(i)
        return if (!r.isNullOrEmpty()) "$label·$r" else "$label-${i + 1}"
    }

    companion object {
        val SEGMENT_NAMES = listOf("A", "B", "C", "D", "E", "F", "G", "DP")
        /**
         * Positions line up with the shift list, so pin 0 is DS; extra pins fall back to their
         * index.
         */
        val SHIFT_NAMES = listOf("DS", "SHCP", "STCP", "OE")
        /**
         * Matches one or two capitals then one or two digits ("A0", "GP15"), or one to three bare
         * digits ("5", "120"); "GND" and "VCC" do not match.
         */
        private val pinName = Regex("^[A-Z]{1,2}[0-9]{1,2}$|^[0-9]{1,3}$")

        /** Whether the name looks like a physical pin rather than a named net. */
        fun isPin(name: String): Boolean = pinName.matches(name)
    }
}
