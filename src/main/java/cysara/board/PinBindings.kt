package cysara.board

import cysara.core.BoardLayout
import cysara.core.PinAssignment
import cysara.qsf.TopPort

/**
 * The board↔design join that makes the Pin Planner. It is a pure, immutable view over the two
 * things the plan holds — the parsed [BoardLayout] and the assignments. It never mutates the plan
 * or the .qsf.
 *
 * [ports] is optional: when the project structure was read the bits are canonical; when it could
 * not be, the diagnostic falls back to [assignments]' own signal names, all of which are
 * necessarily *bound* (a bit with no pin is exactly the Unbound diagnostic's subject and a port
 * with no pin simply has no assignment to key off — fine, the user binds what they see).
 */
class PinBindings(
    val layout: BoardLayout,
    val ports: List<TopPort>?,
    val assignments: List<PinAssignment>,
) {

    enum class Status { OK, UNBOUND, CONFLICT, OFF_BOARD, UNKNOWN }

    /** One selectable bit: a scalar signal, or one bit of a bus. [port] is null only in the fallback
     *  when the assignment's own name is used (that → [Status.UNKNOWN], it has no canonical port). */
    data class Bit(val signal: String, val port: TopPort?)

    private val bySignal: Map<String, List<PinAssignment>> = assignments.groupBy { it.signal }
    private val byPin: Map<String, List<String>> =
        assignments.groupBy({ it.pin }, { it.signal }).mapValues { (_, signals) -> signals.distinct() }

    /** Every bit to list, in design order. Canonical port bits when known, else assignment names. */
    val bits: List<Bit> = run {
        val fromPorts = ports.orEmpty().flatMap { p -> p.bits.map { Bit(it, p) } }
        val known = fromPorts.map { it.signal }.toSet()
        // Assignment names with no matching port bit are appended after the port bits, so a stale
        // or misspelled signal still appears and can be rebound.
        fromPorts + bySignal.keys.filterNot { it in known }.map { Bit(it, null) }
    }

    /** Every designator to offer for binding: the board's own pins listed first — the safe ones —
     *  then any non-board pin the plan already references, so an off-board one stays selectable. */
    val pinChoices: List<String> = run {
        // A pin listed under several components is offered once, in board order.
        val board = layout.components.flatMap { c -> c.roles().map { it.first } }.distinct()
        board + assignments.map { it.pin }.distinct().filterNot { it in board }
    }

    /**
     * With several assignments only the first is reported; conflict() is what flags the others.
     */
    fun pinOf(signal: String): String? = bySignal[signal]?.firstOrNull()?.pin
    fun lineOf(signal: String): Int? = bySignal[signal]?.firstOrNull()?.line
    fun signalsAt(pin: String): List<String> = byPin[pin].orEmpty()
    fun role(pin: String): String = layout.pinRoles[pin]?.joinToString { it.role }.orEmpty()

    /** [signal] is assigned more than one pin, or two signals land on the same pin (a short). */
    fun conflict(signal: String): Boolean {
        val pins = bySignal[signal].orEmpty().map { it.pin }.distinct()
        // A single assignment whose pin is shared with another signal is still a conflict, from
        // either side.
        return pins.size > 1 || pins.any { signalsAt(it).size > 1 }
    }

    /**
     * Checks run in this order, so a bit that is both conflicting and off-board reports CONFLICT,
     * and an unknown bit never reaches the pin checks.
     */
    fun status(bit: Bit): Status = when {
        bit.port == null -> Status.UNKNOWN
        conflict(bit.signal) -> Status.CONFLICT
        pinOf(bit.signal) == null -> Status.UNBOUND
        !layout.pinRoles.containsKey(pinOf(bit.signal)) -> Status.OFF_BOARD
        else -> Status.OK
    }
}
