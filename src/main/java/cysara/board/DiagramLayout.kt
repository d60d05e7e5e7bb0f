/*
 * Builds a three-column wiring diagram from pin bindings, with unit blocks on the left and right
 * and the top-level block in the middle, and provides hit testing over it. Inside build, role pins
 * are grouped into blocks and split into columns by their links to top ports. The columns and the
 * top block's port rows are then sorted against each other by barycenter. Finally each column is
 * stacked vertically so its stubs sit near the port rows they link to. The returned list starts
 * with the top block. stubAt, headerAt and blockAt scan it from the end, so later blocks win.
 */
package cysara.board

import java.awt.geom.Point2D
import java.awt.geom.Rectangle2D
import cysara.qsf.TopPort

/**
 * 板上连线图的纯逻辑布局：从引脚绑定算出各方块（单元/顶层）的位置与端子 dy，以及命中测试。
 */
object DiagramLayout {
    const val ROW = 20.0
    const val HEADER = 26.0
    /**
     * Approximate width of one character, used to size blocks from title and label lengths.
     */
    const val CHAR = 7.0
    const val GAP = 200.0
    const val SPACING = 18.0
    /**
     * stubAt checks this id to split hits on the top block by half.
     */
    const val TOP_ID = "top"

    private val inputKinds = setOf("key", "switch", "clock")
    private val outputKinds = setOf("led", "seg7", "beep")
    /** 这些种类的元件合并成一个方块。 */
    private val merged = setOf("led", "key", "switch")

    /** 顶层引脚方向→侧：input 在左、其余在右。 */
    fun inputs(ports: List<TopPort>) = ports.filter { it.direction == "input" }
    fun outputs(ports: List<TopPort>) = ports.filter { it.direction != "input" }

    /** 端子的有效展开：≤8 位默认展开，「toggled」里的翻转之。 */
    fun expanded(port: TopPort, toggled: Set<String>) = ((port.width ?: 1) <= 8) != (port.name in toggled)

    enum class Side { LEFT, RIGHT }

    /**
     * dy is measured from the block's top. signal is set on single-bit and expanded bit rows, bus
     * only on a bus header row, and pin only on unit block rows.
     */
    data class Stub(val label: String, val side: Side, val dy: Double, val signal: String? = null,
                    val bus: TopPort? = null, val pin: String? = null, val indent: Boolean = false)

    data class Block(val id: String, val title: String, val x: Double, val y: Double, val w: Double, val h: Double,
                     val stubs: List<Stub>) {
        val bounds: Rectangle2D.Double get() = Rectangle2D.Double(x, y, w, h)
        val pins: List<String> get() = stubs.mapNotNull { it.pin }
        /**
         * Left-side stubs attach at the left edge and right-side stubs at the right edge.
         */
        fun point(s: Stub) = Point2D.Double(if (s.side == Side.LEFT) x else x + w, y + s.dy)
        fun moved(nx: Double, ny: Double) = copy(x = nx, y = ny)
    }

