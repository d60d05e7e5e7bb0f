package cysara.ep4ce6

import java.math.BigInteger

class NpCells {

    /**
     * Adds the I/O buffer cells for the module's ports, packs flip-flops into MAC, M9K and
     * output buffer registers, drops LUTs whose output nobody reads and places the PLLs.
     */
    private fun toCellsIo(
        mod: Map<String, Any?>,
        cells: LinkedHashMap<String, Any?>,
        pins: Map<String, Any?>,
        newNet: () -> BigInteger,
    ) {
        val remap = remapOf(cells)
        val tbuf = LinkedHashMap<Any?, Pair<Any?, Any?>>()
        for (c in m(mod["cells"]).values) {
            val cm = m(c)
            if (cm["type"] == "\$_TBUF_") {
                val conn = m(cm["connections"])
                tbuf[l(conn["Y"])[0]] = l(conn["A"])[0] to l(conn["E"])[0]
            }
        }
        val ports = m(mod["ports"])
        for ((pname, p) in ports) {
            val pm = m(p)
            if (pm["direction"] != "inout") continue
            val bits = l(pm["bits"])
            for (i in bits.indices) {
                val b = bits[i]
                val key = portKey(pins, pname, i, bits.size)
                val pin = pins[key].toString()
                // Each port bit gets a fresh net for the buffer's output, and remap redirects
                // every reader of the old port net to it, leaving the old net for the pad.
                val nb = newNet()
                remap[b] = nb
                val node = l(m(io[pin])["in_node"])
                toCellsIoIbuf(cells, key, pin, b, Ep4ce6Db.big(node[0]).toInt(), Ep4ce6Db.big(node[1]).toInt(), nb)
            }
        }
        for ((pname, p) in ports) {
            val pm = m(p)
            val bits = l(pm["bits"])
            for (i in bits.indices) {
                val b = bits[i]
                val key = portKey(pins, pname, i, bits.size)
                val pin = pins[key]?.toString() ?: throw IllegalArgumentException("no pin for port $key")
                if (pm["direction"] != "input") continue
                if (!clkPins.containsKey(pin)) {
                    require(io[pin]?.let { m(it)["in_node"] } != null) { "pin $pin cannot be an input" }
                }
                val nb = newNet()
                remap[b] = nb
                val xy: List<Any?>;
                if (pin in clkPins) {
                    xy = l(m(clkPins[pin])["clk_buffer"]).subList(1, 3)
                } else xy = l(m(io[pin])["in_node"]).subList(0, 2)
                toCellsIoIbuf(cells, key, pin, b, Ep4ce6Db.big(xy[0]).toInt(), Ep4ce6Db.big(xy[1]).toInt(), nb)
            }
        }
        // Only these cell types are rewritten through remap, so readers of a port net of any other
        // type stay on the pad net.
        for (c in cells.values) {
            val cm = m(c)
            if (cm["type"] !in setOf("LUT4", "DFF", "M9K", "PLL", "MAC")) continue
            val conn = m(cm["connections"])
            for (k in conn.keys.toList()) conn[k] = l(conn[k]).map { remap[it] ?: it }.toMutableList()
        }
        val macs = cells.values.filter { m(it)["type"] == "MAC" }.map { m(it) }
        for (mc in macs) {
            val conn = m(mc["connections"])
            val rows = conn.filterKeys { it[0] == 'R' }.mapValues { l(it.value)[0] }
            val ffq = rows.mapValues { (_, net) ->
                cells.filter { (_, c) ->
                    toCellsIoPlain(c) && l(m(m(c)["connections"])["Q"]) == listOf(net)
                }.keys.toList()
            }
            val clks = ffq.values.filter { it.isNotEmpty() }
                .map { l(m(m(cells[it[0]])["connections"])["CLK"])[0] }.toSet()
            // Input registers are absorbed only when every R input is fed by its own plain
            // flip-flop, all on one clock, and each row net has exactly one reader, the MAC.
            if (rows.isNotEmpty() && ffq.values.all { it.isNotEmpty() } && clks.size == 1
                && rows.values.all { toCellsIoUses(cells, mod, it).size == 1 }
            ) {
                val clk = clks.first()
                for (n in rows.keys) conn[n] =
                    m(m(cells.remove(ffq.getValue(n)[0]))["connections"])["D"]
                conn["CLK"] = mutableListOf(clk)
                m(mc["port_directions"])["CLK"] = "input"
                m(mc["parameters"])["IREG"] = BigInteger.ONE
            }
            val outs = conn.filterKeys { it[0] == 'O' }.mapValues { l(it.value)[0] }
            val ffd = outs.mapValues { (_, net) -> toCellsIoUses(cells, mod, net) }
            // Each MAC output must feed exactly one reader, on its D pin, and that reader must be
            // a plain flip-flop, or nothing is packed.
            fun ok() = ffd.values.all { u ->
                u.size == 1 && u[0].first != null && u[0].second == "D"
                    && toCellsIoPlain(cells[u[0].first!!])
            }
            val oclk = if (!ok()) emptySet<Any>() else ffd.values.map {
                l(m(m(cells[it[0].first!!])["connections"])["CLK"])[0]
            }.toSet()
            // A MAC that already took an input clock may only take output registers on that same
            // clock; with no input register the output flops' clock is accepted as is.
            if (outs.isNotEmpty() && ok() && oclk.size == 1 && (conn["CLK"] ?: oclk.toMutableList()) as List<*> == oclk.toList()) {
                for ((n, u) in ffd) conn[n] = m(m(cells.remove(u[0].first!!))["connections"])["Q"]
                conn["CLK"] = oclk.toMutableList()
                m(mc["port_directions"])["CLK"] = "input"
                m(mc["parameters"])["OREG"] = BigInteger.ONE
            }
        }
        val m9ks = cells.values.filter {
            m(it)["type"] == "M9K" && m(m(it)["connections"]).containsKey("CLK")
        }.map { m(it) }
        for (mc in m9ks) {
            val pmap = LinkedHashMap<String, String>()
            // PORTMAP is a semicolon-separated list of name=value pairs; an empty entry, such as
            // after a trailing semicolon, is skipped.
            val portmap = m(mc["attributes"])["PORTMAP"] as String;
            portmap.split(";").filter { it.isNotEmpty() }.forEach { kv ->
                val parts = kv.split("=")
                pmap[parts[0]] = parts[1]
            }
            // Ports B and A are packed separately, so one side can gain OREG while the other keeps
            // its flip-flops.
            for ((side, pre) in listOf("B" to "PORTBDATAOUT", "A" to "PORTADATAOUT")) {
                val tmp = pmap
                    .filter { it.value.startsWith(pre) }
                    .keys
                    .associateWith { l(m(mc["connections"])[it])[0] }
                if (tmp.isEmpty()) continue
                val outs = tmp
                val ffd = outs.mapValues { (_, net) -> toCellsIoUses(cells, mod, net) }
                // Output flops are absorbed only on the M9K's own clock, since the block has a
                // single CLK connection for both data outputs.
                val ok = ffd.values.all { u ->
                    u.size == 1 && u[0].first != null && u[0].second == "D"
                        && toCellsIoPlain(cells[u[0].first!!])
                        && m(m(cells[u[0].first!!])["connections"])["CLK"] == m(mc["connections"])["CLK"]
                }
                if (!ok) continue
                for ((
                    k,
                    u
                ) in ffd) m(mc["connections"])[k] =
                    m(m(cells.remove(u[0].first!!))["connections"])["Q"];
                (m(mc["parameters"]))["OREG_$side"] = BigInteger.ONE
            }
        }
        // A pin listed as a fast input register must feed exactly one flip-flop, with no enable or
        // clear, or the build stops; that flop is folded into the input buffer.
        for (key in (pins["fast_input_register"] as List<*>? ?: emptyList<Any?>()).map { it.toString() }) {
            val ib = m(cells["ibuf_$key"])
            val o = l(m(ib["connections"])["O"])[0]
            val users = mutableListOf<Pair<String, String>>()
            for ((n, c) in cells)
                for ((k, vv) in m(m(c)["connections"]))
                    // Output-like pins are skipped so that only readers of the buffer output are
                    // counted.
                    if (k !in setOf("Q", "F", "O", "PAD") && l(vv).contains(o)) users.add(n to k)
            if (users.size != 1 || users[0].second != "D" || m(m(cells[users[0].first])["connections"]).keys.any { it in setOf("EN", "CLRN", "SCLR") }) throw IllegalArgumentException(
                "fast_input_register $key: the input must feed only one plain FF"
            )
            val ff = m(cells.remove(users[0].first))
            m(ib["connections"]).remove("O")
            m(ib["port_directions"]).remove("O")
            m(ib["connections"])["Q"] = m(ff["connections"])["Q"]
            m(ib["connections"])["CLK"] = m(ff["connections"])["CLK"]
            m(ib["port_directions"])["Q"] = "output"
            m(ib["port_directions"])["CLK"] = "input"
            m(ib["parameters"])["IREG"] = "1"
        }
        val oeInv = LinkedHashSet<String>();
        for ((pname, p) in ports) {
            val pm = m(p)
            if (pm["direction"] != "output" && pm["direction"] != "inout") continue
            val bits = l(pm["bits"])
            for (i in bits.indices) {
                val b = bits[i]
                // An inout bit without a tri-state driver is treated as input only and gets no
                // output buffer.
                if (pm["direction"] == "inout" && b !in tbuf) continue
                val key = portKey(pins, pname, i, bits.size)
                val pin = pins[key].toString()
                val outNode = io[pin]?.let { m(it)["out_node"] }
                    ?: throw IllegalArgumentException("pin $pin cannot be an output");
                val on = l(outNode)
                val ox = Ep4ce6Db.big(on[0]).toInt()
                val oy = Ep4ce6Db.big(on[1]).toInt()
                var oe: Any? = null
                var od = false
                var src: Any?
                val tb = tbuf[b]
                // A tri-state whose data input is constant 0 becomes an open-drain output driven
                // by the enable: the pad is low when the enable is high.
                if (tb != null && tb.first == "0") {
                    val e = remap[tb.second] ?: tb.second;
                    od = true;
                    // An open-drain enable arriving through an inverter LUT is taken from the
                    // inverter's input, and the inverter is removed when nothing else reads its
                    // output.
                    val drv = toCellsIoInverterLut(cells, e)
                    if (drv != null) {
                        src = toCellsIoLutInput(cells[drv])
                        val dc = cells[drv]
                        if (cells.values.none { c -> c !== dc && m(m(c)["connections"]).any { (k, vv) -> k !in setOf("F", "Q", "O", "PAD") && l(vv).contains(e) } }) {
                            cells.remove(drv)
                        }
                    } else {
                        // Otherwise a one-input inverter LUT is added, because the enable is used
                        // with the opposite sense.
                        src = newNet()
                        cells["odinv_$key"] = linkedMapOf<String, Any?>(
                            "type" to "LUT4",
                            "parameters" to linkedMapOf("INIT" to bin(21845, 16)),
                            "attributes" to LinkedHashMap<String, Any?>(),
                            "port_directions" to linkedMapOf("I0" to "input", "F" to "output"),
                            "connections" to linkedMapOf(
                                "I0" to mutableListOf(e),
                                "F" to mutableListOf(src)
                            )
                        )
                    }
                } else if (tb != null) {
                    src = remap[tb.first] ?: tb.first;
                    oe = remap[tb.second] ?: tb.second
                    val s = toCellsIoInverterLut(cells, oe)
                    if (s != null) {
                        // An inverted enable is taken from before its inverter and the buffer is
                        // marked OE_INV; the inverter is left in place for other readers.
                        oe = toCellsIoLutInput(cells[s]); oeInv.add(key)
                    }
                } else src = remap[b] ?: b
                val pad = if (pm["direction"] != "inout") newNet() else b
                var inv = false;
                // A constant with no enable and no open drain becomes a constant OBUF with no
                // input; a 0 is marked INV.
                if (isConst(src) && oe == null && !od) {
                    if (pm["direction"] != "inout") bits[i] = pad
                    val par = linkedMapOf("CONST" to if (src == "1") "1" else "0")
                    if (src != "1") par["INV"] = "1"
                    cells["obuf_$key"] = linkedMapOf(
                        "type" to "OBUF",
                        "parameters" to par,
                        "attributes" to linkedMapOf("BEL" to "X${ox}Y${oy}/OUT_$pin"),
                        "port_directions" to linkedMapOf("PAD" to "output"),
                        "connections" to linkedMapOf("PAD" to mutableListOf(pad))
                    )
                    continue
                }
                val drv = toCellsIoInverterLut(cells, src)
                // An inverter in front of the output is absorbed into the buffer's INV; the LUT is
                // removed only when no other cell or output port reads it and this bit appears
                // once among the port's bits.
                if (drv != null && !od) {
                    val lut = cells[drv];
                    src = toCellsIoLutInput(lut);
                    inv = true
                    val f = l(m(m(lut)["connections"])["F"])[0]
                    val others = cells.entries.count { (n, c) -> n != drv && m(m(c)["connections"]).any { (k, vv) -> k !in setOf("F", "Q", "O", "PAD") && l(vv).contains(f) } } +
                            ports.values.count { q -> m(q)["direction"] == "output" && f in l(m(q)["bits"]) && q !== p }
                    if (others == 0 && bits.count { it == b } == 1) cells.remove(drv)
                }
                if (pm["direction"] != "inout") bits[i] = pad;
                var oreg: Any? = null
                // A fast output register is absorbed only on a plain, non-inverted, always-enabled
                // output; it needs a plain DFF whose Q has no other reader.
                if (key in (pins["fast_output_register"] as List<*>? ?: emptyList<Any?>()).map { it.toString() } && !inv && !od && oe == null) {
                    val ff = cells.filter { (_, c) ->
                        m(c)["type"] == "DFF" && m(m(c)["connections"])["Q"] == mutableListOf(
                            src
                        ) && m(m(c)["connections"]).keys.none { it in setOf(
                            "EN",
                            "CLRN",
                            "SCLR"
                        ) } && m(m(c)["connections"]).containsKey("D")
                    }.keys.toList()
                    val users = cells.values.sumOf { c ->
                        m(m(c)["connections"]).count { (k, vv) ->
                            k !in setOf("Q", "F", "O", "PAD") && l(vv).contains(
                                src
                            )
                        }
                    } + ports.values.count { q -> m(q)["direction"] == "output" && q !== p && src in l(m(q)["bits"]) }
                    if (ff.isEmpty() || users > 0) throw IllegalArgumentException(
                        "fast_output_register $key: needs a plain FF driving only this pin"
                    )
                    val c = m(cells.remove(ff[0]));
                    src = l(m(c["connections"])["D"])[0]; oreg =
                    l(m(c["connections"])["CLK"])[0]
                }
                val par = LinkedHashMap<String, String>()
                if (inv) par["INV"] = "1";
                if (od) par["OD"] = "1";
                if (key in oeInv) par["OE_INV"] = "1"
                val pd = linkedMapOf("I" to "input", "PAD" to "output")
                if (oe != null) pd["OE"] = "input"
                if (oreg != null) pd["CLK"] = "input"
                val conn = linkedMapOf("I" to mutableListOf(src), "PAD" to mutableListOf(pad))
                if (oe != null) conn["OE"] = mutableListOf(oe)
                if (oreg != null) conn["CLK"] = mutableListOf(oreg)
                cells["obuf_$key"] = linkedMapOf(
                    "type" to "OBUF",
                    "parameters" to par,
                    "attributes" to linkedMapOf("BEL" to "X${ox}Y${oy}/OUT_$pin"),
                    "port_directions" to pd,
                    "connections" to conn
                )
                // par is the map held by the cell, so setting OREG here still reaches the OBUF
                // just added.
                if (oreg != null) par["OREG"] = "1"
            }
        }
        // Removing a LUT can leave the LUTs that fed it unread, so the sweep repeats until a pass
        // removes nothing; LUTs marked ARITH are kept even when unread.
        while (true) {
            val r = HashSet<Any?>()
            for (c in cells.values) {
                for ((k, vv) in m(m(c)["connections"])) {
                    val o1 = m(c)["port_directions"]?.let { m(it)[k] }
                    if (o1 == "input") r.addAll(l(vv))
                }
            }
            val dead = cells.filter { (_, c) ->
                m(c)["type"] == "LUT4" && "ARITH" !in m(m(c)["parameters"]) && m(m(c)["connections"])["F"]?.let {
                    l(it)[0]
                } !in r
            }.keys.toList()
            if (dead.isEmpty()) break
            for (n in dead) cells.remove(n)
        }
        val allCells = cells.values.map { m(it) }
        for (c in allCells) {
            if (c["type"] != "PLL") continue
            val src = l(m(c["connections"])["CLKIN"])[0]
            // A PLL clock input must be the output of an input buffer, and the PLL is placed on
            // the side matching that buffer's BEL.
            val ib = cells.values.firstOrNull {
                m(it)["type"] == "IBUF" && m(m(it)["connections"])["O"]?.let { it1 ->
                    l(
                        it1
                    )[0]
                } == src
            }
                ?: throw IllegalArgumentException("PLL clock input must come from a dedicated clock pin")
            val attrs = m(c["attributes"])
            val bel = m(m(ib)["attributes"])["BEL"] as String
            attrs["BEL"] = if (bel.startsWith("X0Y")) "X0Y1/PLL" else "X34Y23/PLL"
            // When any other cell also reads the PLL's clock input, GLOBAL_IN is set on the PLL.
            val glob = cells.values.any { other ->
                other !== c && m(m(other)["connections"]).any { (k, vv) ->
                    m(other)["port_directions"]?.let {
                        m(
                            it
                        )[k]
                    } == "input" && src in l(vv)
                }
            }
            if (glob) m(c["parameters"])["GLOBAL_IN"] = "1"
        }
    }
}
