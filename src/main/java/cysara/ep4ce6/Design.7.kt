package cysara.ep4ce6

import java.math.BigInteger

class Design(
    private val data: Ep4ce6Db,
    private val pins: Map<String, Any?>,
) {
    private val device: String = pins["device"] as String
    private val io = pins["io"] as Map<String, Any?>
    private val consts = LinkedHashMap<String, Int>()
    private val ports = LinkedHashMap<String, Pair<String, String>>()   // name → (direction, ...)
    private var outConst: LinkedHashMap<String, Int>? = null
    private val trees = LinkedHashMap<Any, Int>()

    private fun stdOf(name: String): String {
        val map = pins["iostd"] as Map<*, *>?
        return map?.get(name) as String?
            ?: if (name in (pins["io33"] as List<*>? ?: emptyList<Any>())) "3.3-V LVTTL" else "2.5 V"
    }

    /**
     * For each (setting, index) in block blk, the value seen most often across instances is keyed
     * to instance inst. Values are compared by their dumps() text, and ties go to the value seen
     * first.
     */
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
            // Lists are copied so the new entry shares no list with its source entry.
            s to copyValue(best.second)
        }.values.associate { it })
    }

    private fun copyValue(v: Any?): Any? = when (v) {
        is List<*> -> v.map { copyValue(it) }.toMutableList()
        else -> v
    }

    fun settings(): LinkedHashMap<String, Any?> {
        val st = m(data.json("baseline_settings.json").let { Ep4ce6Db.py(it) }) as LinkedHashMap<String, Any?>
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
                st.putAll(mostCommonPerBlock(st, s(ii[0]), i(ii[1])))
            }
        }
        // IO straps
        val tm = m(data.json("io_templates.json").let { Ep4ce6Db.py(it) })
        st.putAll(m(data.json("clock_template.json").let { Ep4ce6Db.py(it) }))
        val clockPins = setOf("E1", "M2", "M1", "E15", "E16", "M15", "M16")
        for ((name, db) in ports) {
            // Clock pins get no per-pin IO settings here.
            if (pins[name] in clockPins) continue
            val mode = if (db.first == "input") "in" else "out"
            val inst = l(m(io[s(pins[name])])["${mode}_instance"])
            val blk = s(inst[0]); val ii = i(inst[1])
            settingsIoTmpl(tm, this, st, mode, blk, ii)
            // An output driven by a constant gets no LABLINE_TO_DATA entry. Any other output must
            // have a tree, or the !! throws.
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
        for (le in getLes()) {
            // Instance number is LAB index * 16 + n; for example, LAB 3 with n = 5 gives 53.
            // Throws if (x, y) has no LAB.
            val inst = lab(i(le["x"]), i(le["y"]))!! * 16 + i(le["n"])
            val lut = m(le["lut"])
            val perm = le["perm"] as Map<Int, Int>   // user-input-idx → physical bit index
            val ins = l(lut["ins"])
            // permuted truth-table mask: physical idx p → truth-table index
            var pm = 0
            // Permute the truth table into physical order. For each physical index p, build the
            // logical index li from bit perm[t] of p for each input t, then copy bit li of init
            // into bit p. For example, one input placed on bit 2 with init 0b10 gives 0xF0F0.
            for (p in 0 until 16) {
                var li = 0
                for ((t, b) in ins.withIndex()) {
                    // An input tied to a constant takes its fixed value and ignores the physical
                    // bit.
                    val v = consts[s(b)] ?: ((p shr perm[t]!!) and 1)
                    li = li or (v shl t)
                }
                pm = pm or (((i(lut["init"]) shr li) and 1) shl p)
            }
            le["pmask"] = pm
            st["LAB|LE_LUT_FUNCTION|-1|$inst"] = settingsRev(pm).toBigInteger()
            if (lut["empty"] != true) st["LAB|LE_USE_CARRY|-1|$inst"] = BigInteger.ZERO
            for ((p, s1) in le["phys_src"] as Map<Int, List<Any>>) {
                if (s1[0] == "regfb") {
                    st["LAB|LE_USE_REGISTER_FEEDBACK|-1|$inst"] = BigInteger.ONE; continue
                }
                st["LAB|LE_LUT_INPUT|$p|$inst"] =
                    (if (s1[0] == "labline") i(s1[1]) else 38 + i(s1[1])).toBigInteger()
            }
            for ((j, kind) in le["bufs"] as Map<Int, String>)
                st["LAB|LE_REG_OUT_YGR|$j|$inst"] = (if (kind == "reg") 0 else 1).toBigInteger()
            if (settingsLocalSrc(this, le, "reg")) st["LAB|LE_REG_OUT_YGR|2|$inst"] = BigInteger.ZERO
            // If both reg and comb are local sources, comb wins because it is written last.
            if (settingsLocalSrc(this, le, "comb")) st["LAB|LE_REG_OUT_YGR|2|$inst"] = BigInteger.ONE
            if (le["ff"] != null) st["LAB|LE_CLOCK_SELECT|-1|$inst"] = BigInteger.ZERO
        }

        npSettings(st)
        return st
    }

    private fun big(v: Int): BigInteger = BigInteger.valueOf(v.toLong())
}
