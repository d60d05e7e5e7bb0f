/*
 * Splits a trace's time window into intervals at pin-change points and stores each interval's pin
 * levels with its length as a weight. Those weights drive duty ratios and seven-segment lighting,
 * while level reads only the final interval.
 */
package cysara.core

/**
 * One 時間窓の各ピン状態を時刻で区間分割した時系列。区間ごとの値と継続時間を保持し、
 * デューティ比(=継続時間加重)で集計する。7セグは区間ごとに点灯セグ・点灯桁を取り出す(OR合成)。
 */
class PinFrame(val samples: List<PinSample>) {
    class PinSample(val weight: Long, val levels: Map<String, Char>)

    /**
     * Flooring at 1 keeps duty from dividing by zero when there are no samples.
     */
    private val total: Long = samples.sumOf { it.weight }.coerceAtLeast(1)

    /**
     * Gives the pin's level in the last interval, or null if there are no samples or that interval
     * lacks the pin.
     */
    fun level(pin: String): Char? = samples.lastOrNull()?.levels?.get(pin)

    /** 継続時間加重のデューティ比 [0,1]。どの区間にもピンがなければnull。 */
    fun duty(pin: String, on: Char): Double? {
        if (samples.none { it.levels.containsKey(pin) }) return null
        var acc = 0L
        for (s in samples) if (s.levels[pin] == on) acc += s.weight
        return acc.toDouble() / total
    }

    /** 7セグ masks：各区間の点灯セグ(segments順のbit)を点灯桁(digits順)にORする。digitsが空なら桁0に。 */
    fun seg7(
        digits: List<String>,
        segments: List<String>,
        activeLow: Boolean,
        digitActiveLow: Boolean = activeLow
    ): IntArray {
        val litLevel = if (activeLow) '0' else '1'
        val digitLevel = if (digitActiveLow) '0' else '1'
        val masks = IntArray(maxOf(1, digits.size))
        for (s in samples) {
            var seg = 0
            segments.forEachIndexed { i, net ->
                if (s.levels[net] == litLevel) seg = seg or (1 shl i)
            }
            // An interval with no lit segment cannot change any digit mask.
            if (seg == 0) continue
            if (digits.isEmpty()) masks[0] = masks[0] or seg
            digits.forEachIndexed { di, net ->
                if (s.levels[net] == digitLevel) masks[di] = masks[di] or seg
            }
        }
        return masks
    }

    companion object {
        private const val MAX_SAMPLES = 4000
        /** 時刻 [from,to) をピン変化点で区間分割。各区間の weight=区間長(最低1)、その区間のピン値で。 */
        fun of(trace: PinTrace, from: Long, to: Long): PinFrame {
            val pins = trace.boundPins
            // Putting from first makes the first interval start at the window start, and distinct
            // drops a change at exactly from.
            val bounds = (listOf(from) + trace.changes(pins, from, to)).distinct()
            // 区間数上限：超えるなら間引く。
            val edges = if (bounds.size > MAX_SAMPLES) {
                // For example, 9000 bounds give step 3, keeping indices 0, 3, 6 and so on, which
                // is 3000 edges.
                val step = bounds.size / MAX_SAMPLES + 1
                bounds.filterIndexed { i, _ -> i % step == 0 }
            } else bounds
            val samples = edges.mapIndexed { i, t ->
                val next = if (i + 1 < edges.size) edges[i + 1] else to
                val w = maxOf(1L, next - t)
                PinSample(w, pins.mapNotNull { c -> trace.level(c, t)?.let { c to it } }.toMap())
            }
            return PinFrame(samples)
        }
    }
}
