/*
 * Builds the nextpnr Himbaechel chip database for the EP4CE6 from the device's routing graph and
 * block data, feeds it into a HimbaechelChip builder and returns the serialised bytes. Every grid
 * cell gets its own tile type. Each graph node becomes a wire in its own tile, and a node that
 * feeds another tile also gets a proxy wire there, which a global node joins back to it at the
 * end. Pips sit in the destination tile, and their delays become named pip classes that get
 * numeric values only in the last step. LE, M9K, MAC, IO, clock-pin and PLL BELs are then added on
 * these wires, in an order that matters because later steps reuse wires and counters made earlier.
 */
package cysara.ep4ce6

import java.nio.file.Path
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * EP4CE6 的 nextpnr Himbaechel chipdb 生成器（经 [HimbaechelChip] 序列化）。
 *
 * 生成每格的 wire/pip（拓扑取自 [Ep4ce6Db]，pip 延时经 [TimingModel] 编码为 pip 类）、
 * LE（LUT4/DFF）、M9K、MAC、IO（IBUF/OBUF）、PLL 等 BEL，跨格 NODE，以及封装 F17 的 PAD。
 */
object Ep4ce6Chipdb {
    // 网格宽/高
    const val W = 35
    /**
     * Derived coordinates used below: M9K and MAC scans cover rows 1 to 23, the PLLs sit at (0,1)
     * and (34,23), and the clock control tiles are (0,11) and (34,12).
     */
    const val H = 25

    private const val IN = 0  // BEL 引脚方向：输入
    private const val OUT = 1 // BEL 引脚方向：输出

    /**
     * @param data 器件数据。
     * @param nlspc 可选的 nextpnr 延时源，交给 [TimingModel]。
     */
    fun generate(data: Ep4ce6Db, nlspc: NlspcHopSource?): ByteArray =
        generate(data, TimingModel(data, nlspc = nlspc), data.root.resolve("nextpnr/ep4ce6/constids.inc"))

