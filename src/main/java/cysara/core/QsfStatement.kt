package cysara.core

/**
 * One `set_location_assignment` statement located in a .qsf source, with the
 * character ranges of its editable parts: the pin token (replace just this span
 * to rebind) and the node-name token (preserved verbatim).
 */
data class QsfStatement(val assignment: PinAssignment, val pinRange: IntRange, val signalRange: IntRange)

