package cysara.blocks

import cysara.lang.VerilogTokens

/** Buckets a module's declarations by their main block. */
object BlockGroups {
    /** A main block and the declaration blocks it owns. */
    class Card(val main: Block, val declarations: List<Block>)

    /**
     * A module split into its cards and its independent signals.
     * [signals] are declarations no main block owns.
     */
    class Grouping(val cards: List<Card>, val signals: List<Block>)

    /** The names a declaration block declares. */
    fun names(d: Block): List<String> = d.rows.flatMap { r ->
        val dec = r.declaration
        if (dec == null) emptyList()
        else BlockWidths.declare(dec.label, dec.keyword, dec.text, emptyMap()).map { it.name }
    }

    /** The signals a main block drives. */
    fun driven(main: Block): Set<String> = when (main.kind) {
        // An assign drives its target.
        BlockKind.ASSIGN -> targets(main)
        // A declaration that is a main block drives the names it declares.
        BlockKind.DECLARATION -> names(main).toSet()
        // Everything an always/initial drives, whatever it nests:
        // nonblocking and blocking assignments at any depth.
        BlockKind.ALWAYS, BlockKind.INITIAL ->
            descendants(main)
                .filter { it.kind == BlockKind.NONBLOCKING || it.kind == BlockKind.BLOCKING }
                .flatMap { targets(it) }.toSet()
        else -> emptySet()
    }

    /** The identifiers named in the fields of an instance's rows after the first. */
    private fun connected(instance: Block): Set<String> =
        instance.rows.drop(1).flatMap { r -> r.segments.filterIsInstance<Field>().flatMap { identifiers(it.text) } }.toSet()

    /**
     * Splits a module by ownership: each declaration under the main block
     * that drives it, the rest as loose signals.
     */
    fun of(module: Block): Grouping {
        // Only the module's first slot is scanned; a module with no slots yields no cards and no
        // signals.
        val items = module.slots.firstOrNull()?.blocks.orEmpty()
        val declarations = items.filter { it.kind == BlockKind.DECLARATION }
        val drivers = HashMap<String, Block>()

        // A wire with an initializer is a main block, so it gets its own card and never counts as
        // a loose declaration.
        val mains = items.filter { it.kind != BlockKind.DECLARATION || drivesItself(it) }

        // A signal's owner is the main block that drives it; the first driver wins.
        for (main in mains) {
            for (name in driven(main)) {
                // Main blocks are visited in source order, so a signal driven by two blocks
                // belongs to the earlier one.
                drivers.putIfAbsent(name, main)
            }
        }
        // An instance doesn't drive a signal, it joins one. It claims a signal
        // only if no main block drives it and a declaration here names it.
        for (instance in mains.filter { it.kind == BlockKind.INSTANCE }) {
            for (name in connected(instance)) {
                // A name already owned by a driver is skipped, and among instances the first to
                // reach an unowned name keeps it.
                if (name !in drivers && declares(declarations, name)) drivers[name] = instance
            }
        }

        // Every card first, even ones that drive nothing.
        val byMain = LinkedHashMap<Block, MutableList<Block>>()
        mains.forEach { byMain[it] = mutableListOf() }

        val signals = mutableListOf<Block>()
        for (d in declarations) {
            // A declaration that is itself a main block already has its own card.
            if (d in byMain) continue
            // A declaration owned by nothing maps to null here, so a declaration naming one owned
            // and one unowned signal has two owners and goes to signals.
            val owners = names(d).map { drivers[it] }.distinct()
            // getValue cannot fail because every owner stored in drivers is drawn from mains, and
            // each main has an entry.
            owners.singleOrNull()?.let { byMain.getValue(it).add(d) } ?: signals.add(d)
        }
        return Grouping(byMain.map { (main, decls) -> Card(main, decls) }, signals)
    }

    /**
     * A wire declaration with an initializer drives its own net, so it is a
     * main block rather than a lone declaration.
     */
    private fun drivesItself(d: Block): Boolean =
        d.rows.firstOrNull()?.declaration?.label == "decl.wire" &&
            d.rows.any { r -> r.segments.any { s -> s is Label && s.key == "decl.init" } }

    /** Whether any of [declarations] declares [name]. */
    private fun declares(declarations: List<Block>, name: String): Boolean =
        declarations.any { names(it).contains(name) }

    /** The signals a block targets: the identifiers of its first signal field. */
    private fun targets(b: Block): Set<String> =
        b.fields.firstOrNull { it.kind == FieldKind.SIGNAL }?.text?.let { identifiers(it) }.orEmpty().toSet()

    /**
     * Depth-first preorder: each block is followed by its own descendants before its next sibling.
     */
    private fun descendants(b: Block): List<Block> = b.slots.flatMap { s ->
        s.blocks.flatMap { listOf(it) + descendants(it) }
    }

    /**
     * The identifiers in a condition or expression that aren't keywords,
     * with anything inside a select's brackets skipped.
     */
    fun identifiers(text: String): List<String> {
        val names = mutableListOf<String>()
        // depth counts open brackets, so in a[i][j] both i and j are skipped while a is kept.
        var depth = 0
        // identifiers and the brackets that start and end a select
        for (m in "[A-Za-z_][A-Za-z0-9_$]*|[\\[\\]]".toRegex().findAll(text)) {
            when (m.value) {
                "[" -> depth++
                "]" -> depth--
                else -> if (depth == 0 && m.value !in VerilogTokens.keywordNames) names.add(m.value)
            }
        }
        // Duplicates are kept in order, so a + a yields two entries.
        return names
    }
}
