/*
 * Turns a netlist whose cells carry NEXTPNR_BEL placements and whose nets carry ROUTING strings,
 * plus a pin map, into device settings and a bitstream. The constructor runs load(), which fills
 * the port, MAC, PLL, M9K and LE tables from the cells and parses each net's routing into a
 * child-to-parent wire map. decodePseudo, pruneDuplicateControls and buildSegs then derive LE
 * input sources, LAB control choices, hops, segments and clock trees from those maps. settings()
 * merges JSON templates with these tables into a string-keyed map, and bitstream() types that map,
 * builds the image with the hops and writes the RBF and SOF files.
 */
package cysara.ep4ce6

import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.math.BigInteger
import java.math.BigDecimal
import java.math.MathContext
import kotlin.math.abs
import kotlin.math.floor
import java.nio.file.Files
import java.nio.file.Path
import kotlin.jvm.internal.Ref
import kotlin.experimental.and
import kotlin.experimental.or

/**
 * The cast checks only that the value is a Map; key and value types are not checked, so a wrong
 * entry type fails later where it is read.
 */
@Suppress("UNCHECKED_CAST") private fun Any?.asMut(): MutableMap<String, Any?> = this as MutableMap<String, Any?>

@Suppress("UNCHECKED_CAST") private fun Any?.asMutList(): MutableList<Any?> = this as MutableList<Any?>

private fun Any?.asInt(): Int = Ep4ce6Db.big(this).toInt()

/**
 * A null value gives the text "null" through Kotlin's Any?.toString, so s() never returns null; a
 * missing value fails only where the text is parsed.
 */
private fun Any?.asString(): String = toString()

// The short names the class calls: m (map), l (list), i (Int), s (String).
private fun m(x: Any?) = x.asMut()
private fun l(x: Any?) = x.asMutList()
private fun i(x: Any?) = x.asInt()
private fun s(x: Any?) = x.asString()
/**
 * These four get JvmNames because each extension would otherwise compile to the same static
 * signature, taking one Object, as the top-level function of the same name above.
 */
@JvmName("mOf") private fun Any?.m() = asMut()
@JvmName("lOf") private fun Any?.l() = asMutList()
@JvmName("iOf") private fun Any?.i() = asInt()
@JvmName("sOf") private fun Any?.s() = asString()
internal typealias M = Map<String, Any?>

