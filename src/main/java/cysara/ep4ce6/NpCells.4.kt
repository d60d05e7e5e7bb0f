package cysara.ep4ce6

import java.math.BigInteger
import java.util.TreeMap

// This file shows part 3 of 7 of the class NpCells. This part trims constant arithmetic cells
// and converts memory cells into M9K cells. Members used here but declared in other parts:
//   fun subst(mod: MutableMap<String, Any?>, old: Any?, o: Any?)
//   private fun m9kCellPv0(par0: MutableMap<String, Any?>, k: String): Int
//   private fun m9kCellPut(conn: LinkedHashMap<String, Any?>, pm: TreeMap<String, String>, pin: String, b: Any?, port: String)
//   private fun m9kCellPv(par: MutableMap<String, Any?>, k: String): Int
//   companion object Companion

class NpCells {
    fun trimArith(mod: MutableMap<String, Any?>) {
        var done: Boolean
        // Repeats until a whole pass changes nothing, because a substitution can turn later cells'
        // inputs into constants.
        do {
            done = true
            val cells = m(mod["cells"])
            for ((n, c0) in cells.entries.toList()) {
                val c = m(c0)
                // The snapshot may name a cell that an earlier step of this pass has already
                // removed, so membership is checked again.
                if (c["type"] != "EP4_ARITH" || n !in cells) continue
                val cn = m(c["connections"])
                val a = l(cn["A"])[0]; val b = l(cn["B"])[0]; val ci = l(cn["CI"])[0]
                // With B and CI both 0 the sum is A and the carry is 0; with both 1, A+1+1 leaves
                // the sum bit at A and the carry at 1. So S becomes A and CO becomes B either way.
                if ((b == "0" || b == "1") && b == ci) {
                    subst(mod, l(cn["S"])[0], a); subst(mod, l(cn["CO"])[0], b); cells.remove(n); done = false
                } else if (isConst01(a) && isConst01(b) && isConst01(ci)) {
                    val ia = (a as String).toInt(); val ib = (b as String).toInt(); val ic = (ci as String).toInt()
                    subst(mod, l(cn["S"])[0], (ia xor ib xor ic).toString())
                    // The carry is the majority of the three bits, e.g. 1+1+0 gives S 0 and CO 1.
                    subst(mod, l(cn["CO"])[0], if (ia + ib + ic >= 2) "1" else "0")
                    cells.remove(n); done = false
                } else if (isConst01(a) && a == b && !isConst01(l(cn["CO"])[0])) {
                    // equal constant inputs fix the carry out
                    subst(mod, l(cn["CO"])[0], a); done = false
                }
            }
        } while (!done)
    }
    private fun isConst01(b: Any?) = b == "0" || b == "1"

