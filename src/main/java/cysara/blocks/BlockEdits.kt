package cysara.blocks

import com.intellij.openapi.util.TextRange
import cysara.lang.VerilogTokens

/**
 * Text edits on Verilog source, each described by an [Op].
 *
 * Whitespace adapts to the context the block lands in (indentation,
 * one-line vs multi-line), and comments travel with the code they describe.
 */
object BlockEdits {

    sealed interface Op

    /** Replace one field's range (an edit-in-place write). */
    data class SetField(val range: TextRange, val text: String) : Op

    /**
     * Append a `parameter` to a module's `#(...)` list. An omitted value is
     * written as `0`.
     */
    data class AddParameter(val header: ModuleHeader, val text: String) : Op

    /** Remove a block and its attached comments. */
    data class Delete(val block: Block) : Op

    /** Insert a free-form fragment into a slot position. */
    data class Insert(
        val text: String, val context: BlockContext, val target: Slot, val index: Int,
    ) : Op

    /** Relocate a whole block (with its comments) to a slot position. */
    data class Move(val block: Block, val target: Slot, val index: Int) : Op

    /**
     * Set a port/parameter's width: rewrite its range for the new width, or
     * add the range when it has none. `1` removes the range.
     */
    data class SetWidth(val declaration: Declaration, val width: String) : Op

    /** The edited text, or null when [op] changes nothing or can't be applied.
     *  [unit] is the editor indent unit, used where the file has no
     *  indentation of its own to copy. */
    fun apply(file: BlockFile, op: Op, unit: String = "    "): String? = when (op) {
        is SetField -> op.text.takeIf { it.isNotBlank() && it != op.range.substring(file.text) }
            ?.let { op.range.replace(file.text, it) }
        is Delete -> removal(file, op.block)
        is Insert -> op.takeIf { it.context == it.target.context }
            ?.let { insertion(file.text, it.target, it.index, normalize(it.text.trim('\n')), unit) }
        is Move -> move(file, op, unit)
        is SetWidth -> setWidth(file.text, op.declaration, op.width)
        is AddParameter -> addParameter(file, op.header, op.text, unit)
    }

    /** The width text for [d]: a range written as `[X-1:0]` gives `X` verbatim,
     *  any other range gives [width], else the range's own text; without a
     *  range, [width] or `1`. */
    fun widthText(text: String, d: Declaration, width: Int?): String {
        // Any range that is not "X-1:0" is reported as the given width when one is known,
        // otherwise as its own text.
        d.range?.let { r ->
            val current = r.substring(text).trim().removePrefix("[").removeSuffix("]")
            // The lazy group with a fixed "-1:0" tail turns "WIDTH-1:0" into "WIDTH" and "8 - 1 :
            // 0" into "8". "[7:0]" does not match and falls through.
            Regex("""^\s*(.+?)\s*-\s*1\s*:\s*0\s*$""").matchEntire(current)?.let { return it.groupValues[1] }
            return width?.toString() ?: current
        }
        // Without a range, the declaration is one bit wide unless a width is given.
        return width?.toString() ?: "1"
    }

