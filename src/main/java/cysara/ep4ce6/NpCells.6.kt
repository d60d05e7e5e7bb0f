package cysara.ep4ce6

import java.math.BigInteger
import java.util.IdentityHashMap
import kotlin.jvm.internal.Ref

@Suppress("UNCHECKED_CAST")
class NpCells {
    private val remaps = IdentityHashMap<Any, MutableMap<Any?, Any?>>()

    // ---- core mapping -----------------------------------------------------------------------
    fun toCells(nl: Map<String, Any>, pins: Map<String, Any>): Map<String, Any> {
        val mod = foldOneInputLuts(nl["modules"].m()["top"].m())
        val cells = LinkedHashMap<String, Any?>()
        // next free net id for helper nets
        var nextId = (mod["netnames"].m().values.flatMap { it.m()["bits"].l() }.filterIsInstance<BigInteger>() + BigInteger.ONE).max() + BigInteger.ONE
        // Increments before returning, so the first helper id is one above the start value.
        val nextBit = { nextId += BigInteger.ONE; nextId }
        // Arithmetic linking and LUT cleanup run before the cell loop, so the loop sees their
        // results and any helper nets they allocate.
        linkArith(mod, nextBit)
        cleanLuts(mod)
        // shared net used in place of constant-0 memory inputs
        val gnd = Ref.ObjectRef<Any?>()
        var readCache: Set<Any?>? = null
        // Iterates over a copy of the entries, because later steps may change the cell map.
        for ((name, c0) in mod["cells"].m().entries.toList()) {
            var c = c0.m()
            var t = c["type"] as String
            if (t == "altpll") {      // altpll becomes EP4_PLL with its params and ports converted
                c["type"] = "EP4_PLL"; t = "EP4_PLL"
                // a trailing space is dropped from string params
                val ip = c["parameters"].m().mapValues { (_, vv) ->
                    if (vv is String && vv.endsWith(" ")) vv.dropLast(1) else vv
                }
                val par = LinkedHashMap<String, Any>()
                par["INCLK0_INPUT_FREQUENCY"] = iv(ip["inclk0_input_frequency"] ?: "0").toString(2).padStart(32, '0')
                for (k in 0..4) {
                    par["CLK${k}_MUL"] = iv(ip["clk${k}_multiply_by"] ?: "0").toString(2).padStart(32, '0')
                    par["CLK${k}_DIV"] = iv(ip["clk${k}_divide_by"] ?: "1").toString(2).padStart(32, '0')
                    // Masking to 32 bits keeps a negative phase shift as its two's-complement
                    // pattern, which the EP4_PLL branch reads back as a signed value.
                    par["CLK${k}_PHASE"] = (iv(ip["clk${k}_phase_shift"] ?: "0") and 0xFFFFFFFFL).toString(2).padStart(32, '0')
                    par["CLK${k}_DUTY"] = iv(ip["clk${k}_duty_cycle"] ?: "50").toString(2).padStart(32, '0')
                }
                val cn = c["connections"].m()
                val nc = LinkedHashMap<String, Any>()
                nc["CLKIN"] = mutableListOf(cn["inclk"].l()[0])
                nc["LOCKED"] = cn["locked"] ?: mutableListOf("x")
                val clk = (cn["clk"] ?: mutableListOf<Any>()).l()
                val min = minOf(5, clk.size)
                for (k in 0 until min) nc["C$k"] = mutableListOf(clk[k])
                c["parameters"] = par; c["connections"] = nc
            }
            if (t == "\$lut") {
                val w = v(c["parameters"].m()["WIDTH"])
                val init = v(c["parameters"].m()["LUT"])
                val ins = c["connections"].m()["A"].l()
                // expand to a 4-input mask, repeating the pattern over the unused inputs
                var full = 0
                // Each of the 16 mask bits k reads the source bit at k masked to the low w bits,
                // so a 2-input LUT with pattern abcd repeats it four times. A width of 4 or more
                // keeps every index.
                for (k in 0 until 16) full = full or (bit(init, k and ((1 shl w) - 1)) shl k)
                val conn = LinkedHashMap<String, Any?>(); ins.forEachIndexed { i, b -> conn["I$i"] = mutableListOf(b) }
                conn["F"] = c["connections"].m()["Y"]
                val pd = LinkedHashMap<String, Any>(); for (kk in conn.keys) if (kk != "F") pd[kk] = "input"; pd["F"] = "output"
                cells[name] = linkedMapOf("type" to "LUT4", "parameters" to linkedMapOf("INIT" to bin(full, 16)),
                    "attributes" to LinkedHashMap<String, Any>(), "port_directions" to pd, "connections" to conn); continue
            }
            // Tristate buffers produce no cell here.
            if (t == "\$_TBUF_") continue
            if (t == "EP4_MUL18") {
                val p = c["parameters"].m(); val aw = v(p["A_WIDTH"]); val bw = v(p["B_WIDTH"])
                val sg = v(p["SIGNED"]); val cn = c["connections"].m()
                val conn = LinkedHashMap<String, Any?>()
                // Both operands fit 9 bits only when each width is 9 or less. Otherwise the full
                // 18-bit halves are used.
                val h = if (aw <= 9 && bw <= 9) 9 else 18                        // half width
                val inv = c["_inv"] as Set<Pair<String, Int>>? ?: emptySet()
                val rowinv = ArrayList<Int>()
                cn["A"].l().forEachIndexed { i, b ->
                    if (!isConst(b)) conn["R${(h - aw) + i}"] = mutableListOf(b)
                    if (("A" to i) in inv) rowinv.add((h - aw) + i)
                }
                cn["B"].l().forEachIndexed { i, b ->
                    if (!isConst(b)) conn["R${18 + (h - bw) + i}"] = mutableListOf(b)
                    if (("B" to i) in inv) rowinv.add(18 + (h - bw) + i)
                }
                // Product bits are placed so that they line up with the operands packed into the
                // top of each half. For example, with h = 9, aw = 5 and bw = 4, P[0] lands on O9.
                cn["P"].l().forEachIndexed { j, b -> conn["O${2*h - aw - bw + j}"] = mutableListOf(b) }
                // AW/BW are operand widths; ROWINV lists the input rows to invert
                val par = linkedMapOf<String, Any>("AW" to aw.toBigInteger(), "BW" to bw.toBigInteger(), "SIGNED" to sg.toBigInteger())
                if (rowinv.isNotEmpty()) par["ROWINV"] = rowinv.joinToString(",")
                val pd = LinkedHashMap<String, Any>(); for (kk in conn.keys) pd[kk] = if (kk[0] == 'O') "output" else "input"
                cells[name] = linkedMapOf("type" to "MAC", "parameters" to par, "attributes" to LinkedHashMap<String, Any>(),
                    "port_directions" to pd, "connections" to conn); continue
            }
            if (t == "EP4_PLL") {
                val par = LinkedHashMap<String, Long>()
                for ((k, vv) in c["parameters"].m())
                    par[k] = if (vv is String) { // string params are 32-bit binary vectors, _PHASE ones signed
                        // A 32-character vector with its top bit set on a _PHASE key is taken as
                        // two's complement. All ones becomes -1.
                        if (vv.length == 32 && vv[0] == '1' && k.endsWith("_PHASE")) vv.toLong(2) - (1L shl 32)
                        else vv.toLong(2)
                    } else Ep4ce6Db.big(vv).toLong()
                val cn = c["connections"].m()
                // A clock output counts as used only with a nonzero multiplier and a non-constant
                // output net. Phases, duties and ratios follow the same order.
                val used = (0..4).filter { k -> (par["CLK${k}_MUL"] ?: 0L) != 0L && !isConst((cn["C$k"] ?: mutableListOf("x")).l()[0]) }
                val phases = used.map { (par["CLK${it}_PHASE"] ?: 0L).toInt() }
                val duties = used.map { (par["CLK${it}_DUTY"] ?: 50L).toInt() }
                // A missing or zero input period falls back to 20000.
                val period = par["INCLK0_INPUT_FREQUENCY"]?.takeIf { it != 0L } ?: 20000L
                val pairs = used.map { par["CLK${it}_MUL"]!!.toInt() to par["CLK${it}_DIV"]!!.toInt() }
                val p = Pll.choose(pairs, period = period, phases = phases, duties = duties)
                val conn = linkedMapOf<String, Any?>("CLKIN" to cn["CLKIN"]); for (k in used) conn["C$k"] = cn["C$k"]
                if (!isConst((cn["LOCKED"] ?: mutableListOf("x")).l()[0])) conn["LOCKED"] = cn["LOCKED"]
                val pd = linkedMapOf<String, Any>("CLKIN" to "input"); for (k in conn.keys) if (k != "CLKIN") pd[k] = "output"
                cells[name] = linkedMapOf("type" to "PLL", "parameters" to linkedMapOf(
                        "M" to p.m.toBigInteger(), "N" to p.n.toBigInteger(), "K" to p.k.toBigInteger(),
                        "USED" to used.joinToString(","), "PERIOD" to period.toBigInteger(),
                        "C" to p.c.joinToString(","), "PHASES" to phases.joinToString(","), "DUTIES" to duties.joinToString(","),
                        "RATIOS" to used.joinToString(";") { "${par["CLK${it}_MUL"]}/${par["CLK${it}_DIV"]}" }),
                    "attributes" to LinkedHashMap<String, Any>(),
                    "port_directions" to pd, "connections" to conn); continue
            }
            if (t == "EP4_M9K") {
                var cn = c["connections"].m()
                val tdpv = c["parameters"].m()["TDP"]?.let { if (it is String) it.toInt(2) else Ep4ce6Db.big(it).toInt() } ?: 0
                // with no write enable and no true dual port the block is a ROM: its write inputs are tied to ground
                val wev = cn["WE"].l()[0]
                // "x" on WE is treated like constant 0 here. A TDP block is never made a ROM, even
                // without a write enable.
                if ((wev == "0" || wev == "x") && tdpv == 0) {
                    romGnd(cells, gnd, nextBit)
                    cn["WADDR"] = MutableList(cn["WADDR"].l().size) { gnd.element }
                    cn["DIN"] = MutableList(cn["DIN"].l().size) { gnd.element }
                    c["parameters"].m()["_ROM"] = BigInteger.ONE
                } else if (cn["DIN"].l().contains("0")) { // constant-0 data inputs take the ground net
                    romGnd(cells, gnd, nextBit)
                    cn["DIN"] = cn["DIN"].l().map { if (it == "0") gnd.element else it }.toMutableList()
                }
                // nets read by some cell input or by an output port
                val read = readCache ?: HashSet<Any?>().apply { for (o in mod["cells"].m().values) for ((kk, vv) in o.m()["connections"].m())
                        if (kk !in setOf("Y","Q","S","CO","DOUT","DOUTA","P")) addAll(vv.l()) }
                    .apply { for (p in mod["ports"].m().values) if (p.m()["direction"] != "input") addAll(p.m()["bits"].l()) }
                readCache = read
                // Re-read because the ROM or ground handling above may have replaced the
                // connection lists.
                cn = c["connections"].m()
                // data bits read on neither port are cut from DIN/DOUT and cleared in INIT
                val wd = cn["DOUT"].l().size; val douta = (cn["DOUTA"] ?: MutableList(wd) { "x" }).l()
                val dead = (0 until wd).filter { cn["DOUT"].l()[it] !in read && douta[it] !in read }
                // Only a partial cut is done. When every bit is dead, or none is, the connections
                // and INIT stay as they are.
                if (dead.isNotEmpty() && dead.size < wd) {
                    val ncn = LinkedHashMap(cn); ncn["DIN"] = cn["DIN"].l().mapIndexed { i, b -> if (i in dead) "x" else b }.toMutableList()
                    ncn["DOUT"] = cn["DOUT"].l().mapIndexed { i, b -> if (i in dead) "x" else b }.toMutableList()
                    val ini = c["parameters"].m()["INIT"].let {
                        // A numeric INIT is widened to 8192 bits so the per-address indexing below
                        // covers the whole block.
                        if (it is String) it else Ep4ce6Db.big(it).toString(2).padStart(8192, '0')
                    }
                    val bits = ini.reversed().toCharArray()      // bit index = address * wd + data bit
                    // Bit index is address * wd + data bit, so a dead bit i is cleared in every
                    // word. For example, with wd = 8 the words are 1024 and bits i, i+8, i+16 and
                    // so on go to '0'.
                    for (ad in 0 until 8192 / wd) for (i in dead) bits[ad * wd + i] = '0'
                    val npar = LinkedHashMap(c["parameters"].m()); npar["INIT"] = String(bits).reversed()
                    // The copy keeps the source cell map unchanged, since only the emitted cell
                    // carries the cut.
                    c = LinkedHashMap(c).also { it["connections"] = ncn; it["parameters"] = npar }
                }
                cells[name] = m9kCell(c); continue
            }
            if (t == "EP4_ARITH") {
                cells[name] = arithCell(c, mod)
                // Companion cells attached to the arithmetic cell are emitted under their own
                // names.
                for (extra in (c["_extra"] ?: mutableListOf<Any>()).l()) cells[extra.m()["name"] as String] = extra.m()["cell"]
                continue
            }
            if (t in FF_TYPES) {
                val cn = c["connections"].m()
                val conn = linkedMapOf<String, Any?>("D" to cn["D"], "CLK" to cn["C"], "Q" to cn["Q"])
                // A constant D is replaced by a fresh net driven from a constant LUT4, so the DFF
                // always has a net on D.
                if (isConst(cn["D"].l()[0])) {   // DFF D tied to a constant -> constant LUT4 on a fresh net
                    val k = nextBit(); conn["D"] = mutableListOf(k)
                    cells["$name\$const"] = linkedMapOf("type" to "LUT4", "parameters" to linkedMapOf("INIT" to (if (cn["D"].l()[0] == "1") "1" else "0").repeat(16)),
                        "attributes" to LinkedHashMap<String, Any>(), "port_directions" to linkedMapOf("F" to "output"), "connections" to linkedMapOf("F" to mutableListOf(k)))
                }
                if ("E" in cn) conn["EN"] = cn["E"]
                // The FF_TYPES entry names the port the R input maps to for this flip-flop type.
                if ("R" in cn) conn[FF_TYPES[t]!!] = cn["R"]
                val inv = LinkedHashMap<String, Any>(); val invSet = c["inv"] as Set<String>? ?: emptySet()
                // E and C map to EN and CLK. Any other inverted pin is taken to be the reset and
                // uses the FF_TYPES port name.
                for (p in invSet) inv["${mapOf("E"to"EN","C"to"CLK")[p] ?: FF_TYPES[t]}_INV"] = "1"
                val pd = LinkedHashMap<String, Any>(); for (kk in conn.keys) pd[kk] = "input"; pd["Q"] = "output"
                cells[name] = linkedMapOf("type" to "DFF", "parameters" to inv, "attributes" to LinkedHashMap<String, Any>(),
                    "port_directions" to pd, "connections" to conn); continue
            }
            // Any cell type not handled above stops the conversion.
            throw IllegalArgumentException("unsupported cell $name ($t)")
        }
        toCellsIo(mod, cells, pins, nextBit)
        val names = LinkedHashMap<String, Any>()
        // The remap is keyed by the identity of this output cell map. Hidden net names are
        // dropped, and visible ones have their bits rewritten through it.
        val remap = remapOf(cells)
        for ((pn, p0) in mod["ports"].m()) { val p = p0.m(); names[pn] = linkedMapOf("bits" to p["bits"], "hide_name" to BigInteger.ZERO, "attributes" to LinkedHashMap<String, Any>()) }
        for ((wn, w) in mod["netnames"].m()) { val hide = w.m()["hide_name"]; if (wn !in names && (hide == null || Ep4ce6Db.big(hide).signum() == 0))
            names[wn] = linkedMapOf("bits" to w.m()["bits"].l().map { remap[it] ?: it }.toMutableList(), "hide_name" to BigInteger.ZERO, "attributes" to LinkedHashMap<String, Any>()) }
        return linkedMapOf("creator" to "np_flow", "modules" to linkedMapOf(
            "top" to linkedMapOf("attributes" to linkedMapOf("top" to "00000000000000000000000000000001"), "ports" to mod["ports"], "cells" to cells, "netnames" to names)))
    }

    /**
     * Identity keys give each output cell map its own remap table, independent of map equality.
     */
    private fun remapOf(cells: Any): MutableMap<Any?, Any?> = remaps.getOrPut(cells) { LinkedHashMap() }
}
