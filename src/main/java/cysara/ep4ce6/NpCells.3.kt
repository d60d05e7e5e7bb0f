package cysara.ep4ce6

import java.math.BigInteger

class NpCells {

    fun foldOneInputLuts(mod: MutableMap<String, Any?>): MutableMap<String, Any?> {
        normalizeLuts(mod)
        // merge duplicate one-input LUTs (same source, same function)
        var luts = luts(mod)
        run {
            val seen = LinkedHashMap<Pair<Any?, Int>, Any?>()
            for ((name, c) in luts.toList()) {
                if (width(c) != 1) continue
                // The key is the source net plus the low two bits of the LUT, which hold the whole
                // function of a one-input LUT. A later LUT with the same key is redirected to the
                // first one's output and then deleted.
                val key = inputA(c) to (lutValue(c) and 3)
                if (seen.containsKey(key)) {
                    subst(mod, outputOf(c), seen[key])
                    asMutableMap(mod["cells"]).remove(name)
                    luts.remove(name)
                } else {
                    seen[key] = outputOf(c)
                }
            }
        }
        // absorb one-input buffers and inverters into the LUTs they feed
        run {
            for ((name, c) in luts) {
                if (width(c) != 1) continue
                val a = inputA(c)
                val y = outputOf(c)
                val f = lutValue(c) and 3
                // Only f == 1 (an inverter) and f == 2 (a buffer) are absorbed. For f == 2, only
                // the input is rewired and the table is kept.
                if (f != 1 && f != 2) continue
                for ((oname, o) in luts) {
                    if (oname == name) continue
                    val ia = asMutableList(asMutableMap(asMutableMap(o)["connections"])["A"])
                    if (!ia.contains(y)) continue
                    val w = width(o)
                    val ins = asMutableList(asMutableMap(asMutableMap(o)["connections"])["A"])
                    var init = lutValue(o)
                    for (i in 0..<ins.size) {
                        if (ins[i] != y) continue
                        if (f == 1) { // invert this input bit of o's LUT
                            var ni = 0
                            // Builds the truth table with input i inverted: entry k of the new
                            // table is entry k with bit i flipped of the old one. For example,
                            // with w=2, i=0 and init 0b1000, the result is 0b0100.
                            for (k in 0..<(1 shl w)) ni = ni or (bit(init, k xor (1 shl i)) shl k)
                            init = ni
                        }
                        ins[i] = a
                    }
                    // Both the inversion and the rewiring act on the lists and maps held inside o
                    // itself. The LUT parameter is written back as a BigInteger so it matches the
                    // stored form.
                    asMutableMap(asMutableMap(o)["parameters"])["LUT"] = BigInteger.valueOf(init.toLong())
                }
            }
        }
        // bits of the input and inout ports
        val pinArgs = ArrayList<Any?>()
        for (p in asMutableMap(mod["ports"]).values) if (
            asMutableMap(p)["direction"] == "input" ||
            asMutableMap(p)["direction"] == "inout") pinArgs.add(p)
        val allBits = ArrayList<Any?>()
        for (p in pinArgs) allBits.addAll(asMutableList(asMutableMap(p)["bits"]))
        val pinBits = allBits.toSet()
        // invert FF clock enable / sync-rst / clock via LUT feeding them
        for (c0 in asMutableMap(mod["cells"]).values) {
            val c = asMutableMap(c0)
            if (!(c["type"] in FF_TYPES)) continue
            for (port in listOf("E", "R", "C")) {
                val cn = asMutableMap(c["connections"])
                val o = cn[port]
                val b = o?.let { asMutableList(it)[0] }
                val lut = luts.values.firstOrNull() { outputOf(it) == b }
                if (lut != null) {
                    if (width(lut) == 1 && lutValue(lut) and 3 == 1 &&
                        (inputA(lut) in pinBits || port == "C")) {
                        asMutableMap(c["connections"])[port] = arrayListOf(inputA(lut))
                        invSet(c, "inv").add(port)
                    }
                }
            }
        }
        // invert arithmetic cell inputs via LUT feeding them
        for (c0 in asMutableMap(mod["cells"]).values) {
            val c = asMutableMap(c0)
            if (c["type"] != "EP4_ARITH") continue
            for (port in listOf("A", "B")) {
                val b = asMutableList(asMutableMap(c["connections"])[port])[0]
                val lut = inverterOf(luts, this, b) ?: continue
                asMutableMap(c["connections"])[port] = arrayListOf(inputA(lut))
                invSet(c, "_inv").add(port)
            }
        }
        // invert multiplier inputs via LUT feeding them
        for (c0 in asMutableMap(mod["cells"]).values) {
            val c = asMutableMap(c0)
            if (c["type"] != "EP4_MUL18") continue
            for (port in listOf("A", "B")) {
                val bits = asMutableList(asMutableMap(c["connections"])[port])
                for (i in 0..<bits.size) {
                    val b = bits[i]
                    val lut = inverterOf(luts, this, b) ?: continue
                    bits[i] = inputA(lut)
                    invSet(c, "_inv").add(port to i)
                }
            }
        }
        // invert RAM write/read enable inputs via LUT feeding them
        for (c0 in asMutableMap(mod["cells"]).values) {
            val c = asMutableMap(c0)
            if (c["type"] != "EP4_M9K") continue
            for (port in listOf("WE", "WEB", "RE")) {
                // A missing or null WE/WEB/RE connection is treated as "x", so no inverter can
                // match it.
                val b = if (asMutableMap(c["connections"])[port] == null) "x" else
                    (asMutableList(asMutableMap(c["connections"])[port])[0] ?: "x")
                val lut = inverterOf(luts, this, b) ?: continue
                if (!(inputA(lut) in pinBits)) continue
                asMutableMap(c["connections"])[port] = arrayListOf(inputA(lut))
                invSet(c, "_inv").add(port)
            }
        }
        cleanLuts(mod)
        // remove LUTs whose outputs are no longer read, until none are left
        while (true) {
            val used = HashSet<Any?>()
            for (c in asMutableMap(mod["cells"]).values) {
                for ((k, vv) in asMutableMap(asMutableMap(c)["connections"])) {
                    if (k != "Y" && k != "Q") used.addAll(asMutableList(vv))
                }
            }
            for (p in asMutableMap(mod["ports"]).values) {
                if (asMutableMap(p)["direction"] == "output") used.addAll(asMutableList(asMutableMap(p)["bits"]))
            }
            val dead = asMutableMap(mod["cells"]).filter { (_, c) ->
                asMutableMap(c)["type"] == "\$lut" && outputOf(c) !in used }.keys.toList()
            if (dead.isEmpty()) return mod
            for (n in dead) asMutableMap(mod["cells"]).remove(n)
            luts = luts(mod)
        }
    }

