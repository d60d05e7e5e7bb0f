package cysara.core

/**
 * Overlays the project's pin assignments onto the board layout, indexed once at construction.
 */
class BoardMapping(
    val layout: BoardLayout,
    val assignments: List<PinAssignment>,
) {
    /** Assignments grouped by pin. */
    val byPin = assignments.groupBy { it.pin }

    /** Pins claimed by two or more distinct signals. */
    val duplicates: Map<String, List<PinAssignment>> =
        byPin.filterValues { list -> list.map { it.signal }.distinct().size > 1 }

    /** Assignments whose pin is not in the layout's pin roles. */
    val offBoard: List<PinAssignment> =
        assignments.filter { it.pin !in layout.pinRoles }

    /** Distinct signals assigned to [pin]. */
    fun signalsAt(pin: String): List<String> =
        byPin[pin].orEmpty().map { it.signal }.distinct()
}