    private fun setWidth(text: String, d: Declaration, width: String): String? {
        val w = width.trim().removePrefix("[").removeSuffix("]").trim()
        // Brackets and spaces around the input are stripped, so "[8]" and " 8 " both mean 8.
        // Declarations with fixedWidth or no anchor for a range are never edited.
        if (w.isEmpty() || d.fixedWidth || d.rangeAnchor < 0) return null
        // A numeric width below 1 is refused.
        w.toIntOrNull()?.let { if (it < 1) return null }
        val range = d.range
        val old = range?.substring(text)?.trim()?.removePrefix("[")?.removeSuffix("]")
        // LSB of the old range: "[31:16]" gives 16. With no range or a non-numeric LSB, it is 0.
        val lsb = old?.substringAfterLast(':', "")?.trim()?.toIntOrNull() ?: 0
        val new = when (val n = w.toIntOrNull()) {
            // A non-numeric width with a colon is written as a full range, "a:b" as "[a:b]".
            // Otherwise it is treated as a bit count, "N" as "[N-1:0]".
            null -> if (w.contains(':')) "[$w]" else "[$w-1:0]"
            1 -> "" // one bit: no range
            // Keep the old LSB (dropping it would REBASE the bus: WIDTH 8 on
            // [31:16] is [23:16], not [7:0]).
            else -> "[${lsb + n - 1}:$lsb]"
        }
        val inherited = d.inheritsWith
        val edited = when {
            range != null && new.isEmpty() -> // drop the range and the spaces after it
                TextRange(range.startOffset, trimForward(text, range.endOffset)).replace(text, "")
            range != null -> range.replace(text, new)
            inherited != null -> // write the inherited prefix, then the range
                insert(text, d.rangeAnchor, "$inherited ${if (new.isEmpty()) "" else "$new "}")
            new.isEmpty() -> null
            else -> insert(text, d.rangeAnchor, "$new ")
        }
        // An edit that reproduces the text counts as no change.
        return edited?.takeIf { it != text }
    }

    private fun addParameter(file: BlockFile, header: ModuleHeader, input: String, unit: String): String? {
        // The regex takes a name, an optional "= value" and an optional trailing semicolon. "W =
        // 8;" gives name W and value 8, and "W" alone gives an empty value.
        val m = Regex("""^\s*([A-Za-z_][A-Za-z0-9_$]*)\s*(?:=\s*(.*?))?\s*;?\s*$""").matchEntire(input)
            ?: return null
        val name = m.groupValues[1]
        // A Verilog keyword can't be a parameter name.
        if (VerilogTokens.keywordNames.contains(name)) return null
        // The owning module is the MODULE block whose range holds the header's name end. With
        // none, the duplicate check is skipped.
        val module = file.blocks.firstOrNull {
            it.kind == BlockKind.MODULE && header.nameEnd in it.range.startOffset..it.range.endOffset
        }
        // A name the module already declares is refused.
        if (module != null && name in file.signals(module)) return null
        // An omitted `= value` is written as 0.
        val value = m.groupValues[2].ifBlank { "0" }
        val declaration = "parameter $name = $value"
        val t = file.text
        val open = header.paramsOpen
        val close = header.paramsClose
        val last = header.lastParameterEnd
        return when {
            // No `#(...)` at all: open one, the entry on its own line
            // indented by the unit.
            open == null || close == null ->
                insert(t, header.nameEnd, " #(\n$unit${declaration}\n)")
            // Empty list: replace whatever is between the parens.
            last == null -> TextRange(open, close).replace(t, declaration)
            // Multi-line: new line after the last entry, carrying that line's
            // indentation, clipped to the closing paren so the paren keeps its
            // own line.
            t.substring(open, close).contains('\n') -> {
                // lineEnd is clipped at close so a last entry that shares a line with ")" gets the
                // new line before the paren.
                val eol = lineEnd(t, last).coerceAtMost(close)
                // Insert the new line at eol first, then the comma at last: last lies before eol,
                // so that order keeps last valid after the first insert.
                insert(insert(t, eol, "\n${indentAt(t, last)}$declaration"), last, ",")
            }
            // One-line list: comma, one space, entry, keeping the line whole.
            else -> insert(t, last, ", $declaration")
        }
    }

    /**
     * Whether [block] may be dropped into [target] at [index]. Refused when
     * the contexts differ, when [target] lies inside [block], or when the drop
     * lands at one of [block]'s own two index positions in its own slot.
     */
    fun canDrop(file: BlockFile, block: Block, target: Slot, index: Int): Boolean {
        if (block.context != target.context || file.isInside(target, block)) return false
        val source = file.parentOf(block)
        if (source != target) return true
        val at = source.blocks.indexOf(block)
        // A block at position 2 dropped at 2 or 3 would land exactly where it already is.
        return index != at && index != at + 1 // same slot: only real reordering
    }

