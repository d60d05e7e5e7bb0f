package cysara.blocks

/** A row of [Segment]s, with an optional nested [Slot] and [Declaration]. */
class Row(
    val segments: List<Segment>,
    val slot: Slot? = null,
    val declaration: Declaration? = null,
) {
    /**
     * Buttons and labels are dropped, keeping segment order.
     */
    val fields: List<Field> get() = segments.filterIsInstance<Field>()
}
