package cysara.ep4ce6

// Builds the signal segments for one net: it walks the parent wires, collects the sinks
// (local, path, OE, MAC, M9K, control and output ends) and then groups them into
// segments, and it also works out the clock trees for the net.
//
// Members used here and declared elsewhere in this class:
//   private fun node(t: String, x: Int, y: Int, z: Int, i: Int): Int?
//   private fun tIndex(n: Int): Int
//   private fun chain(parent: Map<String, String>, root: String, w0: String): List<Int>
class Design(
    private val data: Ep4ce6Db,
    private val pins: MutableMap<String, Any>,
    private val ports: LinkedHashMap<String, Pair<String, String>>,
    private val plls: LinkedHashMap<Pair<Int, Int>, MutableMap<String, Any>>,
    private val segs: LinkedHashMap<String, MutableList<Any>>,
    private val trees: LinkedHashMap<Any, Int>,
    private val clocks: LinkedHashMap<String, MutableMap<String, Any>>,
) {
    private var m9kConns: MutableList<List<Any>>? = null
    private lateinit var clkbufOut: Set<String>

    companion object {
        fun parseWire(w: String): Triple<Int, Int, String> {
            // Wires must have the form XnYn/name; anything else throws here.
            val m = Regex("""^X(\d+)Y(\d+)/(.*)$""").find(w)!!
            return Triple(
                m.groupValues[1].toInt(),
                m.groupValues[2].toInt(),
                m.groupValues[3],
            )
        }
    }

    // segs[net]: ["local", targetLe, sinkLe or ctrl, pin] or ["path", startNode, pathNodes, dest]
    private fun buildSegs(
        net: String,
        parent: Map<String, String>,
        root: String,
        byLoc: Map<Triple<Int, Int, Int>, MutableMap<String, Any>>,
    ) {
        val segsN = segs.getOrPut(net) { mutableListOf() }
        val seen = mutableSetOf<Int>()
        // each sink: ["local", targetLe, sink, pin] or ["path", chain, dest]
        val sinks = mutableListOf<List<Any?>>()

        for ((dst, src) in parent) {
            val (x, y, d) = parseWire(dst)
            val f = Regex("""^LE(\d+)_I(\d+)$""").find(d)
            var mbp = if (f == null) Regex("""^LE(\d+)_(M)(\d)$""").find(d) else null
            if (mbp != null) {
                val le0 = byLoc[Triple(x, y, mbp.groupValues[1].toInt())]!!
                val lt = m(le0["lut"])
                val o2 = le0["ff"]
                val ff = if (o2 != null) m(o2) else null
                val pm = mbp.groupValues[3]
                // The M input counts only with a forced LUT on M3, an arith LUT on M0-M2, or an FF
                // whose "as" is this net on M2.
                if (!(("force" in lt && pm == "3") ||
                        (lt["arith"] == true && pm in "012") ||
                        (ff != null && ff["as"] == net && pm == "2"))
                ) {
                    mbp = null
                }
            }
            if (f != null || mbp != null) {
                val result = f ?: mbp!!
                val le = byLoc[Triple(x, y, result.groupValues[1].toInt())]!!
                val p = if (mbp != null) mbp.groupValues[3].toInt()
                        else Regex("""^LE\d+_M(\d+)$""").find(parseWire(src).third)!!
                            .groupValues[1].toInt()
                val msrc = parent["X${x}Y${y}/LE${i(le["n"])}_M$p"]!!
                // An M input driven by an LE Q output adds no sink.
                if (!msrc.matches(Regex(""".*/LE\d+_Q$"""))) {
                    // Whatever follows the prefix must be a decimal node number, or toInt throws.
                    val s = parseWire(msrc).third.substring(1) // drop the one-letter prefix
                    val nd = s.toInt()
                    if (data.typeOf(nd) == "LOCAL") {
                        sinks += listOf("local",
                            byLoc[Triple(x, y, tIndex(nd))], le, p)
                    } else {
                        sinks += listOf("path", chain(parent, root, msrc),
                            listOf(le, p))
                    }
                }
            }
            val oeM = Regex("""^OE_(\w+)$""").find(d)
            if (oeM != null) {
                sinks += listOf("path", chain(parent, root, src), listOf("oe", oeM.groupValues[1]))
            }
            val macM = Regex("""^MAC_R(\d+)$""").find(d)
            if (macM != null) {
                sinks += listOf("path", chain(parent, root, src),
                    listOf("mac", x, y, macM.groupValues[1].toInt()))
            }
            val m9kM = Regex("""^M9K_(D\d+|WA\d+|RA\d+|BE\d+|CTRL\d+)$""").find(d)
            if (m9kM != null) {
                val g = m9kM.groupValues[1]
                if (!g.startsWith("CTRL")) {
                    sinks += listOf("path", chain(parent, root, src), listOf("m9k", x, y, g))
                }
                // remember every M9K input connection
                val conns = m9kConns ?: mutableListOf<List<Any>>().also { m9kConns = it }
                // Every M9K input is recorded here, CTRL ones included, across all nets built so
                // far.
                conns.add(listOf(net, x to y, d, chain(parent, root, src)))
                if (g.startsWith("CTRL")) {
                    sinks += listOf("path", chain(parent, root, src),
                        listOf("m9kctrl", x, y, g.substring(4).toInt()))
                }
            }
            val ctrlM = Regex("""^CTRL(\d)$""").find(d)
            if (ctrlM != null) {
                val nd = parseWire(src).third.substring(1).toInt()
                val cd = listOf("ctrl", x, y, ctrlM.groupValues[1].toInt())
                if (data.typeOf(nd) == "LOCAL") {
                    sinks += listOf("local", byLoc[Triple(x, y, tIndex(nd))], cd, null)
                } else {
                    sinks += listOf("path", chain(parent, root, src), cd)
                }
            }
            val outM = Regex("""^OUT_(\w+)$""").find(d)
            if (outM != null) {
                // Throws if no output port is assigned this pin.
                val name = ports.entries.first { (k, v) -> v.first == "output" && pins[k] == outM.groupValues[1] }.key
                val c = chain(parent, root, src)
                sinks += listOf("path", c, listOf("out", name))
                trees[listOf("out", name)] = c.last()
            }
            if (d in clkbufOut) {
                val c = linkedMapOf<String, Any>("cin" to chain(parent, root, src),
                    "out" to d.substring(1).toInt(), "paths" to mutableListOf<Any>())
                clocks[net] = c
                // a clock buffer whose input chain ends at tile index 4 is driven from the core:
                // it is marked as such and also routed as a clkctrl sink
                val cin = c["cin"] as List<Int>
                if (tIndex(cin.last()) == 4) { c["core"] = true
                    sinks += listOf("path", chain(parent, root, src), listOf("clkctrl", net))
                }
            }
        }

        for (s in sinks) {
            if (s[0] == "local") { segsN += s; continue }
            val c = @Suppress("UNCHECKED_CAST") (s[1] as List<Int>)
            val dst = s[2]
            var k = 0
            // Skip the leading nodes this net has already routed. For c = [1,2,3,4] with 1 and 2
            // seen, k = 2, so the segment starts at 2 and adds [3,4]. With nothing seen, it starts
            // at c[0], which is left out of the path.
            while (k < c.size && c[k] in seen) k++
            val start = if (k > 0) c[k - 1] else c[0]
            val path = if (k > 0) c.subList(k, c.size) else c.subList(1, c.size)
            // Local sinks never mark nodes as seen, so only earlier path sinks are shared.
            seen += c
            segsN += listOf("path", start, path.toList(), dst)
        }
        // getOrPut created the entry up front, so drop it when the net has no sinks.
        if (segsN.isEmpty()) segs.remove(net)

        // The clock ends of the net form its clock tree, each path starting at the buffer
        // output. A clock not driven from the core drops its regular segments; a core-driven
        // one keeps them so that its whole path stays occupied.
        val pllIn = plls.keys.map { (x, y) -> "X${x}Y${y}/n${node("PLL_CLKIN", x, y, 0, 0)}" }.toSet()
        val clkEnds = parent.keys.filter { it.matches(Regex(""".*/(LABCLK\d|M9K_CLKR?|MAC_CLK|OCLKS?_\w+|ICLK_\w+)$""")) }.toMutableList()
        if (net in clocks) clkEnds += parent.keys.filter { it in pllIn && data.typeOf(parseWire(parent[it]!!).third.substring(1).toInt()) == "BLK_CLK_BUF" }
        if (clkEnds.isNotEmpty()) {
            // A net with clock ends must already be in clocks, or this throws.
            val cl = clocks[net]!!
            if (cl["core"] != true) segs.remove(net)
            val tree = HashSet<Int>()
            // PLL input wires are used as they are; every other end is replaced by the wire that
            // feeds it.
            val mapped = clkEnds.map { if (it in pllIn) it else parent[it]!! }
            // Sorting fixes which end claims shared nodes first, so trees come out the same on
            // every run.
            for (e in mapped.toSortedSet()) {
                val c = chain(parent, root, e)
                // The buffer output must lie on the chain; otherwise indexOf gives -1 and subList
                // throws.
                val c2 = c.subList(c.indexOf(i(cl["out"])), c.size)
                var k = 0
                // Same sharing as the segments, but maxOf(k - 1, 0) keeps the branch node as the
                // path's first element. For c2 = [7,8,9] with 7 in the tree, the path is [7,8,9];
                // with 7 and 8, it is [8,9].
                while (k < c2.size && c2[k] in tree) k++
                @Suppress("UNCHECKED_CAST")
                (cl["paths"] as MutableList<Any>).add(c2.subList(maxOf(k - 1, 0), c2.size).toList())
                tree += c2
            }
        }
    }

}
