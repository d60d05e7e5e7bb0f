package cysara.blocks

import java.util.Locale

/**
 * Canvas placements for one file, in two independent maps:
 *  - [modules] keyed by module key (see [moduleKey]);
 *  - [cards] keyed by card key (see [cardKeys]).
 */
class Placement(
    val modules: Map<String, Frame> = emptyMap(),
    val cards: Map<String, Frame> = emptyMap(),
) {

    /** A rectangle; w/h default to 0. */
    data class Frame(val x: Double, val y: Double, val w: Double = 0.0, val h: Double = 0.0)

    fun withModule(key: String, frame: Frame) = Placement(modules + (key to frame), cards)
    fun withCard(key: String, frame: Frame) = Placement(modules, cards + (key to frame))

    fun isEmpty() = modules.isEmpty() && cards.isEmpty()

    fun encode(): String = buildList {
        modules.forEach { (k, f) -> add("m\t$k\t${encode(f)}") }
        cards.forEach { (k, f) -> add("c\t$k\t${encode(f)}") }
    }.joinToString("\n")

    /**
     * Locale.ROOT keeps the decimal point a dot, which the comma split in decode relies on; values
     * round to one decimal, so 12.34 comes back as 12.3.
     */
    private fun encode(frame: Frame) =
        listOf(frame.x, frame.y, frame.w, frame.h).joinToString(",") { "%.1f".format(Locale.ROOT, it) }

    companion object {
        fun decode(text: String?): Placement {
            val modules = HashMap<String, Frame>()
            val cards = HashMap<String, Frame>()
            for (line in (text ?: "").lines()) {
                val parts = line.split('\t')
                // Lines without exactly three tab-separated parts, including blank lines, are
                // ignored; a later line with the same kind and key overwrites an earlier one.
                if (parts.size != 3) continue
                // Numbers that fail to parse are dropped before the count check, so a line with
                // any bad number is skipped whole.
                val n = parts[2].split(',').mapNotNull(String::toDoubleOrNull)
                if (n.size != 4) continue
                val frame = Frame(n[0], n[1], n[2], n[3])
                when (parts[0]) {
                    "m" -> modules[parts[1]] = frame
                    "c" -> cards[parts[1]] = frame
                }
            }
            return Placement(modules, cards)
        }

        /** The key a module definition is placed by: the first field of its first row, else "module". */
        fun moduleKey(module: Block): String =
            module.rows.firstOrNull()?.fields?.firstOrNull()?.text ?: "module"

        /**
         * Per-card keys for the given mains, built from kind and content,
         * falling back to the index. Duplicates get a `~n` suffix so siblings
         * stay separately addressable.
         */
        fun cardKeys(mains: List<Block>): List<String> {
            val seen = HashMap<String, Int>()
            return mains.mapIndexed { i, m ->
                val base = when (m.kind) {
                    BlockKind.INSTANCE -> "inst:" + (m.fields.getOrNull(1)?.text ?: "#$i")
                    BlockKind.ASSIGN -> "assign:" + (m.fields.firstOrNull()?.text ?: "#$i")
                    BlockKind.ALWAYS, BlockKind.INITIAL ->
                        "${m.kind.name.lowercase()}:" +
                            BlockGroups.driven(m).sorted().joinToString(",").ifEmpty { "#$i" }
                    // With no names this yields a bare "decl:", and repeats fall to the ~n suffix.
                    BlockKind.DECLARATION -> "decl:" + BlockGroups.names(m).joinToString(",")
                    else -> "${m.kind.name.lowercase()}#$i"
                }
                // merge starts a key's count at 1 and adds one per repeat, so the third card with
                // key "inst:u1" becomes "inst:u1~3"; the first keeps the bare key.
                val n = seen.merge(base, 1, Int::plus)!!
                if (n == 1) base else "$base~$n"
            }
        }
    }
}