    /** 三列布局：左列方块、顶层块、右列方块；saved 中有位置的方块改用保存的位置。 */
    fun build(b: PinBindings, top: String, toggled: Set<String>, saved: Map<String, Point2D>): List<Block> {
        // roles holds (pin, role) pairs, and the pin is what signalsAt is queried with.
        data class Group(val id: String, val title: String, val kind: String, val roles: List<Pair<String, String>>)

        /** 顶块端子行：单比特一行；多比特端子一行总线行（▸/▾），展开时各比特成缩进子行。左右两列各自编号。 */
        fun rows(ports: List<TopPort>, side: Side): List<Stub> {
            val rows = mutableListOf<Stub>()
            for (p in ports) {
                if ((p.width ?: 1) > 1) {
                    val open = expanded(p, toggled)
                    // width is non-null here because width > 1. An open 8-bit bus named data gets
                    // the label "▾ data[7:0]".
                    rows.add(Stub("${if (open) "▾" else "▸"} ${p.name}[${p.width!! - 1}:0]", side, 0.0, bus = p))
                    if (open) for (sig in p.bits) rows.add(Stub(sig, side, 0.0, sig, indent = true))
                } else {
                    rows.add(Stub(p.name, side, 0.0, p.name))
                }
            }
            /**
             * dy is assigned by final index, so bus rows and their bit rows share one numbering.
             * For example, the third row gets 26 + 2.5 * 20 = 76.
             */
            return rows.mapIndexed { i, s -> s.copy(dy = HEADER + (i + 0.5) * ROW) }
        }

        // Three roles give 26 + 60 + 8 = 94.
        fun height(g: Group) = HEADER + g.roles.size * ROW + 8

        /** 按键值均值（重心）稳定排序；键为空的排在最后。 */
        fun <T> byBarycenter(items: List<T>, key: (T) -> List<Double>): List<T> =
            items.withIndex()
                .sortedWith(compareBy({ key(it.value).isEmpty() }, { key(it.value).average().let { a -> if (a.isNaN()) 0.0 else a } }, { it.index }))
                .map { it.value }

        /** 方块每个角色一行，标签为「角色  引脚」。 */
        fun block(g: Group, side: Side): Block {
            val stubs = g.roles.mapIndexed { i, (pin, role) ->
                Stub("$role  $pin", side, HEADER + (i + 0.5) * ROW, pin = pin)
            }
            // For example, a 10-character title needs 94 and a 12-character label needs 112, so
            // the width is 112.
            val w = maxOf(g.title.length * CHAR + 24, stubs.maxOf { it.label.length } * CHAR + 28)
            return Block(g.id, g.title, 0.0, 0.0, w, height(g), stubs)
        }

        val groups = LinkedHashMap<String, Group>()
        for (c in b.layout.components) {
            val roles = c.roles()
            if (roles.isEmpty()) continue
            // Components of a merged kind share one group keyed by the kind, and their roles are
            // appended in component order. Components without roles get no block.
            val id = if (c.kind in merged) c.kind else c.id
            groups[id] = groups[id]?.let { it.copy(roles = it.roles + roles) }
                ?: Group(id, if (c.kind in merged) c.kind.uppercase() else c.label, c.kind, roles)
        }
        val ports = b.ports ?: emptyList()
        val portIns = inputs(ports)
        val portOuts = outputs(ports)
        val inputBits = portIns.flatMap { it.bits }.toSet()
        val portBits = ports.flatMap { it.bits }.toSet()
        // 每组：(角色行号, 该行引脚上连到顶层端子的信号)。
        val links = groups.values.associate { g -> g.id to g.roles.withIndex()
            .flatMap { (i, pb) -> b.signalsAt(pb.first).filter { it in portBits }.map { i to it } } }
        // 按链到输入/输出端子的信号数分列：输入多的放左列，输出多的放右列；持平时按种类，再放到较矮的一列。
        val left = mutableListOf<Group>()
        val right = mutableListOf<Group>()
        for (g in groups.values) {
            // links has an entry for every group, so the non-null assertion holds here.
            val ls = links[g.id]!!
            val inCnt = ls.count { it.second in inputBits }
            val outCnt = ls.size - inCnt
            when {
                inCnt > outCnt -> left.add(g)
                outCnt > inCnt -> right.add(g)
                else -> when (g.kind) {
                    in inputKinds -> left.add(g)
                    in outputKinds -> right.add(g)
                    else -> if (left.sumOf { height(it) } <= right.sumOf { height(it) }) left.add(g) else right.add(g)
                }
            }
        }
        // These are reassigned after the first column sort, and bitRank reads whichever ordering
        // is current.
        var ins = portIns
        var outs = portOuts

        /** 两侧端子各比特在本侧的归一排位 (i+0.5)/n。 */
        fun bitRank(): Map<String, Double> {
            val m = LinkedHashMap<String, Double>()
            for (side in listOf(ins, outs)) {
                val bits = side.flatMap { it.bits }
                // Ranks are per side. With 4 bits they are 0.125, 0.375, 0.625 and 0.875.
                bits.forEachIndexed { i, sig -> m[sig] = (i + 0.5) / bits.size }
            }
            return m
        }

        /** 两列方块各自按所连端子比特排位的均值排序。 */
        fun orderColumns() {
            val rank = bitRank()
            for (col in listOf(left, right)) {
                val sorted = byBarycenter(col.toList()) { g -> links[g.id]!!.mapNotNull { rank[it.second] } }
                col.clear()
                col.addAll(sorted)
            }
        }

        // The first pass orders the columns by the ports' declared order.
        orderColumns()
        // 按方块引脚在列中的位次给信号排位，再据此重排两侧端子。
        val pinRank = LinkedHashMap<String, Double>()
        for (col in listOf(left, right)) {
            val total = col.sumOf { it.roles.size }.toDouble()
            var i = 0
            for (g in col) for (idx in g.roles.indices) {
                // i counts roles across the whole column. With 4 roles in total, the second role
                // ranks 0.375. A signal seen on several pins keeps the last rank.
                for ((pi, sg) in links[g.id]!!) if (pi == idx) pinRank[sg] = (i + 0.5) / total
                i++
            }
        }
        // Ports with no ranked bits go after the ranked ones, in their original order.
        ins = byBarycenter(portIns) { p -> p.bits.mapNotNull { pinRank[it] } }
        outs = byBarycenter(portOuts) { p -> p.bits.mapNotNull { pinRank[it] } }
        // 端子重排后再排一次方块列。
        orderColumns()
        val leftStubs = rows(ins, Side.LEFT)
        val rightStubs = rows(outs, Side.RIGHT)

        val topW = maxOf(top.length * CHAR + 40,
            ((leftStubs.maxOfOrNull { it.label.length } ?: 0) + (rightStubs.maxOfOrNull { it.label.length } ?: 0)) * CHAR + 56)
        // The height is at least one row even when there are no ports.
        val topH = HEADER + maxOf(leftStubs.size, rightStubs.size, 1) * ROW + 8

        // 各信号在顶块上的 dy；总线各比特另取总线行（已有单独行的不覆盖）。
        val stubY = LinkedHashMap<String, Double>()
        for (st in leftStubs + rightStubs) {
            st.signal?.let { stubY[it] = st.dy }
            // A bus row comes before its bit rows, so an expanded bit's own row then overwrites
            // the bus dy, while collapsed bits keep it.
            st.bus?.let { p -> p.bits.forEach { stubY.putIfAbsent(it, st.dy) } }
        }

        /**
         * 列内顺序不变，竖直位置用保序回归（PAVA）贴近各方块所连端子行的偏移均值，方块间隔 SPACING。
         * 第一个没有链接的方块及其后的方块依次接在后面；整列都没有链接时在顶块高度内居中。
         */
        fun stack(col: List<Group>, side: Side): List<Block> {
            val blocks = col.map { block(it, side) }
            // This is the block top y that puts each linked stub level with its port row, averaged
            // over links. It is null when no link has a row.
            val wanted: List<Double?> = col.mapIndexed { i, g ->
                links[g.id]!!.mapNotNull { (idx, sig) -> stubY[sig]?.let { it - blocks[i].stubs[idx].dy } }
                    .average().let { if (it.isNaN()) null else it }
            }
            // offs[i] is the stacked offset of block i. The last entry is the total height
            // including one trailing SPACING.
            val offs = blocks.runningFold(0.0) { acc, bl -> acc + bl.h + SPACING }
            // This is the count of leading blocks that have a target.
            val leftN = wanted.indexOfFirst { it == null }.let { if (it < 0) blocks.size else it }

            class Pool(var sum: Double, var count: Int, var size: Int) {
                val mean: Double get() = sum / count
            }

            val pools = ArrayDeque<Pool>()
            for (i in 0 until leftN) {
                // Subtracting the offset turns "keep order and spacing" into a non-decreasing
                // sequence, and a pool merges with its predecessor while their means decrease. For
                // example, targets 100 and 50 with a first block 94 high give values 100 and -62.
                // These merge to a mean of 19, so the blocks land at 19 and 131.
                pools.addLast(Pool(wanted[i]!! - offs[i], 1, 1))
                while (pools.size > 1 && pools[pools.size - 2].mean > pools.last().mean) {
                    val last = pools.removeLast()
                    pools.last().apply {
                        sum += last.sum
                        count += last.count
                        size += last.size
                    }
                }
            }
            val z = pools.flatMap { p -> List(p.size) { p.mean } }.mapIndexed { i, v -> v + offs[i] }.toMutableList()
            // The remaining blocks continue below the last placed one. If none was placed, the
            // whole stack is centred on topH.
            val t = z.lastOrNull()?.let { it + blocks[leftN - 1].h + SPACING } ?: ((topH - offs[blocks.size]) / 2)
            for (i in leftN until blocks.size) z.add(t + offs[i] - offs[leftN])
            return blocks.mapIndexed { i, bb -> bb.moved(0.0, z[i]) }
        }

        // Left-column blocks face the top block, so their stubs go on the right edge, and the
        // right column mirrors this.
        val leftBlocks = stack(left, Side.RIGHT)
        val rightBlocks = stack(right, Side.LEFT)
        val leftOuter = leftBlocks.maxOfOrNull { it.w } ?: 0.0
        val topX = leftOuter + GAP
        val topBlock = Block(TOP_ID, top, topX, 0.0, topW, topH, leftStubs + rightStubs)
        // Left blocks are right-aligned against leftOuter, and right blocks start GAP after the
        // top block.
        val placed = listOf(topBlock) + leftBlocks.map { it.moved(leftOuter - it.w, it.y) } +
            rightBlocks.map { it.moved(topX + topW + GAP, it.y) }
        val minY = placed.minOf { it.y }
        // Shifts everything so the highest block is at y = 0. A saved position then replaces both
        // x and y.
        return placed.map { it.moved(it.x, it.y - minY) }.map { b2 -> saved[b2.id]?.let { b2.moved(it.x, it.y) } ?: b2 }
    }