/** Decoded design representation: what each LE/LAB/M9K is configured to do. */
class Design(
    val data: Ep4ce6Db, res: Map<String, Any?>, val pins: Map<String, Any?>,
    val device: String = "EP4CE6",
) {
    private val graph = data.graph
    private val idx = data.idx
    // IO pin table extended with the package's pseudo pins
    val io: Map<String, Any?> = m(Ep4ce6Db.py(data.json("io_pins.json"))).also {
        it.putAll(m(m(Ep4ce6Db.py(data.json("package_e22.json")))["pseudo"]))
    }
    // Nets with a fixed logic value; only NC is listed, so in settings() an unconnected LUT input
    // reads as 0 and needs no perm entry.
    val consts = linkedMapOf(NC to 0)
    // Port name to ("input" or "output", the net bit it connects to); the bit is null when the
    // cell lacks that connection.
    val ports = LinkedHashMap<String, Pair<String, String?>>()
    val inoutIn = LinkedHashMap<String, String>()
    val portOe = LinkedHashMap<String, String>()
    // This and the following nullable tables stay null until load() meets the first cell that
    // needs them, so null means no port uses that feature; inReg and outReg values start null and
    // get a clock source index from decodePseudo on ICLK and OCLK wires.
    var inReg: LinkedHashMap<String, Int?>? = null
    var inRegClk: LinkedHashMap<String, String>? = null
    var outReg: LinkedHashMap<String, Int?>? = null
    var outRegClk: LinkedHashMap<String, String>? = null
    var outConst: LinkedHashMap<String, Int>? = null
    var openDrain: LinkedHashSet<String>? = null
    var outInv: LinkedHashSet<String>? = null
    var oeInv: LinkedHashSet<String>? = null
    var oeLine: LinkedHashMap<String, Int>? = null
    // Keyed by the (x, y) tile of each cell's NEXTPNR_BEL; a second cell of the same type in one
    // tile replaces the first.
    val macs = LinkedHashMap<Pair<Int, Int>, MutableMap<String, Any?>>()
    val plls = LinkedHashMap<Pair<Int, Int>, MutableMap<String, Any?>>()
    val m9ks = LinkedHashMap<Pair<Int, Int>, MutableMap<String, Any?>>()
    // First bit of each net to its ROUTING string, in netnames order.
    val routing = LinkedHashMap<String, String>()
    lateinit var les: List<MutableMap<String, Any?>>
    lateinit var labs: Set<Pair<Int, Int>>
    // Node pairs (from, to) handed to the image builder: PLL feedback links plus every routed
    // parent-child step that is a fanout edge of the graph.
    val hops = ArrayList<Pair<Int, Int>>()
    val segs = LinkedHashMap<String, MutableList<Any>>()
    // Key ["out", port] to the last node of that output's chain; settings() writes its template
    // index as MIO_LABLINE_TO_DATA.
    val trees = LinkedHashMap<Any, Int>()
    // (x, y, clock slot) to the template index of the wire feeding that LAB clock.
    val labClk = LinkedHashMap<Triple<Int, Int, Int>, Int>()
    var labClkNet: LinkedHashMap<Triple<Int, Int, String>, Int>? = null
    // (x, y, control slot) to (net, LAB_PIA_TO_INPUT code, source node).
    val ctrl = LinkedHashMap<Triple<Int, Int, Int>, Triple<String, Int, Int>>()
    // (x, y, CE0/CE1/CLR0/CLR1/SCLR) to the last digit of the source wire's name;
    // pruneDuplicateControls uses that digit as the CTRL wire number.
    val labfn = LinkedHashMap<Triple<Int, Int, String>, Int>()
    // (x, y, LE number) to "reg" or "comb" for LE outputs routed to a node that is not an
    // LE_BUFFER; npSettings writes it as LE_REG_OUT_YGR 2.
    val localKind = LinkedHashMap<Triple<Int, Int, Int>, String>()
    // Net to its clock-buffer record: cin (input chain), out (buffer output node), paths (tree
    // branches), and core when driven from the core.
    val clocks = LinkedHashMap<String, MutableMap<String, Any?>>()
    var m9kConns: MutableList<List<Any>>? = null
    var routedNets = LinkedHashSet<String>()

    // "n<node>" names of the CLKBUF_OUT nodes, compared with the bare wire name of each routed
    // wire in buildSegs.
    private lateinit var clkbufOut: Set<String>
    var atomRank: Map<String, Int>? = null
    var slotSwap = setOf<Pair<Int, Int>>()

    // Kotlin runs initializers in textual order, so this runs after the properties above but
    // before deviceWide below; load() and what it calls must not read deviceWide.
    init {
        load(m(m(res["modules"])["top"]))
    }

    // Each entry: pins flag, HIO instance written by deviceWidePins, and option bit cleared by
    // applyDeviceWideBit.
    private val deviceWide = listOf(
        Triple("device_wide_reset", 53, 4), Triple("device_wide_oe", 52, 5))

    companion object {
        const val NC = "_nc"
        // Example: "X3Y7/LE2_M1" gives (3, 7, "LE2_M1"); the rest may hold further slashes, as pip
        // names do, and a string without the X..Y../ prefix throws.
        fun parseWire(w: String): Triple<Int, Int, String> {
            val m = Regex("""^X(\d+)Y(\d+)/(.*)$""").find(w)!!
            return Triple(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3])
        }
    }

    private fun node(t: String, x: Int, y: Int, z: Int, i: Int) = idx[Ep4ce6Db.key(t, x, y, z, i)]
    // "n123" and "p123" give 123; any other wire name, such as LE2_M1, gives null.
    private fun nodeOf(w: String): Int? = if (Regex("""^[np]\d+$""").matches(w)) w.substring(1).toInt() else null
    private fun tIndex(n: Int) = graph.tmpl(n).index


    private fun load(json: Map<String, Any?>) {
        val cells = m(json["cells"])
        // Only the first routing string per first bit is kept, and nets with an empty ROUTING are
        // skipped.
        for (n in m(json["netnames"]).values) {
            val r = m(m(n)["attributes"])["ROUTING"] as String?
            val b0 = s(l(m(n)["bits"])[0])!!
            if (!r.isNullOrEmpty() && b0 !in routing) routing[b0] = r
        }
        // Names of all OBUFs; an IBUF with the same base name is the input side of a bidirectional
        // port.
        val obufCells = cells.filterValues { m(it)["type"] == "OBUF" }
        val obufs = obufCells.keys.map { it.removePrefix("obuf_") }.toSet()

        for ((cname0, c0) in cells) {
            val c = m(c0)
            val t = c["type"]
            val conn = m(c["connections"])
            val par = m(c["parameters"])
            // Branches are tried in order: a paired IBUF goes only to inoutIn, a registered IBUF
            // takes its port net from Q, and only then does a plain IBUF become an input port from
            // O.
            when {
                t == "IBUF" && cname0.removePrefix("ibuf_") in obufs -> {
                    val cname = cname0.removePrefix("ibuf_")
                    inoutIn[cname] = loadBit(conn, "O")!!
                }

                t == "IBUF" && par.containsKey("IREG") -> {
                    val cname = cname0.removePrefix("ibuf_")
                    ports[cname] = "input" to loadBit(conn, "Q")
                    val regMap = inReg ?: run {
                        val mm = LinkedHashMap<String, Int?>(); inReg = mm; mm
                    }
                    // Placeholder; decodePseudo stores the clock source index here when it meets
                    // this pin's ICLK wire.
                    regMap[cname] = null
                    val clkMap = inRegClk ?: run {
                        val mm = LinkedHashMap<String, String>(); inRegClk = mm; mm
                    }
                    clkMap[cname] = loadBit(conn, "CLK")!!
                }

                t == "IBUF" -> ports[cname0.removePrefix("ibuf_")] = "input" to loadBit(conn, "O")
                t == "OBUF" -> {
                    val cname = cname0.removePrefix("obuf_")
                    ports[cname] = "output" to loadBit(conn, "I")
                    // CONST is a binary string, e.g. "1" gives 1; outputs listed here get no
                    // data-line setting in settings().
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
            // Only x and y of the BEL are used, so the MAC is keyed by tile; rows is filled later
            // by decodePseudo from MAC_R wires.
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
            // NEW is read as base 2 only when every character is 0 or 1, e.g. "101" gives 5; any
            // other text, or no NEW, gives 0.
            val newv = if (no != null) {
                val it = s(no)
                if (it != null && it.all { ch -> ch == '0' || ch == '1' }) Integer.parseInt(it, 2) else 0
            } else 0
            val pm = mutableMapOf<Any, Any?>()
            // PORTMAP "a=b;c=d" becomes {a: b, c: d}; empty items are skipped and an item without
            // '=' throws IndexOutOfBoundsException.
            s(m(c["attributes"])["PORTMAP"] ?: "")
                .split(';').filter { it.isNotEmpty() }.forEach { kv -> val parts = kv.split('='); pm[parts[0]] = parts[1] }
            // lw defaults to the width and ld to 8192 / width, e.g. width 16 gives 512; a width of
            // 0 without LD throws ArithmeticException.
            m9ks[x to y] = linkedMapOf<String, Any?>(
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

        // LUT4 and DFF cells are grouped by (x, y, n) from BEL names "LE<n>_...", so a LUT and a
        // flip-flop in one LE share one entry.
        val lesMap = LinkedHashMap<Triple<Int, Int, Int>, MutableMap<String, Any?>>()
        for ((cname, c0) in cells) {
            val c = m(c0)
            val type = c["type"]
            if (type != "LUT4" && type != "DFF") continue
            val (x, y, b) = parseWire(s(m(c["attributes"])["NEXTPNR_BEL"])!!)
            val mm = Regex("""^LE(\d+)_""").find(b)!!; val n = Integer.parseInt(mm.groupValues[1])
            val le = lesMap.getOrPut(Triple(x, y, n)) {
                linkedMapOf<String, Any?>(
                    "x" to x, "y" to y, "n" to n, "lut" to null, "ff" to null,
                    "perm" to mutableMapOf<Any, Any?>(), "phys_src" to mutableMapOf<Any, Any?>(), "bufs" to mutableMapOf<Any, Any?>()
                )
            }
            val cn = LinkedHashMap<String, String>()
            // Only the first bit of each connection is kept and empty ones are left out, so
            // lookups below fall back to NC.
            for ((k, v) in m(c["connections"])) if (l(v).isNotEmpty()) cn[k] = s(l(v)[0])!!
            val par = m(c["parameters"])
            if (type == "LUT4") {
                val init = loadPv(par["INIT"])
                // Arithmetic LUTs take AA, AB, AC and NC as the fourth input, with an identity pin
                // mapping.
                if (par.containsKey("ARITH")) {
                    le["lut"] = linkedMapOf<String, Any?>(
                        "name" to cname, "ins" to (listOf("AA", "AB", "AC").map { cn[it] ?: NC } + NC).toMutableList(),
                        "out" to cn["F"], "init" to init, "width" to 4, "arith" to true,
                        "cin" to par.containsKey("CARRY_IN")
                    )
                    le["perm"] = linkedMapOf(0 to 0, 1 to 1, 2 to 2, 3 to 3)
                } else if (cn.containsKey("PD")) {
                    le["lut"] = linkedMapOf<String, Any?>(
                        "name" to cname, "ins" to mutableListOf(cn["PD"]), "out" to null,
                        "init" to 2, "width" to 1, "force" to 3
                    )
                    le["perm"] = linkedMapOf(0 to 3)
                } else {
                    le["lut"] = linkedMapOf<String, Any?>(
                        "name" to cname, "ins" to (0 until 4).map { cn["I$it"] ?: NC }.toMutableList(),
                        "out" to cn["F"], "init" to init, "width" to 4
                    )
                }
            } else {
                val ff = linkedMapOf<String, Any?>("name" to cname, "d" to cn["D"], "q" to cn["Q"], "clk" to cn["CLK"])
                if (cn.containsKey("AS")) ff["as"] = cn["AS"]
                for (k in listOf("EN", "CLRN", "SCLR")) if (cn.containsKey(k)) ff[k.lowercase()] = cn[k]
                // invs holds the lowercased names of ports that have a matching *_INV parameter,
                // e.g. CLK_INV gives "clk".
                val invs = listOf("EN", "CLRN", "SCLR", "CLK")
                    .filter { par.containsKey("${it}_INV") }.map { it.lowercase() }.toSet()
                ff["inv"] = invs; le["ff"] = ff
            }
        }
        // An LE with only a flip-flop gets an empty LUT (width 0, init 0) so settings() can read
        // LUT fields for every LE; the empty flag keeps LE_USE_CARRY unset.
        for (le in lesMap.values) {
            if (le["lut"] == null) le["lut"] = linkedMapOf<String, Any?>(
                "name" to null, "ins" to mutableListOf<String>(),
                "out" to null, "init" to 0, "width" to 0, "empty" to true
            )
        }
        les = lesMap.keys.sortedWith(compareBy({ it.first }, { it.second }, { it.third })).map { lesMap[it]!! }
        labs = les.map { (i(it["x"])) to (i(it["y"])) }.toSet()

        // LEs by (x, y, n)
        val byLoc = les.associateBy { Triple(i(it["x"]), i(it["y"]), i(it["n"])) }

        // each PLL's FBOUT feeds its FEEDBACK_IN
        for ((x, y) in plls.keys) {
            hops.add(node("PLL_FBOUT", x, y, 0, 0)!! to node("PLL_FEEDBACK_IN", x, y, 0, 0)!!)
        }
        // CLKBUF_OUT nodes of the two clock-buffer tiles
        var clkNets = mutableListOf<String>()
        for ((cx, cy) in listOf(0 to 11, 34 to 12))
            // A slot without a CLKBUF_OUT node is skipped by the continue inside the string
            // template.
            for (s in 28..32) clkNets.add("n${(node("CLKBUF_OUT", cx, cy, s, 0) ?: continue)}")
        clkbufOut = clkNets.toSet()

        // parents + pseudoblock decode
        val parents = LinkedHashMap<String, Pair<MutableMap<String, String>, String?>>()
        for ((net, r) in routing) {
            val parts = r.split(';')
            val parent = mutableMapOf<String, String>()
            var root: String? = null
            var i = 0
            // entries come in threes: wire, driving pip (empty at the root), third field
            while (i < parts.size - 2) {
                val w = parts[i]; val pip = parts[i + 1]
                if (pip.isEmpty()) {
                    root = w
                } else {
                    val (x, y, rest) = parseWire(pip)
                    // The pip part after the tile must split into at least dst and src; fewer
                    // parts throw, extra parts are ignored.
                    val (dst, src) = rest.split('/')
                    if (src.startsWith("p")) {
                        // "p<node>" sources name a grid node directly
                        val a = src.substring(1).toInt()
                        parent["X${x}Y${y}/$dst"] = "X${graph.x[a]}Y${graph.y[a]}/n$a"
                    } else parent["X${x}Y${y}/$dst"] = "X${x}Y${y}/$src"
                }
                i += 3
            }
            parents[net] = parent to root
            // decodePseudo runs for every net before any pruning, so labfn and ctrl see all nets.
            decodePseudo(net, parent, byLoc)
        }
        // Pruning needs labfn filled for every net, so it runs after the decode loop and before
        // hops and segments are built from the parent maps.
        pruneDuplicateControls(parents, byLoc)
        for ((net, pr) in parents) {
            val (parent, root) = pr
            // keep only hops that are fanout edges of the graph
            for ((dst, src) in parent) {
                val a = nodeOf(parseWire(src).third)
                val b = nodeOf(parseWire(dst).third)
                // Pseudo wires such as LE pins have no node number and give no hop.
                if (a != null && b != null && b in graph.fanout(a)) hops.add(a to b)
            }
            routedNets.add(net)
            buildSegs(net, parent, root, byLoc)
        }
    }


    // When an LAB's two clock-enable functions, or its two clear functions, take the same net with
    // the same inversion, removes the route to the dropped function's CTRL wire (CE0 or CLR1) from
    // that net's tree. It is skipped when another function of the LAB reads the same CTRL line.
    private fun pruneDuplicateControls(parents: Map<String, Pair<MutableMap<String, String>, String?>>, byLoc: Map<Triple<Int, Int, Int>, Map<String, Any?>>) {
        // Source net and inversion of each LAB's enable and clear controls.
        val pol = mutableMapOf<Triple<Int, Int, String>, Pair<String?, Boolean>>()
        for (le in les) {
            val f = m(le["ff"] ?: continue) ?: continue
            // le["en"] and le["clr"] hold the function digit set by decodePseudo from LE_EN and
            // LE_CLR wires, so the key becomes e.g. (x, y, "CE1"); the flip-flop port read for
            // clears is clrn.
            for ((key, fname, port) in listOf(Triple("en", "CE", "en"),
                                                    Triple("clr", "CLR", "clrn"))) {
                if (!le.containsKey(key)) continue
                pol[Triple(i(le["x"]), i(le["y"]), fname + i(le[key]))] =
                    Pair(f[port] as String?, (f["inv"] as Set<*>).contains(port))
            }
        }
        for ((keep, drop) in listOf("CE1" to "CE0", "CLR0" to "CLR1")) {
            for ((x, y) in labs) {
                val a = pol[Triple(x, y, keep)]
                val b = pol[Triple(x, y, drop)]
                // Nothing to do unless both functions exist and match in net and inversion.
                if (a == null || a != b) continue
                val k = labfn[Triple(x, y, drop)]
                // Another function in this LAB on the same CTRL line still needs the route, so it
                // stays.
                if (labfn.any { (kk, v) ->
                        kk.first == x && kk.second == y && kk.third != drop && k != null && v == k }) continue
                // The control net must be a routed net, or the !! throws.
                val parent = parents[a.first]!!.first
                val w = "X${x}Y$y/CTRL$k"
                if (!parent.containsKey(w)) continue
                // Inverting the parent map gives children; the walk collects the CTRL wire and
                // everything routed below it.
                val kids = mutableMapOf<String, MutableSet<String>>()
                for ((d, s) in parent) kids.getOrPut(s) { mutableSetOf() }.add(d)
                val gone = mutableSetOf<String>()
                val todo = mutableListOf(w)
                while (todo.isNotEmpty()) {
                    val n = todo.removeLast()
                    gone.add(n)
                    todo.addAll(kids[n] ?: emptySet<String>())
                }
                // Read before removal, since the CTRL wire's own entry is deleted with its
                // subtree.
                var n = parent[w]!!
                for (g in gone) parent.remove(g)
                // Walk up through intermediate nets that nothing else refers to any more.
                while (n.matches(Regex(""".*/n\d+$"""))) {
                    if (parent.values.any { it == n }) break
                    if (!parent.containsKey(n)) break
                    n = parent.remove(n)!!
                }
            }
        }
    }


    /** For every pseudonet, take the driver subnode: template + context. */
    private fun decodePseudo(
        net: String, parent: Map<String, String>,
        byLoc: Map<Triple<Int, Int, Int>, MutableMap<String, Any?>>
    ) {
        for ((dst, src) in parent) {
            val (x, y, d) = parseWire(dst)
            val s = parseWire(src).third

            // LE_M wires record each physical LUT input's source: a Q wire gives ["regfb", n,
            // "reg"], a LAB_LINE node gives ["labline", index], and other nodes give ["local",
            // index, "reg" or "comb"] by whether that node's own parent is a Q wire.
            Regex("^LE(\\d+)_M(\\d+)$").find(d)?.let { m ->
                byLoc[Triple(x, y, m.groupValues[1].toInt())]?.let { le ->
                    val pin = m.groupValues[2].toInt()
                    @Suppress("UNCHECKED_CAST")
                    val physSrc = le["phys_src"] as MutableMap<Int, List<Any>>
                    if (Regex("^LE\\d+_Q$").matches(s)) physSrc[pin] = listOf("regfb", i(le["n"]), "reg")
                    else {
                        val n = s.substring(1).toInt()
                        val t = graph.tmpl(n)
                        if (data.typeOf(n) == "LAB_LINE") physSrc[pin] = listOf("labline", t.index)
                        else physSrc[pin] = listOf("local", t.index,
                            if (parent["X$x" + "Y$y/" + s]?.endsWith("_Q") == true) "reg" else "comb")
                    }
                }
                // return@let only leaves the lambda; the check below then skips the rest for every
                // LE_M wire, whether or not its LE was found.
                return@let
            }
            if (Regex("^LE(\\d+)_M(\\d+)$").matches(d)) continue
            // perm maps a logical input to the physical M pin feeding it: LE2_I1 fed by LE2_M3
            // sets perm[1] = 3. The source must be an LE_M wire or the !! throws.
            Regex("^LE(\\d+)_I(\\d+)$").find(d)?.let { m ->
                @Suppress("UNCHECKED_CAST")
                val perm = byLoc[Triple(x, y, m.groupValues[1].toInt())]!!["perm"] as MutableMap<Int, Int>
                perm[m.groupValues[2].toInt()] = Regex("^LE\\d+_M(\\d+)$").find(s)!!.groupValues[1].toInt()
                continue
            }
            // An LE's F or Q output driving an LE_BUFFER node sets bufs at tIndex - 2n, e.g.
            // template index 7 on LE 3 gives 1; any other destination node records the kind in
            // localKind.
            Regex("^LE(\\d+)_(F|Q)$").find(s)?.let { m ->
                val le = byLoc[Triple(x, y, m.groupValues[1].toInt())]!!
                val kind = if (m.groupValues[2] == "Q") "reg" else "comb"
                val n = d.substring(1).toInt()
                if (data.typeOf(n) == "LE_BUFFER") {
                    @Suppress("UNCHECKED_CAST")
                    val bufs = le["bufs"] as MutableMap<Int, String>
                    bufs[tIndex(n) - 2 * i(le["n"])] = kind
                } else localKind[Triple(x, y, i(le["n"]))] = kind
                continue
            }
            // Both tables take the source's template index: labClk by clock slot, labClkNet by
            // net.
            Regex("^LABCLK(\\d)$").find(d)?.let {
                labClk[Triple(x, y, it.groupValues[1].toInt())] = srcIndex(s)
                (labClkNet ?: LinkedHashMap<Triple<Int, Int, String>, Int>().also { map -> labClkNet = map })[
                    Triple(x, y, net)] = srcIndex(s)
                continue
            }
            // Stores the last digit of the source wire's name; a non-digit last character throws.
            Regex("^LE(\\d+)_CLK$").find(d)?.let {
                byLoc[Triple(x, y, it.groupValues[1].toInt())]!!["clk_k"] = s.last().digitToInt()
                continue
            }
            // Keyed by pin group and number, e.g. M9K_WA5 stores key "WA5"; the tile must already
            // be in m9ks.
            Regex("^M9K_(D|WA|RA|BE)(\\d+)$").find(d)?.let {
                @Suppress("UNCHECKED_CAST")
                m9ks[Pair(x, y)]!!["pins"].let { p -> p as MutableMap<String, Int> }
                    .put("${it.groupValues[1]}${it.groupValues[2]}", srcIndex(s))
                continue
            }
            Regex("^OE_(\\w+)$").find(d)?.let {
                (oeLine ?: LinkedHashMap<String, Int>().also { map -> oeLine = map })[it.groupValues[1]] = srcIndex(s)
                continue
            }
            Regex("^MAC_R(\\d+)$").find(d)?.let {
                @Suppress("UNCHECKED_CAST")
                macs[Pair(x, y)]!!["rows"].let { r -> r as MutableMap<Int, Int> }
                    .put(it.groupValues[1].toInt(), srcIndex(s)); continue
            }
            Regex("^M9K_CTRL(\\d+)$").find(d)?.let {
                @Suppress("UNCHECKED_CAST")
                m9ks[Pair(x, y)]!!["ctrl"].let { c -> c as MutableMap<Int, Int> }
                    .put(it.groupValues[1].toInt(), srcIndex(s)); continue
            }
            // These selectors take a source named M9K_CTRL<k> and keep k; another source name
            // fails in toInt().
            when (d) {
                "M9K_RE" -> { m9ks[Pair(x, y)]!!["re"] = s.removePrefix("M9K_CTRL").toInt(); continue }
                "M9K_WE" -> { m9ks[Pair(x, y)]!!["we"] = s.removePrefix("M9K_CTRL").toInt(); continue }
                "M9K_ENA0" -> { m9ks[Pair(x, y)]!!["ena0"] = s.removePrefix("M9K_CTRL").toInt(); continue }
                "M9K_WEB" -> { m9ks[Pair(x, y)]!!["web"] = s.removePrefix("M9K_CTRL").toInt(); continue }
                "MAC_CLK" -> { macs[Pair(x, y)]!!["clk"] = srcIndex(s); continue }
            }
            // Finds the registered input whose assigned pin equals the wire suffix; first() throws
            // when none matches, and inReg must exist.
            Regex("^ICLK_(\\w+)$").find(d)?.let {
                inReg!!.keys.first { p -> pins[p] == it.groupValues[1] }.let { p -> inReg!![p] = srcIndex(s) }
                continue
            }
            // OCLK_ and OCLKS_ wires both set the output register's clock source, with the port
            // found through pins.
            Regex("^OCLKS?_(\\w+)$").find(d)?.let {
                ports.entries.first { (p, v) -> v.first == "output" && pins[p] == it.groupValues[1] }
                    .let { (p, _) -> outReg!![p] = srcIndex(s) }
                continue
            }
            if (d == "M9K_CLK") { m9ks[Pair(x, y)]!!["clk"] = srcIndex(s); continue }
            if (d == "M9K_CLKR") { m9ks[Pair(x, y)]!!["clkr"] = srcIndex(s); continue }
            // The code is the source's LAB line index, or 38 plus its template index for any other
            // node type; the net and source node are kept alongside.
            Regex("^CTRL(\\d)$").find(d)?.let { m ->
                val n = s.substring(1).toInt()
                val code = if (data.typeOf(n) == "LAB_LINE") tIndex(n) else 38 + tIndex(n)
                ctrl[Triple(x, y, m.groupValues[1].toInt())] = Triple(net, code, n)
                continue
            }
            // The last digit of the source wire picks the CTRL line, which pruneDuplicateControls
            // compares across functions.
            if (d in setOf("CE0", "CE1", "CLR0", "CLR1", "SCLR")) {
                labfn[Triple(x, y, d)] = s.last().digitToInt(); continue
            }
            // en and clr keep the last digit of their source, which pruneDuplicateControls appends
            // to CE or CLR; sclr is always stored as 1.
            Regex("^LE(\\d+)_(EN|CLR|SCLR)$").find(d)?.let { m ->
                byLoc[Triple(x, y, m.groupValues[1].toInt())]!!.let {
                    it[m.groupValues[2].lowercase()] =
                        if (m.groupValues[2] == "SCLR") 1 else s.last().digitToInt()
                }
                return@let
            }
            // unknown pseudo destinations are dropped
        }
    }

    // Builds the signal segments for one net: it walks the parent wires, collects the sinks
    // (local, path, OE, MAC, M9K, control and output ends) and then groups them into
    // segments, and it also works out the clock trees for the net.

    // segs[net]: ["local", targetLe, sinkLe or ctrl, pin] or ["path", startNode, pathNodes, dest]
    private fun buildSegs(
        net: String,
        parent: Map<String, String>,
        root: String?,
        byLoc: Map<Triple<Int, Int, Int>, MutableMap<String, Any?>>,
    ) {
        // The entry is created up front and removed again at the end if no segment was added.
        val segsN = segs.getOrPut(net) { mutableListOf() }
        val seen = mutableSetOf<Int>()
        // each sink: ["local", targetLe, sink, pin] or ["path", chain, dest]
        val sinks = mutableListOf<List<Any?>>()

        for ((dst, src) in parent) {
            val (x, y, d) = parseWire(dst)
            val f = Regex("""^LE(\d+)_I(\d+)$""").find(d)
            // An LE_M wire is a sink only for pin 3 of a force LUT, pins 0-2 of an arithmetic LUT,
            // or pin 2 when this net is the flip-flop's as input; otherwise mbp is cleared and the
            // wire is passed over, as other inputs are reached through their LE_I wires.
            var mbp = if (f == null) Regex("""^LE(\d+)_(M)(\d)$""").find(d) else null
            if (mbp != null) {
                val le0 = byLoc[Triple(x, y, mbp.groupValues[1].toInt())]!!
                val lt = m(le0["lut"])
                val o2 = le0["ff"]
                val ff = if (o2 != null) m(o2) else null
                val pm = mbp.groupValues[3]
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
                // For an LE_I wire the physical pin comes from its LE_M source, so LE0_I1 fed by
                // LE0_M2 gives p = 2.
                val p = if (mbp != null) mbp.groupValues[3].toInt()
                        else Regex("""^LE\d+_M(\d+)$""").find(parseWire(src).third)!!
                            .groupValues[1].toInt()
                // The M wire must have a parent in this net's map; that source decides the sink
                // kind.
                val msrc = parent["X${x}Y${y}/LE${i(le["n"])}_M$p"]!!
                // A Q source is register feedback, which settings() takes from phys_src, so it
                // adds no segment.
                if (!msrc.matches(Regex(""".*/LE\d+_Q$"""))) {
                    val s = parseWire(msrc).third.substring(1) // drop the one-letter prefix
                    val nd = s.toInt()
                    // A LOCAL source becomes a local segment whose driver is the LE in the same
                    // LAB numbered by the LOCAL node's template index; byLoc gives null when that
                    // LE is not placed.
                    if (data.typeOf(nd) == "LOCAL") {
                        sinks += listOf("local",
                            byLoc[Triple(x, y, tIndex(nd))], le, p)
                    } else {
                        // Other sources give a path from the root down to the M wire, ending at
                        // (LE, pin).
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
            // Data, address and byte-enable pins become path sinks and CTRL pins m9kctrl sinks;
            // every match is also added to m9kConns with its chain.
            val m9kM = Regex("""^M9K_(D\d+|WA\d+|RA\d+|BE\d+|CTRL\d+)$""").find(d)
            if (m9kM != null) {
                val g = m9kM.groupValues[1]
                if (!g.startsWith("CTRL")) {
                    sinks += listOf("path", chain(parent, root, src), listOf("m9k", x, y, g))
                }
                // remember every M9K input connection
                val conns = m9kConns ?: mutableListOf<List<Any>>().also { m9kConns = it }
                conns.add(listOf(net, x to y, d, chain(parent, root, src)))
                if (g.startsWith("CTRL")) {
                    sinks += listOf("path", chain(parent, root, src),
                        listOf("m9kctrl", x, y, g.substring(4).toInt()))
                }
            }
            val ctrlM = Regex("""^CTRL(\d)$""").find(d)
            if (ctrlM != null) {
                // The source must be an n or p node; a LOCAL node gives a local segment with a
                // null pin, anything else a path.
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
                // The port is the first output whose assigned pin equals the wire suffix; first()
                // throws when none does.
                val name = ports.entries.first { (k, v) -> v.first == "output" && pins[k] == outM.groupValues[1] }.key
                val c = chain(parent, root, src)
                sinks += listOf("path", c, listOf("out", name))
                // settings() reads this node for every non-constant output not on a skipped clock
                // pin, so such an output without an OUT wire fails there.
                trees[listOf("out", name)] = c.last()
            }
            // d is a bare wire name such as n123, the same form clkbufOut holds, so this matches
            // the buffer node itself.
            if (d in clkbufOut) {
                val c = linkedMapOf<String, Any?>("cin" to chain(parent, root, src),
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

        // Sinks become segments that share prefixes: each chain skips nodes claimed by earlier
        // chains and starts at the last claimed one. Example: [10, 11, 12] gives (10, [11, 12]); a
        // later [10, 11, 13] gives (11, [13]); a fully claimed chain gives its last node and an
        // empty path.
        for (s in sinks) {
            if (s[0] == "local") { segsN += s; continue }
            val c = @Suppress("UNCHECKED_CAST") (s[1] as List<Int>)
            val dst = s[2]
            var k = 0
            while (k < c.size && c[k] in seen) k++
            val start = if (k > 0) c[k - 1] else c[0]
            val path = if (k > 0) c.subList(k, c.size) else c.subList(1, c.size)
            seen += c
            segsN += listOf("path", start, path.toList(), dst)
        }
        if (segsN.isEmpty()) segs.remove(net)

        // The clock ends of the net form its clock tree, each path starting at the buffer
        // output. A clock not driven from the core drops its regular segments; a core-driven
        // one keeps them so that its whole path stays occupied.
        val pllIn = plls.keys.map { (x, y) -> "X${x}Y${y}/n${node("PLL_CLKIN", x, y, 0, 0)}" }.toSet()
        val clkEnds = parent.keys.filter { it.matches(Regex(""".*/(LABCLK\d|M9K_CLKR?|MAC_CLK|OCLKS?_\w+|ICLK_\w+)$""")) }.toMutableList()
        if (net in clocks) clkEnds += parent.keys.filter { it in pllIn && data.typeOf(parseWire(parent[it]!!).third.substring(1).toInt()) == "BLK_CLK_BUF" }
        // Every net with clock ends must also have a clock-buffer record, or clocks[net]!! throws.
        if (clkEnds.isNotEmpty()) {
            val cl = clocks[net]!!
            if (cl["core"] != true) segs.remove(net)
            val tree = HashSet<Int>()
            // Each end is replaced by its parent wire, except PLL inputs; the sorted set fixes the
            // order and drops duplicates.
            val mapped = clkEnds.map { if (it in pllIn) it else parent[it]!! }
            for (e in mapped.toSortedSet()) {
                val c = chain(parent, root, e)
                // The chain is cut to begin at the buffer output node.
                val c2 = c.subList(c.indexOf(i(cl["out"])), c.size)
                var k = 0
                while (k < c2.size && c2[k] in tree) k++
                @Suppress("UNCHECKED_CAST")
                (cl["paths"] as MutableList<Any>).add(c2.subList(maxOf(k - 1, 0), c2.size).toList())
                tree += c2
            }
        }
    }


    // An explicit iostd entry wins, then membership in io33 gives 3.3-V LVTTL, and anything else
    // is 2.5 V.
    private fun stdOf(name: String): String {
        val map = pins["iostd"] as Map<*, *>?
        return map?.get(name) as String?
            ?: if (name in (pins["io33"] as List<*>? ?: emptyList<Any>())) "3.3-V LVTTL" else "2.5 V"
    }

    // For keys "blk|tag|index|inst" of one block, picks per (tag, index) the most frequent value
    // and re-keys it to inst. Values are compared by their dumps text and maxBy keeps the first of
    // equal counts. Example: values 1, 1, 2 on instances 3, 4, 5 give 1.
    private fun mostCommonPerBlock(src: Map<String, Any?>, blk: String, inst: Int): LinkedHashMap<String, Any?> {
        val c = LinkedHashMap<Pair<String, String>, LinkedHashMap<String, Pair<Int, Any?>>>()
        for ((k, x) in src) {
            val p = k.split('|')
            if (p[0] != blk) continue
            val m = c.getOrPut(p[1] to p[2]) { LinkedHashMap() }
            val d = Ep4ce6Db.dumps(x)
            m[d] = (m[d]?.first ?: 0) + 1 to x
        }
        return LinkedHashMap(c.mapValues { (ti, cc) ->
            val s = "$blk|${ti.first}|${ti.second}|$inst"
            val best = cc.values.maxBy { it.first }
            s to copyValue(best.second)
        }.values.associate { it })
    }

    // Lists are rebuilt as mutable copies at every depth so later edits do not reach the template;
    // maps and other values are shared.
    private fun copyValue(v: Any?): Any? = when (v) {
        is List<*> -> v.map { copyValue(it) }.toMutableList()
        else -> v
    }

    // Later writes replace earlier ones, so the order is baseline, package pseudo instances, clock
    // template, per-port templates and options, configuration pins, fixed pins, LEs, then
    // routing-derived values in npSettings.
    fun settings(): LinkedHashMap<String, Any?> {
        val st = m(data.json("baseline_settings.json").let { Ep4ce6Db.py(it) }) as LinkedHashMap<String, Any?>
        // Only device names containing E22 get package pseudo pins; the default "EP4CE6" does not.
        val pkg = when {
            "E22" in device.uppercase() -> "e22"; else -> null
        }
        if (pkg != null) {
            val td = m(
                m(data.json(
                    "package_$pkg.json"
                ).let { Ep4ce6Db.py(it) })["pseudo"]
            )
            for ((_, v) in td) {
                val ii = l(m(v)["in_instance"])
                // Fills each pseudo pin's input instance with its block's most common baseline
                // value per setting.
                st.putAll(mostCommonPerBlock(st, s(ii[0]), i(ii[1])))
            }
        }
        // IO straps
        val tm = m(data.json("io_templates.json").let { Ep4ce6Db.py(it) })
        st.putAll(m(data.json("clock_template.json").let { Ep4ce6Db.py(it) }))
        val clockPins = setOf("E1", "M2", "M1", "E15", "E16", "M15", "M16")
        for ((name, db) in ports) {
            // Ports on these pins get no I/O template or options here.
            if (pins[name] in clockPins) continue
            val mode = if (db.first == "input") "in" else "out"
            val inst = l(m(io[s(pins[name])])["${mode}_instance"])
            val blk = s(inst[0]); val ii = i(inst[1])
            settingsIoTmpl(tm, this, st, mode, blk, ii)
            // Constant outputs drop the data-line setting; other outputs take the template index
            // of their chain's last node, stored in trees by buildSegs.
            if (mode == "out" && name in (outConst?.keys ?: setOf<String>())) {
                st.remove("$blk|MIO_LABLINE_TO_DATA|0|$ii")
            } else if (mode == "out") {
                st["$blk|MIO_LABLINE_TO_DATA|0|$ii"] = BigInteger.valueOf(tIndex(trees[listOf("out", name)]!!).toLong())
            }
            ioOptions(st, name, mode, blk, ii)
        }
        configPins(st)
        // nCEO used as a regular I/O pin
        if (pins["nceo_regular_io"] == true) {
            (
                    listOf("MIO_SET_PULLDOWN_STRENGTH" to 0, "MIO_SET_SLEW_RATE" to 0, "MIO_OE_INVERT" to 0,
                        "MIO_SELECT_IOST_DIRT" to 3, "MIO_SET_PULLUP_STRENGTH" to 0, "MIO_USE_PULL_UP" to 1)
                    ).forEach { (k, v) ->
                    st["HIO|$k|-1|62"] = BigInteger.valueOf(v.toLong())
                }
            st["HIO|MIO_PIN_MODE|-1|62"] = BigInteger.valueOf(0)
        }
        crcErrorPin(st)
        deviceWidePins(st)

        // ── LEs / feedback ──
        val lab = data.labIndex
        for (le in les) {
            // The instance is the LAB index times 16 plus the LE number, e.g. LAB 2, LE 5 gives
            // 37.
            val inst = lab(i(le["x"]), i(le["y"]))!! * 16 + i(le["n"])
            val lut = m(le["lut"])
            val perm = le["perm"] as Map<Int, Int>   // user-input-idx → physical bit index
            val ins = l(lut["ins"])
            // permuted truth-table mask: physical idx p → truth-table index
            var pm = 0
            // For each physical input pattern p, each logical input t reads its constant or bit
            // perm[t] of p; the init bit at the resulting logical index becomes bit p of pmask.
            // Example: init 0xAAAA (output equals I0) with I0 on physical pin 2 and the rest NC
            // gives 0xF0F0.
            for (p in 0 until 16) {
                var li = 0
                for ((t, b) in ins.withIndex()) {
                    val v = consts[s(b)] ?: ((p shr perm[t]!!) and 1)
                    li = li or (v shl t)
                }
                pm = pm or (((i(lut["init"]) shr li) and 1) shl p)
            }
            le["pmask"] = pm
            // settingsRev moves bit p to bit 15 - p, so 0xF0F0 is written as 0x0F0F.
            st["LAB|LE_LUT_FUNCTION|-1|$inst"] = settingsRev(pm).toBigInteger()
            if (lut["empty"] != true) st["LAB|LE_USE_CARRY|-1|$inst"] = BigInteger.ZERO
            // Register feedback sets one flag; other sources give LE_LUT_INPUT for that physical
            // pin as a LAB line index, or 38 plus the local index.
            for ((p, s1) in le["phys_src"] as Map<Int, List<Any>>) {
                if (s1[0] == "regfb") {
                    st["LAB|LE_USE_REGISTER_FEEDBACK|-1|$inst"] = BigInteger.ONE; continue
                }
                st["LAB|LE_LUT_INPUT|$p|$inst"] =
                    (if (s1[0] == "labline") i(s1[1]) else 38 + i(s1[1])).toBigInteger()
            }
            for ((j, kind) in le["bufs"] as Map<Int, String>)
                st["LAB|LE_REG_OUT_YGR|$j|$inst"] = (if (kind == "reg") 0 else 1).toBigInteger()
            // When this LE's local line is read as both reg and comb in its LAB, comb wins because
            // it is written second.
            if (settingsLocalSrc(this, le, "reg")) st["LAB|LE_REG_OUT_YGR|2|$inst"] = BigInteger.ZERO
            if (settingsLocalSrc(this, le, "comb")) st["LAB|LE_REG_OUT_YGR|2|$inst"] = BigInteger.ONE
            if (le["ff"] != null) st["LAB|LE_CLOCK_SELECT|-1|$inst"] = BigInteger.ZERO
        }

        npSettings(st)
        return st
    }

    private fun big(v: Int): BigInteger = BigInteger.valueOf(v.toLong())

    /**
     * Settings taken from the routing decode: the LAB control inputs (LAB_PIA_TO_INPUT, coded as
     * the CTRL pips of the chip database: a LAB line index, or 38 + a LOCAL index), the LE that
     * drives each LOCAL line (LE_REG_OUT_YGR 2: 0 reg, 1 comb, as in settings()) and the OE line of
     * each output (MIO_LABLINE_TO_OE, as MIO_LABLINE_TO_DATA). The rows of the LAB clocks and
     * control functions, carry chains, I/O registers, global clocks, MAC, M9K and PLL blocks are
     * not in this source; a design that needs them stops here rather than get a bitstream
     * without them.
     */
    private fun npSettings(st: LinkedHashMap<String, Any?>) {
        val lab = data.labIndex
        for ((k, c) in ctrl) st["LAB|LAB_PIA_TO_INPUT|${k.third}|${lab(k.first, k.second)!!}"] = big(c.second)
        for ((k, kind) in localKind)
            st["LAB|LE_REG_OUT_YGR|2|${lab(k.first, k.second)!! * 16 + k.third}"] = big(if (kind == "reg") 0 else 1)
        for ((pin, v) in oeLine ?: emptyMap()) {
            val inst = l(m(io[pin])["out_instance"])
            st["${s(inst[0])}|MIO_LABLINE_TO_OE|-1|${i(inst[1])}"] = big(v)
        }
        val missing = listOfNotNull(
            "LAB clocks".takeIf { labClk.isNotEmpty() },
            "LAB control functions".takeIf { labfn.isNotEmpty() },
            "carry chains".takeIf { les.any { m(it["lut"])["arith"] == true } },
            "I/O registers".takeIf { !inReg.isNullOrEmpty() || !outReg.isNullOrEmpty() },
            "global clocks".takeIf { clocks.isNotEmpty() },
            "MAC blocks".takeIf { macs.isNotEmpty() },
            "M9K blocks".takeIf { m9ks.isNotEmpty() },
            "PLLs".takeIf { plls.isNotEmpty() },
        )
        if (missing.isNotEmpty())
            throw UnsupportedOperationException("$device: no device settings for ${missing.joinToString(", ")} in this build")
    }

    // Pin-option writers: they fill the settings map for I/O standards, drive strength,
    // slew, pull-up and bus-hold, the CRC error pin and the per-bank configuration pins.
    private fun ioOptions(st: MutableMap<String, Any?>, name: String, mode: String, blk: String, inst: Int) {
        // Ports with an OE connection use the tri entries and get the diode clamp; each entry's
        // key tag|index becomes blk|tag|index|inst.
        val rules = m(Ep4ce6Db.py(data.json("io_rules.json")))
        val sd = m(m(rules["standards"])[stdOf(name)])
        val role = if (name in portOe) "tri" else mode
        if (role == "tri") st["$blk|MIO_USE_PCI_DIODE_CLAMP|-1|$inst"] = big(1)
        for ((k, v) in m(sd[role])) st["$blk|$k|$inst"] = copyValue(v)
        if (mode == "out") {
            // Outputs without a drive entry use the default [pull-up, pull-down] pair.
            val drive = (pins["drive"] as Map<*, *>?)?.get(name)?.toString() ?: "default"
            val sd2 = l(m(sd["strength"])[drive])
            var pu = i(sd2[0])
            val pd = i(sd2[1])
            // On HIO, pull-up values of 128 or more are raised by 80, e.g. 130 becomes 210.
            if (blk == "HIO" && pu >= 128) pu += 80
            st["$blk|MIO_SET_PULLUP_STRENGTH|-1|$inst"] = big(pu)
            st["$blk|MIO_SET_PULLDOWN_STRENGTH|-1|$inst"] = big(pd)
            (pins["slew"] as Map<*, *>?)?.get(name)?.let { st["$blk|MIO_SET_SLEW_RATE|-1|$inst"] = Ep4ce6Db.big(it) }
        }
        if (name in ((pins["pullup"] as List<*>?) ?: emptyList<String>())) st["$blk|MIO_USE_PULL_UP|-1|$inst"] = big(1)
        if (name in ((pins["bushold"] as List<*>?) ?: emptyList<String>())) st["$blk|MIO_USE_BUS_HOLD|-1|$inst"] = big(1)
    }

    private fun crcErrorPin(st: MutableMap<String, Any?>) {
        // Writes fixed settings to HIO instance 60 only when CRC error checking is on.
        if (pins["crc_error_checking"] != true) return
        for ((k, v) in listOf(
            "MIO_OE_INVERT|-1" to 1,
            "MIO_DATA_INVERT|0" to 1,
            "MIO_SELECT_IOST_DIRT|-1" to 0,
            "MIO_USE_PULL_UP|-1" to 0,
            "MIO_SET_PULLUP_STRENGTH|-1" to 42,
            "MIO_SET_PULLDOWN_STRENGTH|-1" to 29,
            "MIO_SET_SLEW_RATE|-1" to 2
        )) st["HIO|$k|60"] = big(v)
    }

    private fun deviceWidePins(st: MutableMap<String, Any?>) {
        for ((flag, inst, _) in deviceWide) {
            if (pins[flag] == true) {
                st["HIO|MIO_SELECT_IOST_DIRT|-1|$inst"] = big(0)
                st["HIO|MIO_USE_PULL_UP|-1|$inst"] = big(0)
            }
        }
    }

    private fun configPins(st: MutableMap<String, Any?>) {
        val r = m(Ep4ce6Db.py(data.json("io_rules.json")))
        val banks = m(Ep4ce6Db.py(data.json("io_banks.json")))
        // bank -> distinct vcc values
        val outs = LinkedHashMap<Any?, MutableSet<Double>>()
        val ins = LinkedHashMap<Any?, MutableSet<Double>>()
        for (n in ports.keys) {
            val pin = pins[n] as? String ?: continue
            if (pin !in banks) continue
            val v = if (stdOf(n) == "2.5 V") 2.5 else s(m(m(r["standards"])[stdOf(n)])["vccio"]).toDouble()
            (if (ports[n]!!.first == "input") ins else outs).getOrPut(banks[pin]) { mutableSetOf() }.add(v)
        }
        val vcc = LinkedHashMap<Any?, String>()
        for (b in outs.keys + ins.keys) {
            // Outputs decide when present (highest value), otherwise the lowest input value; banks
            // at 2.5 get no entry. Example: 3.0 formats as "3" and is stored as "3.0".
            val vo = if (outs[b].isNullOrEmpty()) ins[b]!!.min() else outs[b]!!.max()
            val s = formatPlain(vo)
            if (s != "2.5") vcc[b] = if ('.' in s) s else "$s.0"
        }
        // Only banks 1 and 6 are handled, using the config_pins rows HIO|14 and HIO|62 for the
        // bank's voltage; a third list element, when present, adds more settings.
        for ((bank, key) in listOf(1 to "HIO|14", 6 to "HIO|62")) {
            val b = vcc.keys.firstOrNull { Ep4ce6Db.big(it).toInt() == bank } ?: continue
            // HIO 62 is skipped when nCEO is regular I/O; settings() writes that pin afterwards.
            if (key == "HIO|62" && pins["nceo_regular_io"] == true) continue
            val v = l(m(m(r["config_pins"])[key])[vcc[b]])
            val n = key.substring(4)
            st["HIO|MIO_SET_PULLUP_STRENGTH|-1|$n"] = copyValue(v[0])
            st["HIO|MIO_SET_PULLDOWN_STRENGTH|-1|$n"] = copyValue(v[1])
            if (v.size > 2) for ((k, x) in m(v[2])) st["HIO|$k|$n"] = copyValue(x)
        }
    }

    /** Whole values print without a fraction; others are rounded to 6 significant digits in plain notation. */
    private fun formatPlain(v: Double): String {
        // Example: 3.0 gives "3", and 1.8, whose double is slightly above 1.8, rounds to 1.80000
        // and prints "1.8".
        return if (v == floor(v) && abs(v) < 1e15) v.toLong().toString()
        else BigDecimal(v).round(MathContext(6)).stripTrailingZeros().toPlainString()
    }


    // Builds the bitstream from the design's settings and hops, writes work/out.rbf and
    // work/out.sof, and returns the RBF bytes.
    fun bitstream(
        work: Path,
        template: ByteArray = Files.readAllBytes(data.db.resolve("sof_template.sof")),
    ): ByteArray {
        val st = settings()
        // Decode the string-keyed settings into typed keys and values.
        val settings = LinkedHashMap<Asmdb.Key, Asmdb.Setting>()
        for ((k, v) in st) {
            val p = k.split('|')
            val key = Asmdb.Key(p[0], p[1], p[2].toInt(), p[3].toInt())
            // Kinds 0 to 2 (BigInteger, Int, Long) become Value; kind 3, a list, becomes Raw from
            // its second element read as (Long, Int) pairs; null (-1) and any other type (4) are
            // left out.
            val kind = valueKind(v, 0)
            if (kind in listOf(0,1,2)) {
                settings[key] = Asmdb.Setting.Value(Ep4ce6Db.big(v))
            } else if (kind == 3) {
                val t = v as List<Any?>
                val list = (t[1] as List<Any?>).map { e ->
                    val two = e as List<Any?>
                    Pair(Ep4ce6Db.big(two[0]).toLong(), Ep4ce6Db.big(two[1]).toInt())
                }
                settings[key] = Asmdb.Setting.Raw(list)
            }
        }
        // The Ref holder lets each bitstreamOpt call replace the image with a patched one.
        val img = Ref.ObjectRef<Bitgen.Image>()
        img.element = data.bitgen.build(settings, hops)
        // Each enabled option patches the image bytes.
        if (pins["crc_error_checking"] == true) {
            bitstreamOpt(img, { applyCrcErrorChecking(it) })
        }
        if (pins["nceo_regular_io"] == true) {
            bitstreamOpt(img, { applyNceoRegularIo(it) })
        }
        // Device-wide bits are applied in list order after the CRC and nCEO patches, each seeing
        // the ones before.
        for ((param, _, bit) in deviceWide) {
            if (pins[param] == true) bitstreamOpt(img, { applyDeviceWideBit(bit, it) })
        }
        // The RBF takes the CRC flag; the SOF is built from the template and the part Bitgen.part
        // gives for this device.
        val rbf = data.bitgen.rbf(img.element, true, pins["crc_error_checking"] == true)
        Files.createDirectories(work)
        Files.write(work.resolve("out.rbf"), rbf)
        val sof = data.bitgen.sof(img.element, template, Bitgen.part(device))
        Files.write(work.resolve("out.sof"), sof)
        return rbf
    }

    // First bit of a cell port as text, or null when the port is absent or empty.
    private fun loadBit(conn: Map<String, Any?>, p: String): String? =
        conn[p]?.let { l(it) }?.firstOrNull()?.let { s(it) }

    // Strings are read as base 2, e.g. "1010" gives 10; non-binary text throws
    // NumberFormatException.
    private fun loadPv(v: Any?): Int = if (v is String) v.toInt(2) else i(v)

    private fun loadPvMaybe(v: Any?): Any? =
        if (v is String && v.isNotEmpty() && v.all { it == '0' || it == '1' }) v.toInt(2) else v

    private fun loadConnMap(c: Map<String, Any?>): LinkedHashMap<String, String> {
        val map = LinkedHashMap<String, String>()
        m(c["connections"]).forEach { (k, v) -> l(v).firstOrNull()?.let { map[k] = s(it) } }
        return map
    }

    // "1, 2,,3" gives [1, 2, 3]; null becomes "null" through s() and fails to parse, so callers
    // pass "" for optional lists.
    private fun loadIntList(v: Any?): List<Int> =
        s(v).split(',').filter { it.trim().isNotEmpty() }.map { it.trim().toInt() }

    // Binary-looking strings are base 2, others base 10, so "100" gives 4 and "512" gives 512.
    private fun loadIv(p: Map<String, Any?>, k: String): Int {
        val v = p[k]
        if (v is String && v.isNotEmpty() && v.all { it == '0' || it == '1' }) return v.toInt(2)
        return s(v).toInt()
    }

    private fun srcIndex(s: String): Int {
        val n = s.substring(1).toInt()
        return tIndex(n)
    }

    // Walks from w0 up the parent map to the root, collecting the numbers of n/p wires (skipping a
    // repeat of the last) and ignoring pseudo wires, then reverses to root-first order. Example:
    // LE0_M2 -> n7 -> root n5 gives [5, 7]. A wire neither in the map nor the root ends the walk
    // early.
    private fun chain(parent: Map<String, String>, root: String?, w0: String): List<Int> {
        val out = ArrayList<Int>()
        var w = w0
        while (w in parent || w == root) {
            val nm = parseWire(w).third
            if (Regex("^[np]\\d+$").matches(nm)) {
                val k = nm.substring(1).toInt()
                if (out.isEmpty() || out.last() != k) out.add(k)
            }
            if (w == root) break
            w = parent[w]!!
        }
        return out.reversed()
    }

    // Integer.reverse puts bit 0 at bit 31; shifting right by 16 leaves the 16-bit mirror, so
    // 0x0001 becomes 0x8000.
    private fun settingsRev(m: Int): Int = Integer.reverse(m) ushr 16

    // Takes this block's and instance's template entries, or the block's most common values when
    // the instance has none; inputs force the pad-to-core delay to 0 and outputs drop the
    // data-invert settings before the merge into st.
    private fun settingsIoTmpl(
        tm: Map<String, Any?>, design: Design,
        st: LinkedHashMap<String, Any?>, mode: String, blk: String, inst: Int,
    ) {
        val t = m(tm[mode])
        var mine = LinkedHashMap<String, Any?>(t.filterKeys {
            val p = it.split('|'); p[0] == blk && p[3].toInt() == inst
        }.mapValues { design.copyValue(it.value) })
        if (mine.isEmpty()) mine = design.mostCommonPerBlock(t, blk, inst)
        if (mode == "in") {
            for (k in mine.keys.toList()) if ("|" + "MIO_SET_PAD_TO_CORE_DUAL_FUNC_DELAY" + "|" in k) mine[k] = BigInteger.ZERO
        } else {
            for (k in mine.keys.toList()) if ("|" + "MIO_DATA_INVERT" + "|" in k) mine.remove(k)
        }
        st.putAll(mine)
    }


    // True when some LE in the same LAB reads this LE's local line (local index equal to its n)
    // with the given kind.
    private fun settingsLocalSrc(design: Design, le: M, kind: String): Boolean =
        design.les.any { o ->
            (o["phys_src"] as Map<Int, List<Any>>).values.any { s ->
                s[0] == "local" && s[2] == kind && s[1].i() == le["n"].i() && o["x"] == le["x"] && o["y"] == le["y"]
            }
        }

    // Looks up the node named by a clock-buffer entry's five fields, in the order node() passes
    // them to Ep4ce6Db.key.
    private fun npSettingsCpNode(design: Design, cp: Any): Int? =
        cp.m()["clk_buffer"].l().let { c ->
            design.idx[Ep4ce6Db.key(c[0].s(), c[1].i(), c[2].i(), c[3].i(), c[4].i())]
        }

    // Previous slot: n - 1 in the same tile, or slot 15 of the tile at y + 1.
    private fun npSettingsPrev(loc: Map<Triple<Int, Int, Int>, M>, le: M): M? =
        loc[if (le["n"].i() != 0) Triple(le["x"].i(), le["y"].i(), le["n"].i() - 1) else Triple(le["x"].i(), le["y"].i() + 1, 15)]

    // Next slot: n + 1 in the same tile, or slot 0 of the tile at y - 1.
    private fun npSettingsNxt(loc: Map<Triple<Int, Int, Int>, M>, le: M): M? =
        loc[if (le["n"].i() < 15) Triple(le["x"].i(), le["y"].i(), le["n"].i() + 1) else Triple(le["x"].i(), le["y"].i() - 1, 0)]

    // This and the next build MAC and MEAB keys in st's block|tag|index|instance form, with index
    // -1 by default.
    private fun npSettingsK(inst: Int, tag: String, index: Int = -1): String = "MAC|$tag|$index|$inst"

    private fun npSettingsMeab(inst: Int, tag: String, index: Int = -1): String = "MEAB|$tag|$index|$inst"

    // The flip-flop's clock net and whether clk is inverted; the LE must have a flip-flop.
    private fun npSettingsCk(le: M): Pair<String?, Boolean> =
        (le["ff"].m()["clk"] as String?) to (le["ff"].m()["inv"] as Set<*>).contains("clk")

    private fun npSettingsSc(slotClk: LinkedHashMap<Pair<Int, Int>, LinkedHashMap<Int, Pair<String, Boolean>>>, xy: Pair<Int, Int>): LinkedHashMap<Int, Pair<String, Boolean>> =
        slotClk.getOrPut(xy) { LinkedHashMap() }

    // Applies f to a copy of the image's opt bytes and stores a new image built with that copy.
    private fun bitstreamOpt(img: Ref.ObjectRef<Bitgen.Image>, f: (ByteArray) -> Unit) {
        val bs = img.element.opt.copyOf(); f(bs); img.element = Bitgen.Image(img.element.cram, img.element.cff, bs)
    }

    // Sort keys for triples: the first field, the second negated for descending order, and the
    // third.
    private fun loadSortByFirst(it: Triple<*, *, *>): Comparable<*> = it.first as Comparable<*>

    private fun loadSortBySecondDescending(it: Triple<*, *, *>): Comparable<*> = -(it.second as Number).toInt()

    private fun loadSortByThird(it: Triple<*, *, *>): Comparable<*> = it.third as Comparable<*>

    // Clears bit 0 of opt byte 1 and sets bit 4 of opt byte 11.
    private fun applyCrcErrorChecking(it: ByteArray) {
        it[1] = (it[1] and 0xFE.toByte()); it[0x0B] = (it[0x0B] or 0x10)
    }

    // Sets bit 3 of opt byte 11.
    private fun applyNceoRegularIo(it: ByteArray) {
        it[0x0B] = (it[0x0B] or 0x08)
    }

    private fun applyDeviceWideBit(bit: Int, it: ByteArray) {
        // Clears bit number bit counted from bit 0 of byte 0, e.g. bit 13 clears bit 5 of byte 1;
        // the listed bits 4 and 5 both fall in byte 0.
        val i = bit / 8; it[i] = (it[i].toInt() and (1 shl (bit % 8)).inv()).toByte()
    }

    // Holds a lazily linked value, or the linkage error to rethrow on every use.
    private class CallSiteLinkage(private val value: Any?, private val error: LinkageError?) {
        /**
         * A stored error is thrown on every call, so a failed link is never retried.
         */
        fun get(): Any? = error?.let { throw it } ?: value

        companion object {
            /**
             * Slot 0 holds the type-switch call site and slot 1 the bootstrap handle, shared by
             * all instances.
             */
            val cells = java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage>(2)

            fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
                // compareAndSet keeps the first stored entry, so callers racing on one slot all
                // get the same result, even one holding an error.
                cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
                return cells.get(cell)
            }

            /**
             * Calls the bootstrap with (lookup, name, type, labels...) and accepts only a CallSite
             * whose target type equals the requested type in arguments[2]; errors pass through and
             * other throwables are wrapped in BootstrapMethodError.
             */
            fun site(bootstrap: java.lang.invoke.MethodHandle, vararg arguments: Any?): Any? {
                try {
                    val made = bootstrap.invokeWithArguments(*arguments)
                    if (made !is java.lang.invoke.CallSite) throw ClassCastException()
                    if (made.target.type() != arguments[2]) throw java.lang.invoke.WrongMethodTypeException()
                    return made
                } catch (error: Error) {
                    throw error
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }

            /**
             * Requires a bootstrap with at least two parameters, the first a Lookup, and casts its
             * result to the class in arguments[2] through an identity handle.
             */
            fun constant(bootstrap: java.lang.invoke.MethodHandle, vararg arguments: Any?): Any? {
                try {
                    if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup::class.java) {
                        throw BootstrapMethodError()
                    }
                    return java.lang.invoke.MethodHandles.identity(arguments[2] as Class<*>)
                        .invoke(bootstrap.invokeWithArguments(*arguments))
                } catch (error: Error) {
                    throw error
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }

            /**
             * Keeps an existing LinkageError cause; otherwise maps the reflective exception to the
             * matching LinkageError subtype with the original as cause.
             */
            fun failure(thrown: ReflectiveOperationException): LinkageError {
                (thrown.cause as? LinkageError)?.let { return it }
                val error = when (thrown) {
                    is IllegalAccessException -> IllegalAccessError(thrown.message)
                    is NoSuchMethodException -> NoSuchMethodError(thrown.message)
                    is NoSuchFieldException -> NoSuchFieldError(thrown.message)
                    else -> IncompatibleClassChangeError(thrown.message)
                }
                error.initCause(thrown.cause ?: thrown)
                return error
            }

            /**
             * Rethrows any Throwable without declaring it; the generic return type lets callers
             * write throw pass(...).
             */
            fun <T : Throwable> pass(thrown: Throwable): T {
                @Suppress("UNCHECKED_CAST")
                throw thrown as T
            }
        }
    }

    // Type switch over BigInteger, Int, Long and List, linked on first use.
    private fun valueKind(value: Any?, restart: Int): Int {
        var linked = CallSiteLinkage.cells.get(0)
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                    0,
                    CallSiteLinkage.site(
                        switchBootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "typeSwitch",
                        typeSwitchSiteType(),
                        *arrayOf<Any?>(BigInteger::class.java, Int::class.javaObjectType, Long::class.javaObjectType, List::class.java),
                    ),
                    null,
                )
            } catch (error: LinkageError) {
                linked = CallSiteLinkage.keep(0, null, error)
            }
        }
        try {
            // invokeExact needs the call to match the site type (Object, int) to int from
            // typeSwitchSiteType; anything it throws is rethrown unchanged.
            return (linked.get() as java.lang.invoke.CallSite).target.invokeExact(value, restart) as Int
        } catch (thrown: Throwable) {
            throw CallSiteLinkage.pass(thrown)
        }
    }

    // Finds SwitchBootstraps.typeSwitch once; on a runtime without it, the failure is stored as a
    // LinkageError and thrown on this and every later call.
    private fun switchBootstrapHandle(): java.lang.invoke.MethodHandle {
        var linked = CallSiteLinkage.cells.get(1)
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                    1,
                    java.lang.invoke.MethodHandles.lookup().findStatic(
                        java.lang.runtime.SwitchBootstraps::class.java,
                        "typeSwitch",
                        switchBootstrapType(),
                    ),
                    null,
                )
            } catch (error: ReflectiveOperationException) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
            } catch (error: LinkageError) {
                linked = CallSiteLinkage.keep(1, null, error)
            }
        }
        return linked.get() as java.lang.invoke.MethodHandle
    }

    // Bootstrap signature (Lookup, String, MethodType, Object[]) returning CallSite, as typeSwitch
    // declares.
    private fun switchBootstrapType(): java.lang.invoke.MethodType =
        java.lang.invoke.MethodType.methodType(
            java.lang.invoke.CallSite::class.java,
            java.lang.invoke.MethodHandles.Lookup::class.java,
            String::class.java,
            java.lang.invoke.MethodType::class.java,
            Array<Any>::class.java,
        )

    private fun typeSwitchSiteType(): java.lang.invoke.MethodType =
        java.lang.invoke.MethodType.methodType(Int::class.javaPrimitiveType, Any::class.java, Int::class.javaPrimitiveType)
}