    private fun move(file: BlockFile, op: Move, unit: String): String? {
        if (!canDrop(file, op.block, op.target, op.index)) return null
        val source = file.parentOf(op.block)
        // This carries leading comments only from a list slot, matching removalRange, which cuts
        // the whole extent there. Elsewhere leading comments stay behind.
        val piece = piece(file.text, op.block, withLeading = source is ListSlot)
        val removed = removalRange(file, op.block)
        val afterCut = removed.first.replace(file.text, removed.second)
        // Slot offset → coordinates through the cut. A target INSIDE the cut
        // range has no coordinate: that drop is refused, never redirected.
        val delta = removed.second.length - removed.first.length
        val owner = op.target.owner
        val targetOwner = owner?.range?.startOffset?.let { offset ->
            when {
                offset >= removed.first.endOffset -> offset + delta
                // This returns from move itself, so the whole operation yields null.
                offset >= removed.first.startOffset -> return null
                else -> offset
            }
        }
        // Offsets and Block objects from file no longer describe afterCut, so the target is found
        // again in a fresh parse. It is matched by owner kind, the shifted start offset and the
        // same row.
        val reparsed = BlockParser.parse(afterCut)
        val target = if (owner == null) reparsed.root
            else reparsed.blocks.firstOrNull { it.kind == owner.kind && it.range.startOffset == targetOwner }
                ?.rows?.getOrNull(op.target.row)?.slot ?: return null
        // Within the same slot, a block moved toward a larger index is no
        // longer ahead of the drop point once it is cut, so the index drops
        // by one.
        val index = if (source == op.target && source.blocks.indexOf(op.block) < op.index) op.index - 1
            else op.index
        // The index is clamped because the reparsed slot holds one block fewer when the source was
        // this slot.
        return insertion(afterCut, target, index.coerceIn(0, target.blocks.size), piece, unit)
    }

    private fun removal(file: BlockFile, block: Block): String {
        val (range, replacement) = removalRange(file, block)
        return range.replace(file.text, replacement)
    }

    /** The text to cut for [block] and what replaces it — as ONE range
     *  replacement, so move can apply it to an already-edited document. */
    private fun removalRange(file: BlockFile, block: Block): Pair<TextRange, String> {
        val text = file.text
        val slot = file.parentOf(block)
        // In a list slot the block's whole extent goes; elsewhere its code
        // and the comments after it.
        val own = if (slot is ListSlot) block.extent
            else block.comments.filter { it.startOffset >= block.range.endOffset }
                .fold(block.range) { acc, c -> acc.union(c) }
        // A single-statement slot can't just vanish — leave an empty
        // statement behind; everything around [own] survives.
        if (slot is SingleSlot) return own to ";"
        // Whether the cut owns its lines decides whether whole lines, spaces before it, or spaces
        // after it are taken with it.
        val lineStart = lineStart(text, own.startOffset)
        val lineEnd = lineEnd(text, own.endOffset)
        val startsLine = text.substring(lineStart, own.startOffset).isBlank()
        val endsLine = text.substring(own.endOffset, lineEnd).isBlank()
        return when {
            // Only statement on its lines: take the whole lines, newline too.
            startsLine && endsLine -> TextRange(lineStart, minOf(text.length, lineEnd + 1)) to ""
            // Ends its line: take the spaces before it too.
            endsLine -> TextRange(trimBack(text, own.startOffset), own.endOffset) to ""
            // Inline entry: take the spaces after it too.
            else -> TextRange(own.startOffset, trimForward(text, own.endOffset)) to ""
        }
    }