    /**
     * Runs every stage in a fixed order: cell timing, then tile types and routing for the whole
     * grid, then BELs, then nodes, then pip class values. Most lookups use !!, so a node,
     * legal-value set or JSON field that is missing throws instead of being skipped.
     */
    fun generate(data: Ep4ce6Db, m: TimingModel, constids: Path): ByteArray {
        val g = data.graph
        val idx = data.idx
        val lab = data.labIndex

        fun typ(n: Int) = data.typeOf(n)
        // Only tests whether the (type, x, y, z, index) key is present. Guarded loops below call
        // it before nn when a node may be absent.
        fun has(t: String, x: Int, y: Int, z: Int, i: Int) = idx.containsKey(Ep4ce6Db.key(t, x, y, z, i))
        // Formats the wire name "n{id}" of an existing node. A missing key makes the !! throw, so
        // unguarded calls assume the node exists.
        fun nn(t: String, x: Int, y: Int, z: Int, i: Int) = "n${idx[Ep4ce6Db.key(t, x, y, z, i)]!!}"
        // Sorting fixes the order in which pips are created. A type and block with no recorded
        // legal values throws.
        fun legal(type: String, i: Int, block: String) = data.legalValues(type, i, block)!!.sorted()
        // 非空 JSON 数组 -> 整数列表（不能解析的项为 null）；其余情况返回 null
        fun ints(e: JsonElement?): List<Int?>? =
            (e as? JsonArray)?.takeIf { it.isNotEmpty() }?.map { it.jsonPrimitive.content.toIntOrNull() }
        // Shorthand that turns a delay into the pip class name passed to createPip, where the
        // zero-delay alternative is the literal "BLK".
        fun c(d: Double) = qcls(d)

        // io_pins.json 加上 package_e22.json 中的 pseudo 引脚：pin -> in_node/out_node/out_instance
        val io = data.json("io_pins.json").jsonObject
            .mapValues { it.value.jsonObject }
            .toMutableMap()
        // Pseudo pins are assigned after io_pins.json, so a pseudo entry replaces any io_pins
        // entry with the same pin name. The package file must contain a "pseudo" object.
        run {
            val pkg = data.json("package_e22.json").jsonObject
            for ((k, v) in pkg["pseudo"]!!.jsonObject) io[k] = v.jsonObject
        }

        // LUT 输入与 LAB 控制输入的合法取值
        val legalLut = (0 until 4).map { legal("LE_LUT_INPUT", it, "LAB") }
        // One legal-value set per LAB control input k, used below to drive wire CTRL{k}.
        val pia = (0 until 4).map { legal("LAB_PIA_TO_INPUT", it, "LAB") }

        // ---------------- 芯片头与单元时序 ---------
        val ch = HimbaechelChip("ep4ce6", "EP4CE6", W, H)
        // The constids must be loaded before any wire, BEL or cell names are registered.
        ch.readConstids(constids)
        ch.setSpeedGrade("C8")
        val lut = ch.addCellVariant("LUT4")
        // The I0 to I3 arcs have zero delay, because the input delay sits on the M{p} to I{q} pips
        // created in the LE loop.
        for (q in 0 until 4) lut.addCombArc("I$q", "F", 0)
        // PD, AA, AB and AC are bound to mux wires M3, M0, M1 and M2, so each arc delay belongs to
        // that mux path.
        lut.addCombArc("PD", "F", m.lut[3])
        lut.addCombArc("AA", "F", m.lut[0])
        lut.addCombArc("AB", "F", m.lut[1])
        lut.addCombArc("AC", "F", m.cinComb)
        val ff = ch.addCellVariant("DFF")
        // Only D, EN, SCLR and AS get setup/hold arcs, and m.setup/m.hold must hold all four keys.
        // The CLRN pin has none.
        for (k in listOf("D", "EN", "SCLR", "AS")) ff.addSetupHold("CLK", k, m.setup[k]!!, m.hold[k]!!)
        ff.addClockOut("CLK", "Q", m.tco)

        // ---------------- tile wire / pip：本格结点 wire 为 "n{id}" ----------
        val tiles = LinkedHashMap<Pair<Int, Int>, MutableList<Int>>()
        // Only tiles that contain at least one node get an entry. The LinkedHashMap keeps graph
        // order for wire creation.
        for (n in 0 until g.size) tiles.getOrPut(g.x[n] to g.y[n]) { mutableListOf() }.add(n)
        // 远端源结点在目标格内的代理 wire："p{src}"
        val proxies = LinkedHashMap<Pair<Int, Int>, PyIntSet>()
        for (a in 0 until g.size) for (b in g.fanout(a)) {
            if (g.x[a] != g.x[b] || g.y[a] != g.y[b])
                proxies.getOrPut(g.x[b] to g.y[b]) { PyIntSet() }.add(a)
        }
        // LE n uses LE_BUFFER 2n and 2n+1, so requiring index 31 makes sure all 16 LEs' buffers
        // exist. The result is sorted by x, then y.
        val labs = tiles.keys.filter { lab(it.first, it.second) != null && has("LE_BUFFER", it.first, it.second, 0, 31) }
            .sortedWith(compareBy({ it.first }, { it.second }))
        val tt = HashMap<Pair<Int, Int>, HimbaechelChip.TileType>()
        // A tile type is created for all 35×25 = 875 cells, including empty ones, so every tt[x to
        // y]!! for an in-range coordinate succeeds.
        for (y in 0 until H) for (x in 0 until W) {
            val t = ch.createTileType("T${x}_$y")
            ch.setTileType(x, y, "T${x}_$y")
            tt[x to y] = t
            for (n in tiles[x to y] ?: emptyList()) t.createWire("n$n", typ(n))
            for (a in proxies[x to y]?.sorted() ?: emptyList()) t.createWire("p$a", typ(a))
        }
        // pip 建在 dst 所在格；跳过 M9K 列上 LE_BUFFER -> LAB_LINE 的 pip
        val m9kX = idx.keys.filter { it.startsWith("MEDIUM_EAB_BUFFER ") }
            .map { it.split(" ")[1].toInt() }.toSet()
        // A pip from the same tile starts at n{a}. Otherwise it starts at proxy p{a}, which exists
        // because the proxies loop recorded a for that destination tile.
        for (a in 0 until g.size) for (b in g.fanout(a)) {
            val same = g.x[a] == g.x[b] && g.y[a] == g.y[b]
            // Drops these pips only in columns that hold a MEDIUM_EAB_BUFFER node. The same edges
            // elsewhere are still created.
            if (g.x[b] in m9kX && typ(a) == "LE_BUFFER" && typ(b) == "LAB_LINE") continue
            tt[g.x[b] to g.y[b]]!!.createPip(
                if (same) "n$a" else "p$a", "n$b", c(m.hop(a, b)),
            )
        }

        // ---------------- 每 LAB 的 TILE_WIRE + LE BEL --------------------------
        for ((x, y) in labs) {
            // The routing pips already exist, so the LAB wires created here can connect to the
            // n{id} wires of LAB_LINE, LOCAL, LE_BUFFER and BLK_CLK_BUF.
            val t = tt[x to y]!!
            for (k in 0 until 2) t.createWire("LABCLK$k", "LAB_CLK_MUX")
            for (k in 0 until 4) {
                t.createWire("CTRL$k", "LAB_CTRL")
                for (v in pia[k]) {
                    // Values 0 to 37 name a LAB_LINE and higher values a LOCAL. For example, v =
                    // 40 selects LOCAL 2, whose pip gets the zero-delay class, while LAB_LINE pips
                    // get labLineOther.
                    val (st, sv) = if (v < 38) "LAB_LINE" to v else "LOCAL" to v - 38
                    if (has(st, x, y, 0, sv))
                        t.createPip(nn(st, x, y, 0, sv), "CTRL$k", c(if (v < 38) m.labLineOther() else 0.0))
                }
            }
            // Each LAB-wide FF control picks between two CTRL inputs. For example, CE0 comes from
            // CTRL2 or CTRL3, and CLR0 from CTRL0 or CTRL1.
            for ((w, ks) in listOf("CE0" to listOf(2, 3), "CE1" to listOf(0, 1), "CLR0" to listOf(0, 1),
                "CLR1" to listOf(2, 3), "SCLR" to listOf(2, 3))) {
                t.createWire(w, "LAB_CTRL")
                for (k in ks) t.createPip("CTRL$k", w, "BLK")
            }
            for (i in 0 until 6) if (has("BLK_CLK_BUF", x, y, 0, i))
                for (k in 0 until 2) t.createPip(nn("BLK_CLK_BUF", x, y, 0, i), "LABCLK$k", "BLK")
            // Each LAB has 16 LEs. LE n places its LUT at z = 2n and its FF at z = 2n+1, so LE5
            // uses z = 10 and 11.
            for (n in 0 until 16) {
                for (p in 0 until 4) t.createWire("LE${n}_M$p", "LE_MUX")
                for (q in 0 until 4) t.createWire("LE${n}_I$q", "LUT_IN")
                for ((w, ty) in listOf("F" to "LUT_OUT", "Q" to "FF_OUT", "CLK" to "FF_CLK"))
                    t.createWire("LE${n}_$w", ty)
                // LAB_LINE/LOCAL -> mux -> LUT 输入
                for (p in 0 until 4) {
                    // Uses the same split at 38 as the control inputs, but LOCAL pips to the mux
                    // are zero-delay.
                    for (v in legalLut[p]) {
                        if (v < 38 && has("LAB_LINE", x, y, 0, v))
                            t.createPip(nn("LAB_LINE", x, y, 0, v), "LE${n}_M$p", c(m.labLineToMux(p)))
                        else if (v >= 38 && has("LOCAL", x, y, 0, v - 38))
                            t.createPip(nn("LOCAL", x, y, 0, v - 38), "LE${n}_M$p", "BLK")
                    }
                    for (q in 0 until 4)
                        // Any of the four mux wires can drive any of the four LUT inputs.
                        t.createPip("LE${n}_M$p", "LE${n}_I$q", c(m.muxToLut(p).toDouble()))
                }
                // The FF output loops back into M2, which is also the LUT's AC pin and the FF's AS
                // pin.
                t.createPip("LE${n}_Q", "LE${n}_M2", c(m.regFeedback().toDouble()))
                // F/Q -> 本格 LE_BUFFER/LOCAL，延时取目标结点的 wire 延时
                for (s in listOf("F", "Q")) for (dst in listOf(
                    nn("LE_BUFFER", x, y, 0, 2 * n), nn("LE_BUFFER", x, y, 0, 2 * n + 1), nn("LOCAL", x, y, 0, n),
                ))
                    // dst is an "n{id}" name. substring(1) strips the leading character to get the
                    // node id for m.wire, so "n1234" gives 1234.
                    t.createPip("LE${n}_$s", dst, c(m.wire(dst.substring(1).toInt())))
                for (k in 0 until 2) t.createPip("LABCLK$k", "LE${n}_CLK", "BLK")
                for (w in listOf("EN", "CLR", "SCLR")) t.createWire("LE${n}_$w", "FF_CTRL")
                for (k in 0 until 2) {
                    t.createPip("CE$k", "LE${n}_EN", "BLK"); t.createPip("CLR$k", "LE${n}_CLR", "BLK")
                }
                t.createPip("SCLR", "LE${n}_SCLR", "BLK")
                // LUT4 + FF BEL
                var b = t.createBel("LE${n}_LUT", "LUT4", 2 * n)
                for (q in 0 until 4) t.addBelPin(b, "I$q", "LE${n}_I$q", IN)
                t.addBelPin(b, "PD", "LE${n}_M3", IN)
                t.addBelPin(b, "AA", "LE${n}_M0", IN)
                t.addBelPin(b, "AB", "LE${n}_M1", IN)
                t.addBelPin(b, "AC", "LE${n}_M2", IN)
                t.addBelPin(b, "F", "LE${n}_F", OUT)
                b = t.createBel("LE${n}_FF", "DFF", 2 * n + 1)
                // D is bound directly to the same LE's F wire with no pip, so the FF can only take
                // its own LUT's output.
                t.addBelPin(b, "D", "LE${n}_F", IN)
                t.addBelPin(b, "AS", "LE${n}_M2", IN)
                t.addBelPin(b, "CLK", "LE${n}_CLK", IN)
                t.addBelPin(b, "Q", "LE${n}_Q", OUT)
                // The wire named CLR is bound to the pin named CLRN.
                for ((w, pn) in listOf("EN" to "EN", "CLR" to "CLRN", "SCLR" to "SCLR"))
                    t.addBelPin(b, pn, "LE${n}_$w", IN)
            }
        }

        // ---------------- M9K：在 x=15/27 列、有 MEDIUM_EAB_BUFFER 的格起一个 M9K BEL，
        //                 输入经本格 LAB_LINE 连入。
        val groups = listOf(
            Triple("D", "RAM_MS_DATA_INPUT", (0 until 36).toList()),
            Triple("WA", "RAM_MS_WRITE_ADDRESS_INPUT", listOf(0, 1, 2, 3, 4, 5, 6, 7, 12)),
            Triple("RA", "RAM_MS_READ_ADDRESS_INPUT", listOf(0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12)),
            Triple("BE", "RAM_MS_BYTE_ENABLE_INPUT", listOf(0, 1, 2, 3)),
        )
        // Keyed by (group input type, index), for example ("RAM_MS_WRITE_ADDRESS_INPUT", 12) for
        // wire M9K_WA12.
        val mlegal = HashMap<Pair<String, Int>, List<Int>>()
        for ((_, gn, r) in groups) for (i in r) mlegal[gn to i] = legal(gn, i, "MEAB")
        // Legal LAB_LINE sets for the M9K control inputs 3, 8, 9, 10 and 11 only, which are the
        // keys read below.
        val plegal = listOf(3, 8, 9, 10, 11).associateWith { legal("RAM_PIA_TO_INPUT_YGR", it, "MEAB") }
        // Connects each legal LAB_LINE present in the tile to w at labLineOther delay. Legal lines
        // absent from the tile are skipped.
        fun lines(x: Int, y: Int, t: HimbaechelChip.TileType, vals: List<Int>, w: String) {
            for (v in vals) if (has("LAB_LINE", x, y, 0, v))
                t.createPip(nn("LAB_LINE", x, y, 0, v), w, c(m.labLineOther()))
        }
        fun clocks(x: Int, y: Int, t: HimbaechelChip.TileType, w: String) {
            for (i in 0 until 6) if (has("BLK_CLK_BUF", x, y, 0, i))
                t.createPip(nn("BLK_CLK_BUF", x, y, 0, i), w, "BLK")
        }
        // Scans rows 1 to 23 of columns 15 and 27. A cell without MEDIUM_EAB_BUFFER 0 gets no M9K.
        for (x in listOf(15, 27)) for (y in 1 until H - 1) {
            if (!has("MEDIUM_EAB_BUFFER", x, y, 0, 0)) continue
            val t = tt[x to y]!!
            val b = t.createBel("M9K", "M9K", 0)
            // The wire M9K_{prefix}{index} and the BEL pin {prefix}{index} share the index list,
            // for example RA10 and RA11 but no RA8.
            for ((pre, gn, r) in groups) for (i in r) {
                val w = "M9K_$pre$i"; t.createWire(w, "M9K_IN")
                lines(x, y, t, mlegal[gn to i]!!, w); t.addBelPin(b, "$pre$i", w, IN)
            }
            t.createWire("M9K_WE", "M9K_IN")
            // WE can come from control input 9 or 11.
            for (k in listOf(9, 11)) {
                t.createWire("M9K_CTRL$k", "M9K_CTRL"); lines(x, y, t, plegal[k]!!, "M9K_CTRL$k")
                t.createPip("M9K_CTRL$k", "M9K_WE", "BLK")
            }
            t.addBelPin(b, "WE", "M9K_WE", IN)
            t.createWire("M9K_RE", "M9K_IN")
            // RE can come from control input 8 or 10.
            for (k in listOf(8, 10)) {
                t.createWire("M9K_CTRL$k", "M9K_CTRL"); lines(x, y, t, plegal[k]!!, "M9K_CTRL$k")
                t.createPip("M9K_CTRL$k", "M9K_RE", "BLK")
            }
            t.addBelPin(b, "RE", "M9K_RE", IN)
            t.createWire("M9K_ENA0", "M9K_IN")
            t.createWire("M9K_CTRL3", "M9K_CTRL"); lines(x, y, t, plegal[3]!!, "M9K_CTRL3")
            t.createPip("M9K_CTRL3", "M9K_ENA0", "BLK")
            t.addBelPin(b, "ENA0", "M9K_ENA0", IN)
            t.createWire("M9K_WEB", "M9K_IN")
            // Reuses the CTRL9 and CTRL11 wires made in the WE loop, so this must come after that
            // loop.
            for (k in listOf(9, 11)) t.createPip("M9K_CTRL$k", "M9K_WEB", "BLK")
            t.addBelPin(b, "WEB", "M9K_WEB", IN)
            t.createWire("M9K_CLK", "M9K_CLK"); clocks(x, y, t, "M9K_CLK")
            t.addBelPin(b, "CLK", "M9K_CLK", IN)
            t.createWire("M9K_CLKR", "M9K_CLK"); clocks(x, y, t, "M9K_CLKR")
            t.addBelPin(b, "CLKR", "M9K_CLKR", IN)
            // The 36 data outputs bind straight to the MEDIUM_EAB_BUFFER node wires. Any index
            // from 0 to 35 that is missing throws.
            for (i in 0 until 36)
                t.addBelPin(b, "DO$i", nn("MEDIUM_EAB_BUFFER", x, y, 0, i), OUT)
        }


        // ---------------- IO BEL（每 IO：IBUF+OBUF） -----------------------
        // 输出经 out_instance 所指 MIO 块的 MIO_LABLINE_TO_DATA/_OE 合法 LAB_LINE 连入；
        // 时钟/OE 不在同格时经跨格 NODE 连接。
        val z = HashMap<Pair<Int, Int>, Int>()
        // Per-tile counter for IO BEL z values, starting at 64. The first IO BEL in a tile gets 64
        // and the next 65, above the LE z range of 0 to 31.
        fun nextZ(p: Pair<Int, Int>): Int { val v = z[p] ?: 0; z[p] = v + 1; return 64 + v }
        // Also holds the cross-tile clock pairs added for outputs, and all are added as nodes at
        // the end.
        val oeNodes = ArrayList<List<Triple<Int, Int, String>>>()
        val oes = data.json("io_oe_nodes.json").jsonObject
        // 单一封装 F17
        ch.createPackage("F17")
        // 每 MIO 块共享的输出/OE 合法值
        val mio = HashMap<String, List<Int>>()
        for (pin in io.keys.sorted()) {
            val d = io[pin]!!
            val inNode = ints(d["in_node"])
            if (inNode != null) {
                // in_node must have at least four non-null entries (x, y, s, i), or the
                // destructuring or !! throws.
                val (xx, yy, s, i) = inNode.map { it!! }
                val t = tt[xx to yy]!!; val b = t.createBel("IN_$pin", "IBUF", nextZ(xx to yy))
                // O is the IO_DATAIN node at index i, and Q is index 0 of the same s.
                t.addBelPin(b, "O", nn("IO_DATAIN", xx, yy, s, i), OUT)
                t.addBelPin(b, "Q", nn("IO_DATAIN", xx, yy, s, 0), OUT)
                t.createWire("ICLK_$pin", "IO_CLK")
                for (k in 0 until 6) if (has("BLK_CLK_BUF", xx, yy, 0, k))
                    t.createPip(nn("BLK_CLK_BUF", xx, yy, 0, k), "ICLK_$pin", "BLK")
                t.addBelPin(b, "CLK", "ICLK_$pin", IN)
                // A pad is created only in this branch, so only pins with an in_node get one.
                ch.createPad(pin, "X${xx}Y$yy", "IN_$pin", "IO", 0)
            }
            // Pins without out_node stop here with only the input BEL.
            val outNode = ints(d["out_node"]) ?: continue
            val ox = outNode[0]!!
            val oy = outNode[1]!!
            val t = tt[ox to oy]!!
            // The first entry of out_instance names the MIO block that gives the legal output
            // lines.
            val blk = d["out_instance"]!!.jsonArray[0].jsonPrimitive.content
            val ml = mio.getOrPut(blk) { legal("MIO_LABLINE_TO_DATA", 0, blk) }
            t.createWire("OUT_$pin", "IO_OUT")
            for (i in ml) if (has("LAB_LINE", ox, oy, 0, i))
                t.createPip(nn("LAB_LINE", ox, oy, 0, i), "OUT_$pin", c(m.labLineOther()))
            val b = t.createBel("OUT_$pin", "OBUF", nextZ(ox to oy))
            t.addBelPin(b, "I", "OUT_$pin", IN)
            t.createWire("OCLK_$pin", "IO_CLK")
            // Only BLK_CLK_BUF 0 is tested. If it is absent and there is no input node, OCLK gets
            // no driving pips.
            if (!has("BLK_CLK_BUF", ox, oy, 0, 0) && inNode != null) {
                // 输出格无时钟缓冲：在输入格取时钟，再以跨格 NODE 连到输出格。
                val cx = inNode[0]!!
                val cy = inNode[1]!!
                val ct = tt[cx to cy]!!
                ct.createWire("OCLKS_$pin", "IO_CLK")
                for (i in 0 until 6) if (has("BLK_CLK_BUF", cx, cy, 0, i))
                    ct.createPip(nn("BLK_CLK_BUF", cx, cy, 0, i), "OCLKS_$pin", "BLK")
                oeNodes.add(listOf(Triple(cx, cy, "OCLKS_$pin"), Triple(ox, oy, "OCLK_$pin")))
            } else for (i in 0 until 6) if (has("BLK_CLK_BUF", ox, oy, 0, i))
                t.createPip(nn("BLK_CLK_BUF", ox, oy, 0, i), "OCLK_$pin", "BLK")
            t.addBelPin(b, "CLK", "OCLK_$pin", IN)
            // Pins absent from io_oe_nodes.json, or with an empty oe_node, get no OE pin.
            val oe = ints(oes[pin]?.jsonObject?.get("oe_node"))
            if (oe != null) {
                val ex = oe[0]!!
                val ey = oe[1]!!
                val ol = mio.getOrPut("${blk}oe") { legal("MIO_LABLINE_TO_OE", -1, blk) }
                val et = tt[ex to ey]!!
                et.createWire("OE_$pin", "IO_OE")
                for (i in ol) if (has("LAB_LINE", ex, ey, 0, i))
                    et.createPip(nn("LAB_LINE", ex, ey, 0, i), "OE_$pin", c(m.labLineOther()))
                // When the OE tile is not the output tile, the BEL pin binds to a local wire OEP,
                // and a node later joins it to OE in the OE tile.
                if (ex == ox && ey == oy) t.addBelPin(b, "OE", "OE_$pin", IN) else {
                    // 跨格 OE：本格建代理 wire，再以 NODE 连到 OE 所在格。
                    t.createWire("OEP_$pin", "IO_OE")
                    t.addBelPin(b, "OE", "OEP_$pin", IN)
                    oeNodes.add(listOf(Triple(ex, ey, "OE_$pin"), Triple(ox, oy, "OEP_$pin")))
                }
            }
        }
        // clock_pins：纯 IBUF，输出接 clk_buffer 所指结点
        val clockPins = data.json("clock_pins.json").jsonObject
        for (pin in clockPins.keys.sorted()) {
            // clk_buffer is read as [type, x, y, z, index]. These IBUFs have only an O pin and no
            // pad.
            val buf = clockPins[pin]!!.jsonObject["clk_buffer"]!!.jsonArray
            val bx = buf[1].jsonPrimitive.int
            val by = buf[2].jsonPrimitive.int
            val t = tt[bx to by]!!
            val b = t.createBel("IN_$pin", "IBUF", nextZ(bx to by))
            t.addBelPin(b, "O", nn(buf[0].jsonPrimitive.content, bx, by,
                buf[3].jsonPrimitive.int, buf[4].jsonPrimitive.int), OUT)
        }

        // ---------------- MAC：x=20 列、有 MAC_BUFFER 的格起一个 MAC BEL ----------------
        val rlegal = (0 until 36).map { legal("MAC_ROW_DATA_INPUT", it, "MAC") }
        // The only MAC column is x = 20, in rows 1 to 23. Cells without MAC_BUFFER 0 are skipped.
        for (y in 1 until H - 1) {
            if (!has("MAC_BUFFER", 20, y, 0, 0)) continue
            val t = tt[20 to y]!!
            val b = t.createBel("MAC", "MAC", 0)
            for (k in 0 until 36) {
                val w = "MAC_R$k"; t.createWire(w, "MAC_IN")
                for (v in rlegal[k]) if (has("LAB_LINE", 20, y, 0, v))
                    t.createPip(nn("LAB_LINE", 20, y, 0, v), w, c(m.labLineOther()))
                t.addBelPin(b, "R$k", w, IN)
            }
            // The 36 outputs bind straight to MAC_BUFFER nodes 0 to 35, which must all exist.
            for (j in 0 until 36) t.addBelPin(b, "O$j", nn("MAC_BUFFER", 20, y, 0, j), OUT)
            t.createWire("MAC_CLK", "MAC_CLK")
            for (i in 0 until 6) if (has("BLK_CLK_BUF", 20, y, 0, i))
                t.createPip(nn("BLK_CLK_BUF", 20, y, 0, i), "MAC_CLK", "BLK")
            t.addBelPin(b, "CLK", "MAC_CLK", IN)
        }

        // ---------------- PLL：两个角上的 PLL BEL -----------
        for ((px, py) in listOf(0 to 1, W - 1 to H - 2)) {
            val t = tt[px to py]!!
            val b = t.createBel("PLL", "PLL", 0)
            t.addBelPin(b, "CLKIN", nn("PLL_CLKIN", px, py, 0, 0), IN)
            for (k in 0 until 5) t.addBelPin(b, "C$k", nn("PLLBUF", px, py, 0, k), OUT)
            t.addBelPin(b, "LOCKED", nn("PLL_LOCKED", px, py, 0, 0), OUT)
        }
        // 左右时钟控制格：CLKBUF_IN -> CLKBUF_OUT
        for ((cx, cy) in listOf(0 to H / 2 - 1, W - 1 to H / 2)) for (s in 30..32) for (i in 0 until 4)
            if (has("CLKBUF_IN", cx, cy, s, i) && has("CLKBUF_OUT", cx, cy, s, 0))
                tt[cx to cy]!!.createPip(nn("CLKBUF_IN", cx, cy, s, i), nn("CLKBUF_OUT", cx, cy, s, 0),
                    if (s == 31 && i == 0) c(20000.0) else "BLK")
        // 由 LAB_LINE 驱动的时钟入口（CLKBUF_IN 第 4 输入）
        for ((cx, cy) in listOf(0 to H / 2 - 1, W - 1 to H / 2)) {
            // The left tile uses stacks 28, 29 and 32, and the right tile uses 28 to 32. Each
            // existing LAB_LINE from 0 to 37 drives input 4, which then feeds output 0 with no
            // delay.
            for (s in if (cx == 0) listOf(28, 29, 32) else (28..32).toList())
                if (has("CLKBUF_IN", cx, cy, s, 4)) {
                    for (i in 0 until 38)
                        if (has("LAB_LINE", cx, cy, 0, i))
                            tt[cx to cy]!!.createPip(nn("LAB_LINE", cx, cy, 0, i), nn("CLKBUF_IN", cx, cy, s, 4), c(1500.0))
                    tt[cx to cy]!!.createPip(nn("CLKBUF_IN", cx, cy, s, 4), nn("CLKBUF_OUT", cx, cy, s, 0), "BLK")
                }
        }

        // ---------------- 全局节点：源结点 n{a} 与各格代理 wire p{a}；再加 IO 跨格节点 ---
        val where = LinkedHashMap<Int, MutableList<Pair<Int, Int>>>()
        for ((t, ss) in proxies) for (a in ss.toList())
            where.getOrPut(a) { mutableListOf() }.add(t)
        for ((a, ts) in where)
            // One node per source ties its home wire to all its proxies. A node at (3,4) with
            // proxies in (5,4) and (3,6) gives three wires.
            ch.addNode(listOf(Triple(g.x[a], g.y[a], "n$a")) + ts.map { (px, py) -> Triple(px, py, "p$a") })
        for (nw in oeNodes) ch.addNode(nw)

        // pip 延时类："BLK" 记 0，其余取类名首字符之后的数值
        for (name in ch.pipClasses.keys.toList())
            ch.setPipClass(name, if (name == "BLK") 0L else name.substring(1).toLong())
        return ch.serialise()
    }
}
