package cysara.core

/**
 * The [BoardMapping] resolved against the model, for driving live, input-capable
 * execution.
 *
 * Construction is the gate: a mapped signal that is not a supported module port,
 * or that lies beyond the module's width, is simply dropped — [bits], [isInput]
 * and [inputLevels] then only ever carry resolvable signals.
 *
 * A signal may be a scalar (`clk`) or a bit-select (`a_in[0]`); a signal without
 * a numeric bit-select resolves to bit 0. Input levels and rendered states work
 * bitwise over packed [ModelPort] values.
 */
class LiveBinding(
    private val mapping: BoardMapping,
    ports: List<ModelPort>,
    private val chainLength: Int = 0,
) {
    /**
     * If two ports share a name, the later one wins.
     */
    private val byName = ports.associateBy { it.name }

    /** A resolvable signal: the port it belongs to and the bit it drives. */
    private class Bit(val port: String, val index: Int)

    /** The bit `signal` drives, or `null` if it does not resolve against the model. */
    private fun bit(signal: String): Bit? {
        val name = signal.substringBefore('[')
        /**
         * A signal with no bracket, or with a non-numeric select, resolves to bit 0: "a_in[3]"
         * gives 3, "clk" gives 0.
         */
        val index = signal.substringAfter('[', "").substringBefore(']').toIntOrNull() ?: 0
        val port = byName[name]
        /**
         * A negative index from a select like "x[-1]" passes the width check, so shifts in drive
         * and frame use it as given.
         */
        return if (port != null && port.supported && index < port.width) Bit(port.name, index) else null
    }

    /** Pin → the bit it drives, for every mapped signal that resolves. */
    private val bits: Map<String, Bit> =
        mapping.assignments.mapNotNull { a -> bit(a.signal)?.let { a.pin to it } }.toMap()

    /** Pin → the direction of the module port it drives. */
    private val directions: Map<String, ModelPort.Direction> =
        bits.mapValues { byName.getValue(it.value.port).direction }

    /** Whether `pin` drives one of the module's `IN` ports (drivable from the harness). */
    fun isInput(pin: String): Boolean = directions[pin] == ModelPort.Direction.IN

    /** A [PinFrame] for [step], sampling every resolvable simulated pin per state. */
    fun frame(
        step: InteractiveStep,
        inputs: Map<String, Char>,
    ): PinFrame =
        PinFrame(
            step.states.map { (weight, values) ->
                val levels = HashMap(inputs)
                for ((pin, b) in bits) {
                    // A bit is read as (value >>> index) & 1, so port value 0b101 with index 2
                    // gives '1'; simulated levels overwrite any same-pin entry from inputs.
                    values[b.port]?.let { levels[pin] = if ((it ushr b.index) and 1L == 1L) '1' else '0' }
                }
                // Expand the simulated 74HC595 chain onto its stage pins so the
                // rig can render the cascaded LED bank.
                values[HarnessChain.SAMPLE]?.let { packed ->
                    levels.putAll(ShiftChain.levels(chainLength, packed and Long.MAX_VALUE, packed < 0))
                }
                PinFrame.PinSample(weight, levels)
            },
        )

    /** The packed value `current[port]` with `pin`'s bit forced to `level`. */
    fun drive(
        pin: String,
        level: Boolean,
        current: Map<String, Long>,
    ): Pair<String, Long>? {
        val b = bits[pin] ?: return null
        // Output pins resolve but are never driven, so a call for them returns null just as for an
        // unmapped pin.
        if (!isInput(pin)) return null
        // A port missing from current starts from 0, so driving builds its value from all-low
        // bits.
        val old = current[b.port] ?: 0L
        // Only the target bit changes: old 0b0110 with index 1 and level false gives 0b0100.
        val updated = if (level) old or (1L shl b.index) else old and (1L shl b.index).inv()
        return b.port to updated
    }

    /** The input pins' current [0/1] levels, sampled from simulator port values. */
    fun inputLevels(values: Map<String, Long>): Map<String, Char> =
        bits
            .filterKeys { isInput(it) }
            .mapValues { (_, b) -> if ((((values[b.port] ?: 0L) ushr b.index) and 1L) == 1L) '1' else '0' }

    /** The module port a mapped `pin` drives, or `null` if it does not resolve. */
    fun portOf(pin: String): String? = bits[pin]?.port

    /**
     * The resolved shift-register harness from the profile's `shift_chain`, or
     * `null` if the profile has none or any of its first three pins does not
     * resolve against the model. An unresolved fourth pin is passed on as `null`.
     */
    fun chain(): HarnessChain? {
        val c = mapping.layout.shiftChain ?: return null
        // Each shift pin becomes a (port, bit) pair, or null when the pin does not resolve; a list
        // shorter than three entries fails in wired[1] or wired[2] rather than returning null.
        val wired = c.shift.map { bits[it]?.let { b -> b.port to b.index } }
        return HarnessChain(
            wired[0] ?: return null,
            wired[1] ?: return null,
            wired[2] ?: return null,
            wired.getOrNull(3),
            c.chainLength,
        )
    }
}