    /** 命中测试：落点距端子 8px 内即命中；否则 y 在端子行 10px 内且 x 落在方块宽度内也算命中。 */
    fun stubAt(blocks: List<Block>, p: Point2D): Pair<Block, Stub>? {
        // Reversed so that later blocks in the list are hit first.
        for (b in blocks.asReversed()) for (s in b.stubs) {
            val pt = b.point(s)
            if (pt.distance(p) <= 8.0) return b to s
            // Outside the 8px radius, a stub only matches within its 10px row band and inside the
            // block's width.
            if (kotlin.math.abs(p.y - pt.y) > 10.0 || p.x < b.x || p.x > b.x + b.w) continue
            // 顶块两侧都有端子：落点在左半只命中左侧端子，右半只命中右侧端子。
            if (b.id == TOP_ID && ((p.x < b.x + b.w / 2) != (s.side == Side.LEFT))) continue
            return b to s
        }
        return null
    }

    /**
     * Only the HEADER-high strip at the top of a block counts.
     */
    fun headerAt(blocks: List<Block>, p: Point2D): Block? =
        blocks.findLast { p.x in it.x..(it.x + it.w) && p.y in it.y..(it.y + HEADER) }

    fun blockAt(blocks: List<Block>, p: Point2D): Block? = blocks.findLast { it.bounds.contains(p) }
}