    private fun portDirs(conn: Map<String, Any?>, outputs: Set<String>): LinkedHashMap<String, Any?> {
        val pd = LinkedHashMap<String, Any?>()
        // Every connection not named in outputs is recorded as an input. Output names with no
        // connection are left out.
        for (k in conn.keys) if (k !in outputs) pd[k] = "input"
        for (k in outputs) if (k in conn) pd[k] = "output"
        return pd
    }

    fun arithCell(c: MutableMap<String, Any?>, mod: MutableMap<String, Any?>): MutableMap<String, Any?> {
        val cn = asMutableMap(c["connections"])
        val inv = c["_inv"] as Set<Any?>? ?: emptySet<Any?>()
        val (a, av, ai) = arithCellSrc(cn, inv, "A")
        val (b, bv, bi) = arithCellSrc(cn, inv, "B")
        val ci = asMutableList(cn["CI"])[0]
        val c0 = if (ci == "0" || ci == "1") (ci as String).toInt() else null
        var init = 0
        for (k in 0..<16) {
            var x = k and 1
            var y = (k shr 1) and 1
            var z = (k shr 2) and 1
            val d = (k shr 3) and 1
            // A constant source replaces the table's x input outright; otherwise an absorbed
            // inverter is folded in by flipping x. The same holds for y and B below.
            x = av ?: (x xor (if (ai) 1 else 0))
            y = bv ?: (y xor (if (bi) 1 else 0))
            // A constant carry-in of "0" or "1" is folded into the table, and CIN is then left
            // unconnected.
            z = c0 ?: z
            // With the carry-chain bit d set, the entry is the sum bit x^y^z; with it clear, it is
            // the majority (carry) of x, y and z. The 16 entries cover every combination of x, y,
            // z and d.
            val o = if (d != 0) x xor y xor z else if (x + y + z >= 2) 1 else 0
            init = init or (o shl k)
        }
        val sb = asMutableList(cn["S"])[0]
        val arithMid = setOf("Y", "Q", "S", "CO")
        // S is wired to F only if some cell reads it through a port other than Y, Q, S or CO, or
        // if it leaves through an output port.
        var used = asMutableMap(mod["cells"]).values.any() { o ->
            asMutableMap(asMutableMap(o)["connections"]).entries.any() { (k, vv) ->
                k !in arithMid && sb in asMutableList(vv) } }
        used = used || asMutableMap(mod["ports"]).values.any() { it ->
            asMutableMap(it)["direction"] == "output" && sb in asMutableList(asMutableMap(it)["bits"]) }
        val conn = LinkedHashMap<String, Any?>()
        if (used) conn["F"] = cn["S"]
        if (a != null) conn["AA"] = arrayListOf(a)
        if (b != null) conn["AB"] = arrayListOf(b)
        if (c0 == null) conn["CIN"] = arrayListOf(ci)
        if (c["_cout"] != null) conn["COUT"] = arrayListOf(c["_cout"])
        return linkedMapOf(
            "type" to "LUT4",
            "parameters" to linkedMapOf("INIT" to bin(init, 16), "ARITH" to "1"),
            "attributes" to LinkedHashMap<String, Any?>(),
            "port_directions" to portDirs(conn, setOf("F", "COUT")),
            "connections" to conn)
    }

}
