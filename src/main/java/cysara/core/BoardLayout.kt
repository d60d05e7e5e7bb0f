package cysara.core

import kotlinx.serialization.Serializable

/**
 * A board's physical layout, as decoded from the bundled `layouts/<board>.json`.
 */
@Serializable
data class BoardLayout(
    val board: String,
    val width: Double,
    val height: Double,
    val source: String = "",
    /** Holes on the board, each given as a list of coordinates. */
    val holes: List<List<Double>> = emptyList(),
    val components: List<LayoutComponent>,
    val outlines: List<BoardOutline> = emptyList()
) {
    /**
     * Pin -> the role(s) it plays on this board, collected from every
     * component's roles in declaration order.
     */
    val pinRoles: Map<String, List<PinRole>> by lazy {
        // A pin used by several components keeps one entry per use, ordered by component and then
        // role order. Computed once on first access; later changes inside components are not seen.
        components
            .flatMap { c -> c.roles().map { it.first to PinRole(c, it.second) } }
            .groupBy({ it.first }, { it.second })
    }

    companion object {
        /** Decode a board's layout from the bundled assets, or null if unmapped. */
        fun bundled(boardId: String): BoardLayout? {
            // A missing resource yields null; malformed JSON still throws from decoding.
            val text = BoardLayout::class.java
                .getResource("/cysara/boards/layouts/$boardId.json")
                ?.readText(Charsets.UTF_8) ?: return null
            // Uses the shared format so every layout decodes with the same settings.
            return JsonFiles.format.decodeFromString(serializer(), text)
        }
    }

    /** The first component with at least three shift entries, or null. */
    val shiftChain: LayoutComponent?
        get() = components.firstOrNull { it.shift.size >= 3 }

    /** The first component of kind "clock", or null. */
    val clock: LayoutComponent?
        get() = components.firstOrNull { it.kind == "clock" }
}
