package cysara.ep4ce6

import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.LinkedHashSet

class Design(private val graph: RoutingGraph) {
    // ports from IBUF/OBUF cells
    val ports = LinkedHashMap<String, Pair<String, String?>>() // name -> (dir, net)
    val inoutIn = LinkedHashMap<String, String>() // bidir: port -> input net
    val portOe = LinkedHashMap<String, String>() // bidir: port -> OE net name
    var inReg: LinkedHashMap<String, Int?>? = null
    var inRegClk: LinkedHashMap<String, String>? = null
    var outReg: LinkedHashMap<String, Int?>? = null
    var outRegClk: LinkedHashMap<String, String>? = null
    var outConst: LinkedHashMap<String, Int>? = null // name -> CONST value (binary)
    var openDrain: LinkedHashSet<String>? = null
    var outInv: java.util.LinkedHashSet<String>? = null
    var oeInv: java.util.LinkedHashSet<String>? = null
    val macs = LinkedHashMap<Pair<Int, Int>, Map<String, Any?>>() // (x,y) -> blk
    val plls = LinkedHashMap<Pair<Int, Int>, Map<String, Any?>>() // (x,y) -> blk
    val m9kBlocks = LinkedHashMap<Pair<Int, Int>, Map<String, Any?>>() // (x,y) -> blk

    // first bit of a net -> its ROUTING attribute
    val routing = LinkedHashMap<String, String>()
    val hops = ArrayList<Pair<Int, Int>>()
    var routedNets = LinkedHashSet<String>()
    var clkbufOut: Set<String> = emptySet()