    /** Converts a memory cell into an M9K cell, trimming unused address bits and widening narrow data. */
    @Suppress("UNCHECKED_CAST")
    fun m9kCell(c0: MutableMap<String, Any?>): MutableMap<String, Any?> {
        var c = c0
        val par0 = m(c["parameters"])
        var w = v(par0["WIDTH"])
        // For a power-of-two WIDTH this is log2 of it, e.g. WIDTH 8 gives lw 3, which leaves a =
        // 10 word-address bits out of 13.
        var lw = Integer.toBinaryString(w).length - 1
        var a = 13 - lw
        var cn = m(c["connections"])
        val conn = LinkedHashMap<String, Any?>()
        val pm = TreeMap<String, String>()
        // address bits that are not tied to a constant
        val rom = par0["_ROM"]
        // && binds tighter than ||, so the write address only counts for a non-ROM cell, while a
        // non-constant read address always counts.
        val used = (0 until a).filter { j ->
            !isConst(l(cn["WADDR"])[j + lw]) && rom == null || !isConst(l(cn["RADDR"])[j + lw])
        }
        // The highest used bit plus one, or 0 when every address bit is constant; ld = 2^n is the
        // number of words actually used.
        val n = if (used.isNotEmpty()) used.max() + 1 else 0 // used address bits
        var lwidth = w; var ld = 1 shl n
        if (m9kCellPv0(par0, "BEW") == 0 && w and w - 1 == 0)            // widen while the used address bits still fit
            // Doubling stops at 16 bits for TDP, else 32, or when fewer address bits than n would
            // remain. For example, w 8 with n 5 grows to 16 and then 32.
            while (w < (if (m9kCellPv0(par0, "TDP") != 0) 16 else 32) && 13 - Integer.toBinaryString(w).length >= n) w *= 2
        if (w != lwidth) { // repack INIT for the widened data width
            val old = if (par0["INIT"] is String) par0["INIT"] as String else
                Ep4ce6Db.big(par0["INIT"]).toString(2).padStart(8192, '0')
            val bits = old.reversed()
            val nb = CharArray(8192) { '0' }
            // After the reversal, index 0 is the least significant INIT bit. Each old word goes to
            // the low end of its widened row, and the remaining bits stay '0'.
            for (ad in 0 until ld) for (b in 0 until lwidth) nb[ad * w + b] = bits[ad * lwidth + b]
            val wl = Integer.toBinaryString(w).length
            cn = LinkedHashMap(cn)
            // The low wl-1 address bits are tied to "0" because each row now holds one whole
            // widened word.
            cn["WADDR"] = (MutableList(wl - 1) { "0" } + l(cn["WADDR"]).subList(lw, minOf(l(cn["WADDR"]).size, lw + 14 - wl))).toMutableList()
            cn["RADDR"] = (MutableList(wl - 1) { "0" } + l(cn["RADDR"]).subList(lw, minOf(l(cn["RADDR"]).size, lw + 14 - wl))).toMutableList()
            cn["DIN"] = (l(cn["DIN"]) + List(w - lwidth) { "x" }).toMutableList()
            cn["DOUT"] = (l(cn["DOUT"]) + List(w - lwidth) { "x" }).toMutableList()
            if (m9kCellPv0(par0, "TDP") != 0) {
                cn["DINB"] = (l(cn["DINB"]) + List(w - lwidth) { "x" }).toMutableList()
                cn["DOUTA"] = (l(cn["DOUTA"]) + List(w - lwidth) { "x" }).toMutableList()
            }
            // Reversed back so that the INIT string stays most significant bit first.
            val npar = LinkedHashMap(par0); npar["INIT"] = String(nb).reversed()
            c = LinkedHashMap(c); c["parameters"] = npar; c["connections"] = cn
            lw = wl - 1; a = 13 - lw
        }
        for (j in 0 until a) { // route address bits to pins
            val wa = l(cn["WADDR"])[j + lw]; val ra = l(cn["RADDR"])[j + lw]
            m9kCellPut(conn, pm, if (j >= a - 8) "WA${j - (a - 8)}" else if (j == a - 9) "WA12" else "D${j + 25 - a}", wa, "PORTAADDR[$j]")
            m9kCellPut(conn, pm, if (j >= a - 8) "RA${j - (a - 8)}" else if (j >= a - 11) "RA${j + 21 - a}" else "D${35 - 9 * (a - 12 - j)}", ra, "PORTBADDR[$j]")
        }
        val par = m(c["parameters"])
        val bew = m9kCellPv(par, "BEW")
        for (i in 0 until lwidth) { // data bits
            // With byte enables, every eighth data bit skips one pin, e.g. bit 8 goes to D9.
            val p = if (bew != 0) i + i / 8 else i
            m9kCellPut(conn, pm, "D$p", l(cn["DIN"])[i], "PORTADATAIN[$i]")
            // Output pins are the data pin index shifted by 18 in either direction, so the two
            // 18-pin halves swap.
            if (!isConst(l(cn["DOUT"])[i])) { val o = if (p < 18) p + 18 else p - 18; conn["DO$o"] = mutableListOf(l(cn["DOUT"])[i]); pm["DO$o"] = "PORTBDATAOUT[$i]" }
        }
        m9kCellPut(conn, pm, "WE", l(cn["WE"])[0], "PORTAWE")
        m9kCellPut(conn, pm, "CLK", l(cn["CLK"])[0], "CLK0")
        m9kCellPut(conn, pm, "RE", l(cn["RE"] ?: mutableListOf("1"))[0], "PORTBRE")
        val clkr = l(cn["CLKR"] ?: mutableListOf("x"))
        // A second clock is wired only when CLKR is a non-constant net that differs from CLK.
        if (!isConst(clkr[0]) && clkr != cn["CLK"]) {
            m9kCellPut(conn, pm, "CLKR", clkr[0], "CLK1")
            m9kCellPut(conn, pm, "ENA0", l(cn["WE"])[0], "ENA0")
        }
        for (i in 0 until m9kCellPv(par, "BEW")) m9kCellPut(conn, pm, "BE$i", l(cn["BE"])[i], "PORTABYTEENAMASKS[$i]")
        val tdp = m9kCellPv(par, "TDP")
        if (tdp != 0) {
            for (i in 0 until lwidth) {
                m9kCellPut(conn, pm, "D${18 + i}", l(cn["DINB"])[i], "PORTBDATAIN[$i]")
                if (!isConst(l(cn["DOUTA"])[i])) { conn["DO$i"] = mutableListOf(l(cn["DOUTA"])[i]); pm["DO$i"] = "PORTADATAOUT[$i]" }
            }
            m9kCellPut(conn, pm, "WEB", l(cn["WEB"])[0], "PORTBWE")
        }
        val initStr = if (par["INIT"] is String) par["INIT"] as String else
            Ep4ce6Db.big(par["INIT"]).toString(2).padStart(8192, '0')
        val inv = c["_inv"] as Set<String>? ?: emptySet()
        val params = linkedMapOf<String, Any?>("WIDTH" to BigInteger.valueOf(w.toLong()), "INIT" to initStr)
        for ((k, p) in listOf("WE1" to "WE", "WEB1" to "WEB")) {
            if (l(cn[p] ?: mutableListOf("x"))[0] == "1") params[k] = BigInteger.ONE
        }
        if ("WE" in inv) params["WEINV"] = BigInteger.ONE
        if ("WEB" in inv) params["WEBINV"] = BigInteger.ONE
        if ("RE" in inv) params["REINV"] = BigInteger.ONE
        // LW and LD keep the width and depth from before the widening.
        if (w != lwidth) { params["LW"] = BigInteger.valueOf(lwidth.toLong()); params["LD"] = BigInteger.valueOf(ld.toLong()) }
        if (tdp != 0) { params["TDP"] = BigInteger.ONE; params["NEW"] = BigInteger.valueOf(m9kCellPv(par, "NEWA").toLong()) }
        if (bew != 0) params["BEW"] = BigInteger.valueOf(bew.toLong())
        val pd = LinkedHashMap<String, String>()
        // Direction is taken from the pin name: only DO pins are outputs.
        for (k in conn.keys) pd[k] = if (k.startsWith("DO")) "output" else "input"
        return linkedMapOf(
            "type" to "M9K", "parameters" to params,
            "attributes" to linkedMapOf("PORTMAP" to pm.entries.joinToString(";") { "${it.key}=\"${it.value}\"" }),
            "port_directions" to pd, "connections" to conn,
        )
    }
}
