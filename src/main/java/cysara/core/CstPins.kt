package cysara.core

/**
 * Parses pin assignments ([PinAssignment]) from constraint text - pure parsing, no file IO (the
 * caller reads the text). Only the `IO_LOC` form is honoured, and anything after `//` on a line
 * is ignored:
 *
 * ```
 * IO_LOC "signal" PIN
 * ```
 */
object CstPins {
    fun pins(text: String): List<PinAssignment> = statements(text).map { it.assignment }

    fun statements(text: String): List<QsfStatement> {
        val result = mutableListOf<QsfStatement>()
        var offset = 0
        text.split('\n').forEachIndexed { i, raw ->
            val m = location.find(raw.substringBefore("//"))
            if (m != null) {
                // Group ranges are relative to this line; adding offset makes pinRange and
                // signalRange absolute positions in the whole text.
                val sig = m.groups[1]!!.range
                val pin = m.groups[2]!!.range
                result.add(
                    QsfStatement(
                        PinAssignment(m.groupValues[1], m.groupValues[2].uppercase(), line = i),
                        pinRange = (offset + pin.first)..(offset + pin.last),
                        signalRange =
                            (offset + sig.first)..(offset + sig.last),
                    )
                )
            }
            // Adds one for the newline removed by split, so offsets stay aligned; a "\r" left by
            // CRLF input is counted within raw.
            offset += raw.length + 1
        }
        return result
    }

    private val location =
        Regex("""^\s*IO_LOC\s+"([^"]+)"\s+([A-Za-z0-9]+)""")
}