    private fun load(json: Map<String, Any?>) {
        val cells = m(json["cells"])
        for (n in m(json["netnames"]).values) {
            val r = m(m(n)["attributes"])["ROUTING"] as String?
            val b0 = s(l(m(n)["bits"])[0])!!
            // The first netname carrying a non-empty ROUTING for a bit wins; later aliases of the
            // same bit are ignored.
            if (!r.isNullOrEmpty() && b0 !in routing) routing[b0] = r
        }
        val obufCells = cells.filterValues { m(it)["type"] == "OBUF" }
        val obufs = obufCells.keys.map { it.removePrefix("obuf_") }.toSet()

        for ((cname0, c0) in cells) {
            val c = m(c0)
            val t = c["type"]
            val conn = m(c["connections"])
            val par = m(c["parameters"])
            when {
                // An IBUF whose stripped name matches an OBUF is only the input side of a
                // bidirectional port. It adds no ports entry, and because this branch comes first,
                // its IREG is never read.
                t == "IBUF" && cname0.removePrefix("ibuf_") in obufs -> {
                    val cname = cname0.removePrefix("ibuf_")
                    inoutIn[cname] = loadBit(conn, "O")!!
                }

                t == "IBUF" && par.containsKey("IREG") -> {
                    val cname = cname0.removePrefix("ibuf_")
                    ports[cname] = "input" to loadBit(conn, "Q")
                    // These collections are created lazily, so they stay null when no cell of that
                    // kind exists.
                    val regMap = inReg ?: run {
                        val mm = LinkedHashMap<String, Int?>(); inReg = mm; mm
                    }
                    regMap[cname] = null
                    val clkMap = inRegClk ?: run {
                        val mm = LinkedHashMap<String, String>(); inRegClk = mm; mm
                    }
                    clkMap[cname] = loadBit(conn, "CLK")!!
                }

                // A plain IBUF takes its net from O; a registered one takes it from Q.
                t == "IBUF" -> ports[cname0.removePrefix("ibuf_")] = "input" to loadBit(conn, "O")
                t == "OBUF" -> {
                    val cname = cname0.removePrefix("obuf_")
                    ports[cname] = "output" to loadBit(conn, "I")
                    if (par.containsKey("CONST")) {
                        (outConst ?: run {
                            val mm = LinkedHashMap<String, Int>(); outConst = mm; mm
                        })[cname] =
                            Integer.parseInt(s(par["CONST"])!!, 2)
                    }
                    if (conn.containsKey("OE")) portOe[cname] = loadBit(conn, "OE")!!
                    if (par.containsKey("OD")) (openDrain ?: run {
                        val ss = LinkedHashSet<String>(); openDrain = ss; ss
                    }).add(cname)
                    if (par.containsKey("OREG")) {
                        (outReg ?: run {
                            val mm = LinkedHashMap<String, Int?>(); outReg = mm; mm
                        })[cname] = null
                        (outRegClk ?: run {
                            val mm = LinkedHashMap<String, String>(); outRegClk = mm; mm
                        })[cname] =
                            loadBit(conn, "CLK")!!
                    }
                    if (par.containsKey("INV")) (outInv ?: run {
                        val ss = LinkedHashSet<String>(); outInv = ss; ss
                    }).add(cname)
                    if (par.containsKey("OE_INV")) (oeInv ?: run {
                        val ss = LinkedHashSet<String>(); oeInv = ss; ss
                    }).add(cname)
                }
            }
        }

        for ((cname, c0) in cells) {
            val c = m(c0)
            if (c["type"] != "MAC") continue
            val (x, y, _) = parseWire(s(m(c["attributes"])["NEXTPNR_BEL"])!!)
            val p = m(c["parameters"])
            macs[x to y] = linkedMapOf(
                "name" to cname, "aw" to loadPv(p["AW"]), "bw" to loadPv(p["BW"]),
                "signed" to loadPv(p["SIGNED"]),
                "rows" to mutableMapOf<String, Any?>(),
                "rowinv" to loadIntList(p["ROWINV"] ?: "").toSet(),
                "ireg" to p.containsKey("IREG"), "oreg" to p.containsKey("OREG"),
                "conn" to loadConnMap(c)
            )
        }

        for ((cname, c0) in cells) {
            val c = m(c0)
            if (c["type"] != "PLL") continue
            val (x, y, _) = parseWire(s(m(c["attributes"])["NEXTPNR_BEL"])!!)
            val p = m(c["parameters"])
            plls[x to y] = linkedMapOf<String, Any?>(
                "name" to cname,
                "M" to i(loadPvMaybe(p["M"])), "N" to i(loadPvMaybe(p["N"])),
                "K" to i(loadPvMaybe(p["K"])),
                "used" to loadIntList(p["USED"]),
                "C" to loadIntList(p["C"]), "ratios" to (p["RATIOS"] ?: ""),
                "period" to if (p.containsKey("PERIOD")) i(loadPvMaybe(p["PERIOD"])) else 20000,
                "phases" to loadIntList(p["PHASES"] ?: ""),
                "duties" to loadIntList(p["DUTIES"] ?: ""),
                "global_in" to p.containsKey("GLOBAL_IN"), "conn" to loadConnMap(c)
            )
        }

        for ((cname, c0) in cells) {
            val c = m(c0)
            if (c["type"] != "M9K") continue
            val (x, y, _) = parseWire(s(m(c["attributes"])["NEXTPNR_BEL"])!!)
            val p = m(c["parameters"])
            val w = loadPv(p["WIDTH"])
            val no = p["NEW"]
            val newv = if (no != null) {
                val it = s(no)
                // A NEW value that is not all 0s and 1s becomes 0.
                if (it != null && it.all { ch -> ch == '0' || ch == '1' }) Integer.parseInt(it, 2) else 0
            } else 0
            val pm = mutableMapOf<Any, Any?>()
            s(m(c["attributes"])["PORTMAP"] ?: "")
                .split(';').filter { it.isNotEmpty() }.forEach { kv -> val parts = kv.split('='); pm[parts[0]] = parts[1] }
            m9kBlocks[x to y] = linkedMapOf<String, Any?>(
                "name" to cname, "width" to w,
                "lw" to if (p.containsKey("LW")) loadIv(p, "LW") else w,
                "we1" to p.containsKey("WE1"), "web1" to p.containsKey("WEB1"),
                "weinv" to p.containsKey("WEINV"), "webinv" to p.containsKey("WEBINV"),
                "reinv" to p.containsKey("REINV"),
                "ld" to if (p.containsKey("LD")) loadIv(p, "LD") else 8192 / w,
                "tdp" to p.containsKey("TDP"), "be" to p.containsKey("BEW"),
                "oreg_a" to p.containsKey("OREG_A"), "oreg_b" to p.containsKey("OREG_B"),
                "new" to newv,
                "init" to s(p["INIT"]),
                "pins" to mutableMapOf<Any, Any?>(), "ctrl" to mutableMapOf<Any, Any?>(),
                "portmap" to pm, "conn" to loadConnMap(c)
            )
        }

        val lesMap = LinkedHashMap<Triple<Int, Int, Int>, MutableMap<String, Any?>>()
        for ((cname, c0) in cells) {
            val c = m(c0)
            val type = c["type"]
            if (type != "LUT4" && type != "DFF") continue
            val (x, y, b) = parseWire(s(m(c["attributes"])["NEXTPNR_BEL"])!!)
            // The BEL must start with LE<digits>_. A LUT4 and a DFF on the same (x, y, n) share
            // one LE entry.
            val mm = Regex("""^LE(\d+)_""").find(b)!!; val n = Integer.parseInt(mm.groupValues[1])
            val le = lesMap.getOrPut(Triple(x, y, n)) {
                linkedMapOf<String, Any?>(
                    "x" to x, "y" to y, "n" to n, "lut" to null, "ff" to null,
                    "perm" to mutableMapOf<Any, Any?>(), "phys_src" to mutableMapOf<Any, Any?>(), "bufs" to mutableMapOf<Any, Any?>()
                )
            }
            val cn = LinkedHashMap<String, String>()
            // Only the first bit of each connection is kept, and unconnected pins are left out, so
            // they read as "_nc" or null later.
            for ((k, v) in m(c["connections"])) if (l(v).isNotEmpty()) cn[k] = s(l(v)[0])!!
            val par = m(c["parameters"])
            if (type == "LUT4") {
                val init = loadPv(par["INIT"])
                if (par.containsKey("ARITH")) {
                    le["lut"] = linkedMapOf<String, Any?>(
                        "name" to cname, "ins" to (listOf("AA", "AB", "AC").map { cn[it] ?: "_nc" } + "_nc").toMutableList(),
                        "out" to cn["F"], "init" to init, "width" to 4, "arith" to true,
                        "cin" to par.containsKey("CARRY_IN")
                    )
                    le["perm"] = linkedMapOf(0 to 0, 1 to 1, 2 to 2, 3 to 3)
                } else if (cn.containsKey("PD")) {
                    le["lut"] = linkedMapOf<String, Any?>(
                        "name" to cname, "ins" to mutableListOf(cn["PD"]), "out" to null,
                        "init" to 2, "width" to 1, "force" to 3
                    )
                    // The single PD input is placed on physical input 3.
                    le["perm"] = linkedMapOf(0 to 3)
                } else {
                    le["lut"] = linkedMapOf<String, Any?>(
                        "name" to cname, "ins" to (0 until 4).map { cn["I$it"] ?: "_nc" }.toMutableList(),
                        "out" to cn["F"], "init" to init, "width" to 4
                    )
                }
            } else {
                val ff = linkedMapOf<String, Any?>("name" to cname, "d" to cn["D"], "q" to cn["Q"], "clk" to cn["CLK"])
                if (cn.containsKey("AS")) ff["as"] = cn["AS"]
                for (k in listOf("EN", "CLRN", "SCLR")) if (cn.containsKey(k)) ff[k.lowercase()] = cn[k]
                val invs = listOf("EN", "CLRN", "SCLR", "CLK")
                    .filter { par.containsKey("${it}_INV") }.map { it.lowercase() }.toSet()
                ff["inv"] = invs; le["ff"] = ff
            }
        }
        for (le in lesMap.values) {
            // An LE holding only a flip-flop gets an empty placeholder LUT, so every LE has a
            // non-null "lut".
            if (le["lut"] == null) le["lut"] = linkedMapOf<String, Any?>(
                "name" to null, "ins" to mutableListOf<String>(),
                "out" to null, "init" to 0, "width" to 0, "empty" to true
            )
        }
        // LEs are ordered by x, then y, then n; labs holds every tile with at least one LE.
        les = lesMap.keys.sortedWith(compareBy({ it.first }, { it.second }, { it.third })).map { lesMap[it]!! }
        labs = les.map { (i(it["x"])) to (i(it["y"])) }.toSet()

        // LEs by (x, y, n)
        val byLoc = les.associateBy { Triple(i(it["x"]), i(it["y"]), i(it["n"])) }

        // each PLL's FBOUT feeds its FEEDBACK_IN
        for ((x, y) in plls.keys) {
            // Every PLL gets its feedback hop, even when its routing holds no such pip. A missing
            // node throws here.
            hops.add(node("PLL_FBOUT", x, y, 0, 0)!! to node("PLL_FEEDBACK_IN", x, y, 0, 0)!!)
        }
        // CLKBUF_OUT nodes of the two clock-buffer tiles
        var clkNets = mutableListOf<String>()
        for ((cx, cy) in listOf(0 to 11, 34 to 12))
            // A slot with no CLKBUF_OUT node is skipped, and the others are named "n<node>".
            for (s in 28..32) clkNets.add("n${(node("CLKBUF_OUT", cx, cy, s, 0) ?: continue)}")
        clkbufOut = clkNets.toSet()

        // parents + pseudoblock decode
        val parents = LinkedHashMap<String, Pair<Map<String, String>, String?>>()
        for ((net, r) in routing) {
            val parts = r.split(';')
            val parent = mutableMapOf<String, String>()
            var root: String? = null
            var i = 0
            // entries come in threes: wire, driving pip (empty at the root), third field
            while (i < parts.size - 2) {
                val w = parts[i]; val pip = parts[i + 1]
                if (pip.isEmpty()) {
                    // If several groups have an empty pip, the last one becomes the root.
                    root = w
                } else {
                    val (x, y, rest) = parseWire(pip)
                    // The part after the coordinates must contain a '/'; otherwise the
                    // destructuring throws.
                    val (dst, src) = rest.split('/')
                    if (src.startsWith("p")) {
                        // "p<node>" sources name a grid node directly
                        val a = src.substring(1).toInt()
                        // The target node's own coordinates come from the graph, not the tile of
                        // the pip.
                        parent["X${x}Y${y}/$dst"] = "X${graph.x[a]}Y${graph.y[a]}/n$a"
                    } else parent["X${x}Y${y}/$dst"] = "X${x}Y${y}/$src"
                }
                i += 3
            }
            parents[net] = parent to root
            decodePseudo(net, parent, byLoc)
        }
        // This runs only after every net has been decoded, and before any hop or segment is built
        // from parents.
        pruneDuplicateControls(parents, byLoc)
        for ((net, pr) in parents) {
            val (parent, root) = pr
            // keep only hops that are fanout edges of the graph
            for ((dst, src) in parent) {
                val a = nodeOf(parseWire(src).third)
                val b = nodeOf(parseWire(dst).third)
                // A hop is kept only when both ends resolve to nodes and b is a fanout of a. Other
                // pips are dropped, but the net still counts as routed.
                if (a != null && b != null && b in graph.fanout(a)) hops.add(a to b)
            }
            routedNets.add(net)
            buildSegs(net, parent, root, byLoc)
        }
    }

    companion object {
        fun parseWire(w: String): Triple<Int, Int, String> {
            val m = Regex("""^X(\d+)Y(\d+)/(.*)$""").find(w)!!
            return Triple(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3])
        }
    }
}
