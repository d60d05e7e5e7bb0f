package cysara.core

/**
 * Edits an existing .qsf in place while keeping everything else untouched:
 * comments, ordering, node-name spelling, and name formatting (bracket escapes,
 * braces). We replace the minimal span — the pin token, or the whole line when
 * removing — rather than reserialising the file.
 */
object QsfEdit {
    /**
     * Bind [signal] to [pin] (or unbind when [pin] is null). When [exclusive],
     * also unbind any other signal already on [pin], so a pin ends up with at
     * most one signal driving it. When [cst], the file is parsed/written as
     * Gowin `IO_LOC` constraints instead of QSF `set_location_assignment`.
     */
    fun bind(text: String, signal: String, pin: String?, exclusive: Boolean = false, cst: Boolean = false): List<TextEdit> {
        val stmts = statements(text, cst)
        val mine = stmts.filter { it.assignment.signal == signal }
        // Only the first existing line for the signal is kept and retargeted; every other line for
        // it is deleted below.
        val recycle = if (pin != null) mine.firstOrNull() else null   // reuse line + name
        val edits = mutableListOf<TextEdit>()

        recycle?.let {
            // The pin span is inclusive, so end is last + 1 for the half-open TextEdit; an
            // unchanged pin yields no edit.
            if (it.assignment.pin != pin) edits += TextEdit(it.pinRange.first, it.pinRange.last + 1, pin!!)
        }

        val removeLines = mine.filter { it !== recycle }.toMutableList()
        if (exclusive && pin != null) {
            // Other signals on the same pin are removed only when exclusive; the signal's own
            // lines are already handled above.
            removeLines += stmts.filter { it.assignment.pin == pin && it.assignment.signal != signal }
        }
        // A set, since one line can be removed both as a duplicate and as an exclusive conflict;
        // editing it twice would corrupt offsets.
        val removalLines = removeLines.map { it.assignment.line }.toMutableSet()

        // QSF only: if there is a bare `PIN_` placeholder line that names *this*
        // signal, turn it into the real `PIN_<pin>` assignment in place instead
        // of dropping it and appending a duplicate elsewhere. (Gowin .cst has no
        // placeholder form.)
        val placeholders = if (cst) emptyList() else placeholderLines(text, signal)
        var placeholderFilled = false   // QSF only: consumed a placeholder? (CST appends a fresh line)
        if (pin != null && recycle == null && placeholders.isNotEmpty()) {
            val (line, afterPin) = placeholders.first()
            edits += TextEdit(afterPin, afterPin, pin)   // zero-length insert right after "PIN_"
            placeholderFilled = true
            // The filled placeholder must survive, or the insert would land inside a deleted line.
            removalLines.remove(line)
            placeholders.drop(1).forEach { removalLines += it.first }   // extra placeholders are stray
        } else {
            // Without a fill, placeholders for this signal are dropped, including on unbind.
            placeholders.forEach { removalLines += it.first }
        }

        removalLines.forEach { edits += lineRange(text, it, it - 1 in removalLines) }

        if (pin != null && recycle == null && !placeholderFilled) {
            // A newline is prepended only when the file lacks a trailing one, so the new line
            // never joins the last line.
            val sep = if (text.isNotEmpty() && !text.endsWith("\n")) "\n" else ""
            val line = if (cst) "IO_LOC \"$signal\" $pin;"
                       else "set_location_assignment PIN_$pin -to $signal"
            edits += TextEdit(text.length, text.length, "$sep$line\n")
        }
        // Descending start order lets apply splice back-to-front; a zero-length insert at text end
        // sorts first.
        return edits.sortedByDescending { it.start }
    }

    /**
     * A bare `set_location_assignment PIN_ -to <signal>` line: a placeholder
     * that names its signal but has no pin yet. Bind fills it in when the
     * signal has no real assignment.
     */
    private val placeholder = Regex("""^\s*set_location_assignment\s+PIN_\s+-to\s+"?([^"\s#]+)"?""")

    /**
     * Every assignment line that binds [pin], removed wholesale ([lineRange]).
     * Works for both QSF and Gowin `.cst`.
     */
    fun unbindPin(text: String, pin: String, cst: Boolean = false): List<TextEdit> =
        statements(text, cst).filter { it.assignment.pin == pin }.map { it.assignment.line }.distinct()
            .let { lines -> lines.map { lineRange(text, it, it - 1 in lines) } }.sortedByDescending { it.start }

    /** QSF or Gowin `IO_LOC` statements depending on the active [cst] kind. */
    private fun statements(text: String, cst: Boolean): List<QsfStatement> =
        if (cst) CstPins.statements(text) else Qsf.statements(text)

    /** Apply edits back-to-front so earlier offsets stay valid. */
    fun apply(text: String, edits: List<TextEdit>): String =
        edits.sortedByDescending { it.start }.fold(text) { t, e ->
            t.substring(0, e.start) + e.replacement + t.substring(e.end)
        }

    /**
     * Line index + offset just past `PIN_` for every bare-`PIN_` placeholder
     * naming [signal]. Inserting the pin there makes the line a real assignment
     * without disturbing its comment tail.
     */
    private fun placeholderLines(text: String, signal: String): List<Pair<Int, Int>> {
        val out = mutableListOf<Pair<Int, Int>>()
        var offset = 0
        text.split('\n').forEachIndexed { line, raw ->
            val m = placeholder.find(raw.substringBefore('#'))
            if (m != null) {
                val node = m.groupValues[1].trim('{', '}').replace("\\[", "[").replace("\\]", "]")
                // Plus 4 skips "PIN_" itself; indexOf finds the first "PIN_", the keyword's
                // because the regex anchors it first.
                if (node == signal) out += line to (offset + raw.indexOf("PIN_") + 4)
            }
            offset += raw.length + 1
        }
        return out
    }

    /** [previousRemoved]: the line before is removed too, and its range already ends with the '\n'. */
    private fun lineRange(text: String, line: Int, previousRemoved: Boolean): TextEdit {
        var start = 0
        // Walks line starts; a line index past the end wraps to offset 0, so callers pass indices
        // from parsing.
        repeat(line) { start = text.indexOf('\n', start) + 1 }
        val end = text.indexOf('\n', start)
        // The last line has no newline, so the preceding '\n' is taken instead, leaving no
        // trailing blank line; the ranges of one edit list never overlap.
        return if (end >= 0) TextEdit(start, end + 1, "")
            else TextEdit(if (previousRemoved) start else maxOf(0, start - 1), text.length, "")
    }
}
