package cysara.core

/**
 * Reads Quartus Settings File (.qsf) pin assignments, tolerating the variations
 * seen across Intel FPGA projects: both `X to Y` orderings, `"quoted names"`,
 * escaped bracket indices (`\[3\]`), `{braced names}`, and comments.
 *
 * Assignments we don't understand are ignored rather than failing.
 */
object Qsf {
    fun pins(text: String): List<PinAssignment> = statements(text).map { it.assignment }

    /**
     * Same parse, but keeps each assignment's position in [text] so the pin name
     * and node name can be replaced in place ([QsfEdit]).
     */
    fun statements(text: String): List<QsfStatement> {
        val out = mutableListOf<QsfStatement>()
        var offset = 0
        text.split('\n').forEachIndexed { line, raw ->
            val codeLen = raw.substringBefore('#').length
            // Only the text before the first '#' is matched, so a commented-out assignment never
            // counts; ranges stay valid because the code prefix starts at column 0 of the raw
            // line.
            val m = location.find(raw.substring(0, codeLen))
            if (m != null) {
                val token = m.groups[3] ?: m.groups[1]     // trailing `-to xxx` first, else the leading one
                val node = token?.value.orEmpty().trim('"', '{', '}').replace("\\[", "[").replace("\\]", "]")
                if (node.isNotEmpty()) {
                    // Group 2 is the pin token after "PIN_" and is always present on a match; for
                    // "PIN_AB12" the range covers "AB12", not the prefix.
                    val pinRange = m.groups[2]!!.range
                    val nodeRange = token!!.range
                    out += QsfStatement(
                        PinAssignment(node, m.groupValues[2].uppercase(), line),
                        offset + pinRange.first..offset + pinRange.last,
                        offset + nodeRange.first..offset + nodeRange.last,
                    )
                }
            }
            // The +1 accounts for the '\n' removed by split, keeping offset the absolute start of
            // the next line.
            offset += raw.length + 1
        }
        return out
    }

    private val location = Regex("""^\s*set_location_assignment\s+(?:-to\s+(\S+)\s+)?"?PIN_([A-Za-z0-9]+)"?(?:\s+-to\s+(\S+))?""")
}
