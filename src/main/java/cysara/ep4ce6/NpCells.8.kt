package cysara.ep4ce6

import java.math.BigInteger
import java.util.TreeMap
import kotlin.jvm.internal.Ref

class NpCells {
    /**
     * The LUT among [luts] whose output is net [b], if it is a one-input inverter
     * (width 1, low INIT bits 01); otherwise `null`.
     */
    private fun foldOneInputLutsInverterOf(luts: Ref.ObjectRef<Map<String, Any?>>, b: Any?): Map<String, Any?>? {
        val o = luts.element.values.firstOrNull { y(it) == b }
        // The low two INIT bits give the output for input 0 and input 1; a value of 1 means output
        // 1 for input 0 and 0 for input 1, which is an inverter.
        return o?.m()?.let { j -> if (width(j) == 1 && lutv(j) and 3 == 1) j else null }
    }

    companion object {
        lateinit var FF_TYPES: Map<String, String>
            private set
        private lateinit var CONSTS: Set<String>
        fun isConst(b: Any?) = b is String && b in CONSTS

        // Integer value of a parameter; strings are read as binary.
        fun v(x: Any?): Int = if (x is String) BigInteger(x, 2).toInt() else Ep4ce6Db.big(x).toInt()

        fun bin(x: Int, w: Int): String =
            Integer.toBinaryString(x).padStart(w, '0')

        private fun bit(x: Int, i: Int): Int = (x ushr i) and 1

        // (source net, constant value, inverted) for one operand port of an arithmetic cell.
        private fun arithCellSrc(cn: Map<String, Any?>, inv: Set<Any?>, port: String): Triple<Any?, Int?, Boolean> {
            val b = cn[port].l()[0]
            // A literal "0" or "1" on the port becomes a constant with no source net, and its
            // inversion flag is always false.
            return if (b == "0" || b == "1") Triple(null, (b as String).toInt(), false)
            else Triple(b, null, port in inv)
        }

        private fun m9kCellPv(par: Map<String, Any?>, k: String) = par[k]?.let { v(it) } ?: 0
        private fun m9kCellPv0(par0: Map<String, Any?>, k: String) = par0[k]?.let { v(it) } ?: 0
        private fun m9kCellPut(conn: LinkedHashMap<String, Any?>, pm: TreeMap<String, String>, pin: String, b: Any?, port: String) {
            // Constant nets are left unconnected, so a pin absent from conn is one that is tied to
            // a constant.
            if (!isConst(b)) {
                conn[pin] = mutableListOf(b); pm[pin] = port
            }
        }

        // Adds the constant-0 LUT "rom_gnd" once, driving a new net that is kept in gnd.
        private fun toCellsRomGnd(cells: LinkedHashMap<String, Any?>, gnd: Ref.ObjectRef<BigInteger?>, newNet: () -> BigInteger) {
            // Guarding on the cell name keeps repeated calls from allocating more nets; they leave
            // gnd holding the net from the first call.
            if (!cells.containsKey("rom_gnd")) {
                gnd.element = newNet()
                cells["rom_gnd"] = linkedMapOf(
                    "type" to "LUT4", "parameters" to linkedMapOf("INIT" to "0".repeat(16)),
                    "attributes" to linkedMapOf("GND" to "1"),
                    "port_directions" to linkedMapOf("F" to "output"),
                    "connections" to linkedMapOf("F" to mutableListOf(gnd.element))
                )
            }
        }

        // A 32-digit binary string is read in radix 2; anything else as a decimal, blank as 0.
        private fun toCellsIv(x: Any?): Long =
            if (x is String && x.length == 32 && x.all { it == '0' || it == '1' }) x.toLong(2)
            else (x?.toString()?.trim()?.ifEmpty { "0" } ?: "0").toLong()

        private fun m9kCellLambda12(entry: Map.Entry<*,*>): String = "${entry.key}=${entry.value}"
        lateinit var PIN_OPTIONS: Set<String>
            private set
        private fun toCellsLambda10(par: LinkedHashMap<String, Any?>, index: Int) =
            "${par["CLK${index}_MUL"]}/${par["CLK${index}_DIV"]}"
        private fun toCellsIoInverterLut(cells: LinkedHashMap<String, Any?>, net: Any?): String? {
            return cells.entries.find {
                val cc = it.value.m()
                cc["type"] == "LUT4" &&
                        cc["connections"].m()["F"] == mutableListOf(net) &&
                        !cc["parameters"].m().containsKey("ARITH") &&
                        cc["connections"].m().keys.count { k -> k.startsWith("I") } == 1 &&
                        (v(cc["parameters"].m()["INIT"]) and 0xFFFF) in setOf(0x5555,0x3333,0x0F0F,0x00FF)
            }?.key
        }

        private fun toCellsIoLutInput(c: Any?) =
            c.m()["connections"].m().entries
                .first { it.key.startsWith("I") }.value.l()[0]

        private fun toCellsIoIbuf(cells: LinkedHashMap<String, Any?>, key: String, pin: String, b: Any?, xx: Int, yy: Int, nb: Any?) {
            cells["ibuf_$key"] = linkedMapOf(
                "type" to "IBUF", "parameters" to linkedMapOf<String,Any?>(),
                "attributes" to linkedMapOf("BEL" to "X${xx}Y${yy}/IN_$pin"),
                "port_directions" to linkedMapOf("PAD" to "input", "O" to "output"),
                "connections" to linkedMapOf("PAD" to mutableListOf(b), "O" to mutableListOf(nb))
            )
        }

        // A DFF with a D input, no EN / CLRN / SCLR connection and no parameters.
        private fun toCellsIoPlain(c: Any?) =
            c.m()["type"] == "DFF" &&
                    c.m()["connections"].m().keys.none { k -> k in setOf("EN", "CLRN", "SCLR") } &&
                    c.m()["connections"].m().containsKey("D") &&
                    c.m()["parameters"].m().isEmpty()

        // A net's consumers: (cell, port) for each cell port on it that is not an output,
        // and (null, null) for each module port carrying it that is not an input.
        private fun toCellsIoUses(cells: LinkedHashMap<String, Any?>, mod: Map<String, Any?>, net: Any?): List<Pair<String?, String?>> {
            val out = mutableListOf<Pair<String?, String?>>()
            // Cell ports named Q, F, O or PAD are skipped even without a port_directions entry, so
            // outputs still count as drivers, not uses.
            for ((n, c) in cells) for ((k, v) in c.m()["connections"].m()) if (c.m()["port_directions"]?.m()?.get(k) != "output" && k !in setOf("Q",  "F", "O", "PAD") && net in v.l()) out += n to k
            // Each non-input module port carrying the net adds one (null, null) entry, so an empty
            // result means nothing inside or outside the module reads the net.
            for (q in mod["ports"].m().values) if (q.m()["direction"] != "input" && net in q.m()["bits"].l()) out += null to null
            return out
        }
    }
}
