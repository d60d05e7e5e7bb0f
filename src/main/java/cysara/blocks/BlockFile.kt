package cysara.blocks

import java.util.IdentityHashMap

class BlockFile(val text: String, val root: ListSlot) {

    private val parents = IdentityHashMap<Block, Slot>()
    private val signalTables = IdentityHashMap<Block, Map<String, SignalInfo>>()

    init {
        visit(this, root)
    }

    private fun visit(owner: BlockFile, slot: Slot) {
        for (b in slot.blocks) {
            // Identity keys let equal-looking blocks keep separate parents; root-level blocks map
            // to root.
            owner.parents[b] = slot
            for (s in b.slots) visit(owner, s)
        }
    }

    fun parentOf(block: Block): Slot = parents.getValue(block)

    val blocks: Sequence<Block> get() = sequence { visit(root) }

    // Pre-order walk: each block is yielded before the blocks in its slots.
    private suspend fun SequenceScope<Block>.visit(slot: Slot) {
        for (b in slot.blocks) {
            yield(b)
            for (t in b.slots) visit(t)
        }
    }

    /**
     * Walks outward from the slot's owning block through each parent block, so a slot counts as
     * inside every block that encloses it, including its own owner.
     */
    fun isInside(slot: Slot, block: Block): Boolean =
        generateSequence(slot.owner) { parents[it]?.owner }.any { it === block }

    /** Innermost module block enclosing [block] (inclusive). */
    fun moduleOf(block: Block?): Block? {
        var b = block
        while (b != null && b.kind != BlockKind.MODULE)
            b = parents[b]?.owner   // the parent *block* (null at root)
        return b
    }

    /**
     * Signals visible at [block]'s module; at the root, the union over every
     * top-level module. Cached per module.
     */
    fun signals(block: Block?): Map<String, SignalInfo> {
        val mod = moduleOf(block)
        // Each module's table is built once and reused; later edits to that module's blocks are
        // not reflected in the cached map.
        if (mod != null) return signalTables.getOrPut(mod) { BlockWidths.signals(mod) }
        // No enclosing module (top level): union of every top-level module's signals.
        val out = LinkedHashMap<String, SignalInfo>()
        for (m in root.blocks.filter { it.kind == BlockKind.MODULE })
            // putIfAbsent keeps the first module's entry when two top-level modules declare the
            // same name, so earlier modules win.
            for ((k, v) in signals(m)) out.putIfAbsent(k, v)
        return out
    }

    /** Names of signals whose declaration label is in any of [labels] near [block]. */
    fun signalsNear(block: Block?, labels: Set<String> = DECLARATION_LABELS): List<String> =
        signals(block).values.filter { it.label in labels }.map { it.name }

    /** Innermost block whose range contains [offset] (both ends inclusive). */
    fun blockAt(offset: Int): Block? =
        blocks.filter { it.range.startOffset <= offset && offset <= it.range.endOffset }.lastOrNull()

    companion object {
        val DECLARATION_LABELS = setOf(
            "decl.input", "decl.output", "decl.inout", "decl.wire", "decl.reg", "decl.integer",
            "decl.parameter", "decl.localparam", "decl.genvar", "decl.other",
        )
        val SIGNAL_LABELS = DECLARATION_LABELS - setOf("decl.parameter", "decl.localparam", "decl.genvar")
        val VARIABLE_LABELS = setOf("decl.output", "decl.reg", "decl.integer")
    }
}
