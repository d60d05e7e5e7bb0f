package cysara.core

/**
 * Board pin levels read from a recorded waveform. Signals resolve through the
 * [BoardMapping]'s pin assignments, and a shift chain in the layout is replayed
 * from its recorded control nets.
 */
class PinTrace(val wave: Waveform, mapping: BoardMapping) {

    private class Bit(val signal: WaveSignal, val index: Int)

    private val bits: Map<String, Bit> = mapping.assignments
        .mapNotNull { a -> find(a.signal)?.let { a.pin to it } }
        .toMap()

    private val chainLength = mapping.layout.shiftChain?.chainLength ?: 0
    private val chain = replayChain(mapping)

    val endTime get() = wave.endTime
    val timescale get() = wave.timescale

    /** Every pin this trace can drive: mapped board nets plus, when there is one, the shift chain. */
    val boundPins: Set<String>
        get() = bits.keys + if (chain.isEmpty()) emptySet() else (0 until chainLength).map { ShiftChain.pin(it) }

    fun level(pin: String, time: Long): Char? {
        ShiftChain.index(pin)?.let { i ->
            if (chain.isEmpty() || i >= chainLength) return null
            var lo = 0
            var hi = chain.size - 1
            while (lo < hi) {
                // Rounding up keeps lo moving when hi = lo + 1, so the search ends on the last
                // entry at or before time; chain[0] is at time 0, so earlier times read the
                // initial state.
                val mid = (lo + hi + 1) / 2
                if (chain[mid].first <= time) lo = mid else hi = mid - 1
            }
            val (_, latch, floating) = chain[lo]
            // Bit i of the latch word is chain pin i, so pins at or beyond 64 would alias under
            // the shift; a floating entry reads as 'z' whatever the latch holds.
            return if (floating) 'z' else if (((latch ushr i) and 1L) == 1L) '1' else '0'
        }
        val b = bits[pin] ?: return null
        return bitOf(b.signal.valueAt(time), b.signal.width, b.index)
    }

    fun changes(pins: Collection<String>, from: Long, to: Long): List<Long> {
        val signals = pins.mapNotNull { bits[it]?.signal }.distinct()
        val times = signals.flatMap { s ->
            var i = s.indexAt(from) + 1
            buildList {
                while (i < s.changes.size && s.changes[i].time <= to) { add(s.changes[i].time); i++ }
            }
        } + if (pins.any { ShiftChain.index(it) != null }) {
            chain.map { it.first }.filter { it in (from + 1..to) }
        } else emptyList()
        return times.distinct().sorted()
    }

    /**
     * Replays the shift chain as a state machine, stepped at every edge of its data,
     * shift, latch or enable nets. Returns (time, latch, floating) entries, one for the
     * start and one for each time the outputs change.
     *
     * Levels are sampled at the edge.
     */
    private fun replayChain(mapping: BoardMapping): List<Triple<Long, Long, Boolean>> {
        val c = mapping.layout.shiftChain ?: return emptyList()
        if (chainLength == 0) return emptyList()
        // Data, shift and latch nets are all required; if any of them is unmapped the chain stays
        // empty and its pins are not bound.
        val b = c.shift.take(3).map { bits[it] ?: return emptyList() }
        val (dataBit, shiftBit, latchBit) = b
        val oe = c.shift.getOrNull(3)?.let { bits[it] }

        fun high(bit: Bit, t: Long) = bitOf(bit.signal.valueAt(t), bit.signal.width, bit.index) == '1'

        val times = listOfNotNull(shiftBit, latchBit, oe, dataBit)
            .flatMap { it.signal.changes.map { e -> e.time } }
            .distinct()
            .sorted()

        val sr = ShiftChain(chainLength)
        // Initial state at time 0: empty latch, floating if the enable net is high.
        val out = mutableListOf(Triple(0L, 0L, oe != null && high(oe, 0)))
        for (t in times) {
            sr.step(high(dataBit, t), high(shiftBit, t), high(latchBit, t))
            val floating = oe != null && high(oe, t)
            // Only output changes are recorded, so steps that move only the internal shift
            // register add no entry.
            if (out.last().second != sr.latch || out.last().third != floating) {
                out.add(Triple(t, sr.latch, floating))
            }
        }
        return out
    }

    /**
     * Resolves a signal name such as "pin" or "pin[2]" to a bit of a recorded signal:
     * first a vector wide enough for the index, else a one-bit signal whose name ends in
     * that index. Candidates with the same leaf name are ranked by hierarchy depth (two
     * dots first, then three, then one, then any other), then by name length.
     */
    private fun find(signal: String): Bit? {
        val base = signal.substringBefore('[')
        val idx = signal.substringAfter('[', "").substringBefore(']').toIntOrNull()
        val candidates = wave.signals
            .filter { it.name.leaf == base }
            .sortedWith(compareBy({ it.name.count { c -> c == '.' }.let { d -> when (d) { 1 -> 2; 2 -> 0; 3 -> 1; else -> 3 } } }, { it.name.length }))
        // Skips one-bit signals named like "pin[3]", which hold a single bit of a split vector
        // rather than a whole vector.
        val whole = candidates.firstOrNull { !(it.name.endsWith("]") && it.width <= 1) }
        if (whole != null && (idx == null || idx < whole.width)) return Bit(whole, idx ?: 0)
        // With no index this looks for a name ending in "[null]", so an unindexed name resolves
        // only through a whole signal.
        val scalar = candidates.firstOrNull { it.name.endsWith("[$idx]") && it.width == 1 }
        return scalar?.let { Bit(it, 0) }
    }

    private val String.leaf get() = substringAfterLast('.').substringBefore('[')

    companion object {
        /**
         * Bit [index] of a VCD vector value (LSB = 0). A value narrower than [width] is
         * padded on the left with `x` or `z` when it starts with one, else with `0`;
         * an index at or beyond [width] reads as `x`.
         */
        fun bitOf(value: String, width: Int, index: Int): Char {
            if (index >= width) return 'x'
            val lead = value.firstOrNull() ?: '0'
            val ext = if (lead == 'x' || lead == 'z') lead else '0'
            // For example value "1", width 4 gives "0001", while value "z1" gives "zzz1".
            val v = value.padStart(width, ext)
            return v[v.length - 1 - index]
        }
    }
}
