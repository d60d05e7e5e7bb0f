package cysara.ep4ce6

import java.math.BigInteger
import java.util.Locale

class NpCells(private val data: Ep4ce6Db) {

    /**
     * Links `EP4_ARITH` carry chains: a carry-out used outside the chain is routed through a
     * LUT4 on a fresh net, and a carry-in not driven by another arith cell gets a feeding LUT4.
     **/
    fun linkArith(mod: MutableMap<String, Any?>, new: () -> BigInteger) {
        trimArith(mod)
        val ar = m(mod["cells"]).filter { ct -> m(ct.value)["type"] == "EP4_ARITH" }
        val byCi = HashMap<Any?, String>()
        for ((n, c) in ar)
            // Maps each CI net to the cell that reads it; a shared CI net keeps only the last
            // cell.
            byCi[(l(m(m(c)["connections"])["CI"]))[0]] = n
        for ((n, c0) in ar) {
            val c = m(c0)
            val co = (l(m(c["connections"])["CO"]))[0]
            if (!isConst(co)) {
                // CO counts as used outside when any cell reads it on a port other than an output
                // or an arith CI, or when an output port carries it.
                val outside = (m(mod["cells"]).values.any { o: Any? ->
                    m(m(o)["connections"]).any { (k, vv) ->
                        (k !in setOf("Y", "Q", "S", "CO") &&
                                !(m(o)["type"] == "EP4_ARITH" && k == "CI") &&
                                l(vv).contains(co))
                    }
                } ||
                        m(mod["ports"]).values.any { p: Any? ->
                            (m(p)["direction"] == "output" &&
                                    (l(m(p)["bits"]).contains(co)))
                        })
                if (outside) {
                    val link = new()
                    // The arith cell now drives the fresh link, and the LUT4 drives the original
                    // CO net, so outside readers keep their net.
                    c["_cout"] = link
                    val cell = linkedMapOf<String, Any?>(
                        "type" to "LUT4",
                        "parameters" to linkedMapOf<String, Any?>("INIT" to bin(0xF0F0, 16), "ARITH" to "1"),
                        "attributes" to linkedMapOf<String, Any?>(),
                        "port_directions" to linkedMapOf<String, Any?>("CIN" to "input", "F" to "output"),
                        "connections" to linkedMapOf<String, Any?>("CIN" to mutableListOf<Any?>(link), "F" to mutableListOf(co)),
                    )
                    c["_extra"] = mutableListOf(linkedMapOf("name" to "$n\$cout", "cell" to cell))
                } else if (co in byCi)
                    c["_cout"] = co
            }
        }
        // A chain's carry set holds each cell's relinked carry-out when one was made, otherwise
        // its CO net, so a CI fed by another arith cell is not given a LUT.
        val cos = ar.values.map { it2: Any? -> m(it2)["_cout"] ?: (l(m(m(it2)["connections"])["CO"]))[0] }.toSet()
        for ((n, c0) in ar) {
            val c = m(c0)
            val ci = (l(m(c["connections"])["CI"]))[0]
            // Constant carry-ins are left on the cell; only nets outside the chain get a feeding
            // LUT4 on a fresh link.
            if (!isConst01(ci) && ci !in cos) {
                val link = new()
                m(c["connections"])["CI"] = mutableListOf<Any?>(link)
                var init2 = 0
                for (k in 0..7)
                    // Bit k of INIT is bit 1 of k, so INIT is 0b11001100 (0xCC): the output
                    // follows the second LUT input.
                    init2 = init2 or (((k shr 1) and 1) shl k)
                val list = c.getOrPut("_extra") { mutableListOf<Any?>() } as MutableList<Any?>
                list.add(linkedMapOf("name" to "$n\$cin", "cell" to linkedMapOf<String, Any?>(
                    "type" to "LUT4",
                    "parameters" to linkedMapOf<String, Any?>("INIT" to bin(init2, 16), "ARITH" to "1"),
                    "attributes" to linkedMapOf<String, Any?>(),
                    "port_directions" to linkedMapOf<String, Any?>("AB" to "input", "COUT" to "output"),
                    "connections" to linkedMapOf<String, Any?>("AB" to mutableListOf<Any?>(ci), "COUT" to mutableListOf<Any?>(link)))))
            }
        }
    }

    /**
     * Port netname `[i]` indexing: single-bit ports are bare, unless only
     * the indexed `pname[0]` form is present in the pins.
     */
    fun portKey(pins: Map<String, Any?>, pname: String, i: Int, n: Int): String {
        // With `n` as 1, the bare name is used if present or if no `[0]` form exists.
        return (if (n == 1 && (pname in pins || "${pname}[0]" !in pins)) pname else "$pname[$i]")
    }

    /**
     * For E22 devices, translates package pin names to die pads through the package alias table;
     * other devices get the pins unchanged. The reverse map is kept as `_package`.
     */
    fun packagePins(pins: Map<String, Any?>, device: String): LinkedHashMap<String, Any?> {
        val s = device.uppercase(Locale.ROOT)
        return if (!s.contains("E22")) LinkedHashMap(pins) else {
            val alias = m(
                m(Ep4ce6Db.py(data.json("package_e22.json"))
            )["alias"])
            val out = LinkedHashMap<String, Any?>()
            for ((k, vv) in pins) {
                if (k in PIN_OPTIONS || startswith(k, "_")) out[k] = vv
                    else out[k] = (alias["$vv"] ?: throw IllegalArgumentException("$k: pin $vv is not a user I/O of $device"))
            }
            // Keys are die pads and values are package pins, the reverse of the mapping in `out`.
            out["_package"] = LinkedHashMap<String, Any?>().also { pkg -> for ((k, vv) in pins) if (!(k in PIN_OPTIONS || startswith(k, "_"))) pkg[alias["$vv"].toString()] = vv.toString() }
            out
        }
    }

    private fun startswith(s: String, p: String) = s.startsWith(p)
}