    private fun insertion(text: String, slot: Slot, index: Int, piece: String, unit: String) = when (slot) {
        is ListSlot -> {
            val owner = slot.owner
            val ownerIndent = owner?.let { indentAt(text, it.range.startOffset) } ?: ""
            // The first sibling that owns its line, if any.
            val onOwnLine = slot.blocks.firstOrNull { startsLine(text, it.extent.startOffset) }
            // The file's own statement indentation, when the slot has any.
            // Otherwise one unit past the owner; no owner, no indentation.
            val statementIndent = when {
                onOwnLine != null -> indentAt(text, onOwnLine.extent.startOffset)
                owner == null -> ""
                else -> ownerIndent + unit
            }
            when {
                // Before slot [index]'s block: on lines of its own when that
                // block starts its line, else inline ahead of it.
                index < slot.blocks.size -> {
                    val at = slot.blocks[index].extent.startOffset
                    // The piece goes on whole lines before a block that starts its line, so the
                    // block keeps its own line and indent.
                    if (startsLine(text, at)) insert(text, lineStart(text, at), "${indented(piece, statementIndent)}\n")
                    else insert(text, at, "${indented(piece, indentAt(text, at), first = false)} ")
                }
                // After the slot's last block.
                slot.blocks.isNotEmpty() -> {
                    val end = slot.blocks.last().extent.endOffset
                    val eol = lineEnd(text, end)
                    when {
                        // The line goes on after the block: stay inline.
                        text.substring(end, eol).isNotBlank() ->
                            insert(text, end, " ${indented(piece, indentAt(text, end), first = false)}")
                        // Last line of the text: start a new line.
                        eol >= text.length -> insert(text, eol, "\n${indented(piece, statementIndent)}")
                        // Otherwise a line of its own after the block's line.
                        else -> insert(text, eol + 1, "${indented(piece, statementIndent)}\n")
                    }
                }
                // Empty slot without owner: the piece unindented on its own
                // line before the slot's close.
                owner == null -> insert(
                    text, slot.close,
                    (if (text.isNotEmpty() && !text.endsWith("\n")) "\n" else "") + "$piece\n",
                )
                // Empty slot with an owner: on the close's own line when it
                // has one, else open the gap onto indented lines.
                else -> {
                    val lineStart = lineStart(text, slot.close)
                    // The lineStart > open check keeps a close on the same line as the open from
                    // counting as owning its line.
                    val closeOwnsLine = lineStart > slot.open &&
                        text.substring(lineStart, slot.close).isBlank()
                    if (closeOwnsLine) insert(text, lineStart, "${indented(piece, statementIndent)}\n")
                    else TextRange(slot.open, slot.close)
                        .replace(text, "\n${indented(piece, statementIndent)}\n$ownerIndent")
                }
            }
        }
        // Statement slots are one position: empty ⇒ the piece replaces what
        // was there.
        is SingleSlot -> {
            // Indentation for replacements and fresh lines comes from the
            // slot anchor's line, not from where the statement sits.
            val ownerIndent = indentAt(text, slot.anchor)
            if (slot.blocks.isEmpty()) {
                // An inline statement stays inline; otherwise the piece takes
                // the statement's own indentation.
                val statement = slot.statement
                // Inline means the anchor and the statement share a line. The piece then takes the
                // anchor line's indentation.
                val inline = sameLine(text, slot.anchor, statement.startOffset)
                // Separate the piece from text directly before it.
                val sep = if (statement.startOffset > 0 &&
                    !text[statement.startOffset - 1].isWhitespace()) " " else ""
                statement.replace(
                    text, "$sep${indented(piece, if (inline) ownerIndent
                        else indentAt(text, statement.startOffset), first = false)}",
                )
            } else {
                // Joining an existing statement wraps both in begin/end, in
                // the order [index] asks for; the existing statement keeps
                // the comments after it.
                val existing = slot.blocks.single()
                // The existing statement's trailing comments go into the replaced range, so they
                // move into the begin/end along with it.
                val attached = existing.comments.filter { it.startOffset >= existing.range.endOffset }
                    .fold(existing.range) { acc, c -> acc.union(c) }
                val existingPiece = piece(text, existing, withLeading = false)
                // Index 0 puts the new piece first. Any other index puts it after the existing
                // statement.
                val ordered = if (index == 0) listOf(piece, existingPiece) else listOf(existingPiece, piece)
                val body = "begin\n" +
                    ordered.joinToString("\n") { indented(it, ownerIndent + unit) } +
                    "\n$ownerIndent" + "end"
                // A statement on the anchor's line takes a space before the
                // wrap; otherwise the wrap replaces the statement in place.
                val (range, lead) = if (text.substring(slot.anchor, existing.range.startOffset).isBlank()) {
                    TextRange(slot.anchor, attached.endOffset) to " $body"
                } else {
                    TextRange(existing.range.startOffset, attached.endOffset) to body
                }
                range.replace(text, lead)
            }
        }
    }

    /** The text a relocation carries: the code with its comments (the
     *  leading ones only when [withLeading]), normalized so the source
     *  indentation can't leak across columns. */
    fun piece(text: String, block: Block, withLeading: Boolean): String {
        val own = if (withLeading) block.comments
            else block.comments.filter { it.startOffset >= block.range.endOffset }
        val range = own.fold(block.range) { acc, c -> acc.union(c) }
        // The margin offered is the indentation of the first line's own line, which the
        // continuation lines usually share.
        return normalize(range.substring(text), indentAt(text, range.startOffset))
    }

    /** Strip a margin from the continuation lines, so the text re-indents as
     *  a unit at its new place: [base] when every non-blank continuation line
     *  starts with it, else the smallest indentation among them. A line
     *  indented less than the margin loses only the indentation it has;
     *  blank lines become empty. */
    fun normalize(source: String, base: String? = null): String {
        val lines = source.lines()
        // Single-line text has no continuation lines, so it comes back untouched.
        if (lines.size == 1) return source
        val continuation = lines.drop(1).filter { it.isNotBlank() }
        // base wins only when every non-blank continuation line starts with it. Otherwise the
        // margin is the smallest leading run of spaces and tabs, counted in characters, so a tab
        // and a space weigh the same.
        val margin = base?.takeIf { p -> continuation.all { it.startsWith(p) } }?.length
            ?: continuation.minOfOrNull { it.takeWhile { c -> c == ' ' || c == '\t' }.length }
            ?: 0
        return (listOf(lines[0]) +
            lines.drop(1).map { it.takeIf { l -> l.isNotBlank() }?.drop(minOf(margin, it.takeWhile { c -> c == ' ' || c == '\t' }.length)).orEmpty() }
        ).joinToString("\n")
    }

    /** Every non-blank line prefixed with [indent]; blank lines become empty.
     *  With [first] false the first line is left as it is, for text that
     *  already supplies its indentation. */
    private fun indented(piece: String, indent: String, first: Boolean = true): String =
        piece.lines().mapIndexed { i, l -> when {
            l.isBlank() -> ""
            // With first false, line 0 keeps whatever indentation the surrounding text already
            // gives it.
            i == 0 && !first -> l
            else -> indent + l
        } }.joinToString("\n")

    private fun insert(text: String, at: Int, piece: String) = text.substring(0, at) + piece + text.substring(at)

    private fun lineStart(text: String, offset: Int): Int {
        // Searching from offset - 1 keeps a newline at offset itself from counting. When there is
        // no newline, -1 + 1 gives 0.
        val nl = text.lastIndexOf('\n', offset - 1)
        return nl + 1
    }

    private fun lineEnd(text: String, offset: Int): Int {
        val nl = text.indexOf('\n', offset)
        return if (nl < 0) text.length else nl
    }

    private fun startsLine(text: String, offset: Int): Boolean = text.substring(lineStart(text, offset), offset).isBlank()
    private fun sameLine(text: String, a: Int, b: Int): Boolean = "\n" !in text.substring(minOf(a, b), maxOf(a, b))
    fun indentAt(text: String, offset: Int): String = text.substring(lineStart(text, offset)).takeWhile { it == ' ' || it == '\t' }
    private fun trimBack(text: String, offset: Int): Int {
        // Only spaces and tabs are skipped, so these never cross a newline.
        var k = offset
        while (k > 0 && (text[k - 1] == ' ' || text[k - 1] == '\t')) k--
        return k
    }
    private fun trimForward(text: String, offset: Int): Int {
        var k = offset
        while (k < text.length && (text[k] == ' ' || text[k] == '\t')) k++
        return k
    }
}
