/*
 * Decodes a delta-coded stream of per-node bit records into one address group and one value group
 * per edge. It also indexes graph nodes by a text key and collects the clock-entry nodes. `bits`
 * then turns a route, given as a list of hops, into a map from address to bit value. Every
 * recorded address appears in that map, starting at 0.
 */
package cysara.ep4ce6

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** 1 コンパイルのルーティングビット。
 *
 *  ノードごとに、辺ごとのビットレコード (アドレス差分 i32, sram1/sram2 の
 *  差分各 1 バイト、計 8 バイト) のグループが並ぶ。
 *
 *  値: sram1 の下位 bit が 1 で sram2 の下位 bit が 0 なら 0、それ以外は 1。 */
class RouteBits(val graph: RoutingGraph, asm: ByteArray,
    elementNames: Map<Int, String>) {
    val groups: Array<Array<LongArray>>             // ノード → 辺ごとのアドレス
    private val values: Array<Array<IntArray>>      // ノード → 辺ごとの値 (0/1)
    val addrs: LongArray                            // 関与アドレス (ソート済み)
    /** 要素キー → ノード番号。 */
    val byKey: Map<String, Int>
    private val clocks: IntArray                    // クロック入口ノード

    /** hops の各辺のビットを反映したアドレス → 値の表を返す。hops の行き先に
     *  現れないクロック入口は、辺以外のグループの 6 番目のアドレスを 1 にする。 */
    fun bits(hops: List<Pair<Int, Int>>): Map<Long, Int> {
        val p = HashMap<Long, Int>(addrs.size * 2).apply { for (a in addrs) put(a, 0) }
        val used = hops.map { it.second }.toHashSet()
        // A clock entry that no hop reaches sets index 5 of its flattened non-edge groups to 1.
        // Hops are applied afterwards, so their values win on any shared address.
        for (c in clocks) if (c !in used) {
            val bs = groups[c].drop(graph.fanout(c).size).flatMap { it.asList() }
            p[bs[5]] = 1
        }
        for ((a, b) in hops) {
            // Group `i` lines up with the position of `b` in `fanout(a)`. If `b` appears more than
            // once, `indexOf` picks the first.
            val i = graph.fanout(a).indexOf(b)
            require(i >= 0) { "no edge $a -> $b" }
            val g = groups[a][i]; val v = values[a][i]
            for (k in g.indices) p[g[k]] = v[k]
        }
        return p
    }

    init {
        val b = ByteBuffer.wrap(asm).order(ByteOrder.LITTLE_ENDIAN)
        // The system count is at byte 4. Records start at byte 12, and each system has a 6-byte
        // header with its group count at offset 4.
        val nsys = b.getInt(4)
        var o = 12
        var prevX = 0; var prevAddr = 0; var prevSram1 = 0; var prevSram2 = 0
        val groups = Array(nsys) { emptyArray<LongArray>() }
        val values = Array(nsys) { emptyArray<IntArray>() }
        val addrs = HashSet<Long>()
        repeat(nsys) { sys ->
            val nse = b.getShort(o + 4).toInt() and 0xFFFF; o += 6
            val deltas = IntArray(nse) { b.getShort(o + 2 * it).toInt() and 0xFFFF }; o += 2 * nse
            val nrec = b.getShort(o).toInt() and 0xFFFF; o += 2
            val xStarts = IntArray(nse)
            if (nse > 0) {
                // `prevX` carries over from one system to the next and is reset only when a system
                // has no groups.
                prevX += deltas[0]; xStarts[0] = prevX
                for (i in 1 until nse) xStarts[i] = xStarts[i - 1] + deltas[i]
            } else prevX = 0
            val addr = LongArray(nrec); val value = IntArray(nrec)
            repeat(nrec) {
                val q = o + 8 * it
                // The address and sram sums run across all systems. The sram deltas are signed
                // bytes.
                prevAddr += b.getInt(q); prevSram1 += asm[q + 4]; prevSram2 += asm[q + 5]
                addr[it] = prevAddr.toLong() and 0xFFFFFFFFL
                // A value is 0 only when sram1 is odd and sram2 is even.
                value[it] = if ((prevSram1 and 1) or ((prevSram2 and 1) shl 1) == 1) 0 else 1
                addrs += addr[it]
            }
            o += 8 * nrec
            // The starts are 1-based. For example, starts [1, 3] with nrec = 5 give bounds [0, 2,
            // 5], which makes groups of 2 and 3 records.
            val bounds = xStarts.map { it - 1 } + nrec
            groups[sys] = Array(bounds.size - 1) { i -> addr.copyOfRange(bounds[i], bounds[i + 1]) }
            values[sys] = Array(bounds.size - 1) { i -> value.copyOfRange(bounds[i], bounds[i + 1]) }
        }
        this.groups = groups; this.values = values
        this.addrs = addrs.toLongArray().also { it.sort() }

        val byKey = HashMap<String, Int>(graph.size * 2)
        val clk = ArrayList<Int>()
        for (n in 0 until graph.size) {
            val t = graph.tmpl(n)
            val el = elementNames[t.enum] ?: t.enum.toString()
            // When two nodes share a key, the later node overwrites the earlier one. An enum with
            // no name falls back to its number.
            byKey["$el ${graph.x[n]} ${graph.y[n]} ${t.z} ${t.index}"] = n
            if (el == "LAB_CLK" || el == "TB_IO_CLK") clk += n
        }
        this.byKey = byKey
        this.clocks = clk.toIntArray()
    }
}
