package cysara.core

/** FPGA-label name for a pin: bare if it starts with a digit ("83"), otherwise prefixed ("PIN_A7"). */
fun pinLabel(pin: String): String = if (pin.first().isDigit()) pin else "PIN_$pin"

/**
 * Parses a pin-constraint file's text into pin assignments, dispatching on format:
 * a .cst file is routed to [CstPins], anything else to [Qsf].
 */
fun constraintPins(text: String, cst: Boolean): List<PinAssignment> =
    if (cst) CstPins.pins(text) else Qsf.pins(text)
