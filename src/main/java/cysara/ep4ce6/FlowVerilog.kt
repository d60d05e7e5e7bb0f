/*
 * Turns a Design's placed logic elements, M9K RAMs, multipliers, PLLs and ports into one Verilog
 * module built from cycloneive primitives. names() must run before verilog(). It gives each net a
 * wire name. It also writes an index "k" into every LE, MAC, PLL and M9K map, which verilog() and
 * its helpers read back with i(x["k"]). verilog() then emits, in order, wire declarations, clock
 * buffers, LUT cells with their flip-flops, RAM atoms, multipliers, PLLs, inverters, I/O registers
 * and port assigns, and joins them into text. m9kAtom also writes "mif" and "slices" back into
 * each RAM map.
 */
package cysara.ep4ce6

/**
 * Unchecked cast: a value that is not a map, or a null, makes the cast throw rather than return an
 * empty map.
 */
private fun Any?.asStringAnyMap(): MutableMap<String, Any?> {
    return this as MutableMap<String, Any?>
}

private fun Any?.asAnyList(): MutableList<Any?> {
    return this as MutableList<Any?>
}

private fun Any?.asInt(): Int = Ep4ce6Db.big(this).toInt()

// The short names the object calls: m (map), l (list), i (Int), s (String).
private fun m(x: Any?) = x.asStringAnyMap()
private fun l(x: Any?) = x.asAnyList()
private fun i(x: Any?) = x.asInt()
private fun s(x: Any?) = x.toString()

object FlowVerilog {

    // Indexed by the permuted LUT input number to pick the pin letter, so perm value 2 yields
    // ".datac".
    private const val PORTS = "abcd"

    // Only digit indices are rewritten: "cnt[12]" becomes "cnt_12", while "a[x]" stays unchanged.
    private fun esc(s: String) = s.replace(Regex("""\[(\d+)]"""), "_$1")

    /** net-id -> Verilog wire name */
    fun names(f: Design): Map<String, String> {
        // Insertion-ordered, and later writes overwrite earlier ones. Input ports, inout inputs
        // and registered inputs therefore replace LE-derived names, while putIfAbsent entries
        // never displace an existing name.
        val nm = linkedMapOf<String, String>()
        for ((k, le) in f.les.withIndex()) {
            // Stores the LE's position in f.les as "k", which every q/c/d/ff/lc name in verilog()
            // relies on.
            le["k"] = k; val ff = le["ff"]?.let { m(it) }
            val lut = m(le["lut"])
            if (ff != null) nm[ff["q"] as String] = "q$k"
            // The "~GND" name is what m9kAtomSig recognises to tie RAM inputs to 1'b0.
            if (lut["name"] == "rom_gnd") nm[lut["out"] as String] = "~GND"
            (lut["out"] as String?)?.let { nm.putIfAbsent(it, "c$k") }
        }
        for ((name, db) in f.ports) if (db.first == "input") nm[db.second!!] = name
        for ((name, b) in f.inoutIn) nm[b] = name
        // Renames the port's net to the output of the input register that verilog() emits as
        // ireg_<name>.
        f.inRegClk?.forEach { (name, _) -> nm[f.ports[name]!!.second!!] = "iq_" + esc(name) }
        for ((k, m) in f.macs.values.withIndex()) {
            m["k"] = k
            val aw = i(m["aw"]); val bw = i(m["bw"])
            // h is the operand field width: 9 when both operands fit in 9 bits, else 18.
            val h = if (aw <= 9 && bw <= 9) 9 else 18
            @Suppress("UNCHECKED_CAST") val conn = m["conn"] as Map<String, String>
            // Output pin numbers are shifted down by 2h-aw-bw. With aw=8, bw=8 and h=9 the offset
            // is 2, so pin "O2" becomes mo<k>_q0.
            for ((pin, b) in conn) if (pin[0] == 'O') nm[b] = "mo" + k + "_q" + (pin.substring(1).toInt() - (2 * h - aw - bw))
        }
        for ((k, p) in f.plls.values.withIndex()) {
            p["k"] = k
            @Suppress("UNCHECKED_CAST") val conn = p["conn"] as Map<String, String>
            @Suppress("UNCHECKED_CAST") val used = p["used"] as List<Int>
            // Only counters listed in "used" get names; a used counter with no "C<j>" connection
            // throws here.
            for (j in used) nm[conn["C$j"]!!] = "pll" + k + "_c" + j
            conn["LOCKED"]?.let { nm[it] = "pll" + k + "_locked" }
        }
        for ((k, m) in f.m9ks.values.withIndex()) {
            m["k"] = k
            @Suppress("UNCHECKED_CAST") val conn = m["conn"] as Map<String, String>
            @Suppress("UNCHECKED_CAST") val portmap = m["portmap"] as Map<String, String>
            for ((pin, port) in portmap) {
                // substring(13, length-1) strips "PORTBDATAOUT[" and "]", so "PORTBDATAOUT[5]"
                // names the net ram<k>_5. Port A outputs get an "_a" suffix, matching the tdp
                // wires in m9kAtom.
                if (port.startsWith("PORTBDATAOUT")) nm.putIfAbsent(conn[pin]!!, "ram" + k + "_" + port.substring(13, port.length - 1))
                if (port.startsWith("PORTADATAOUT")) nm.putIfAbsent(conn[pin]!!, "ram" + k + "_" + port.substring(13, port.length - 1) + "_a")
            }
        }
        return nm
    }

    private fun clkname(f: Design, le: Map<String, Any?>, nm: Map<String, String>): String {
        // With no clocks recorded, every flip-flop is clocked by a fixed "clk".
        if (f.clocks.isEmpty()) return "clk"
        val clk = m(le["ff"])["clk"] as String
        val n = esc(nm[clk]!!)
        // Core clocks use the g_ wire driven by the clkctrl buffer that verilog() declares.
        return if (f.clocks[clk]?.get("core") == true) "g_$n" else n
    }

    private fun ffCtrl(le: Map<String, Any?>, nm: Map<String, String>): String {
        val ff = le["ff"]?.let { m(it) } ?: return ""
        @Suppress("UNCHECKED_CAST") val inv = ff["inv"] as Set<String>
        fun s(k: String) = esc(nm[ff[k] as String]!!)
        // Emits the optional enable, clear and synchronous-clear pins in a fixed order. An
        // inverted control uses its n_ wire, which verilog()'s invs loop declares. For example, an
        // inverted "en" gives ", .ena(n_<name>)".
        return listOf("en" to "ena", "clrn" to "clrn", "sclr" to "sclr").joinToString("") { (k, p) -> if (k in ff) ", ." + p + "(" + (if (k in inv) "n_" + s(k) else s(k)) + ")" else "" }
    }

    private fun ffclk(f: Design, le: Map<String, Any?>, nm: Map<String, String>): String {
        @Suppress("UNCHECKED_CAST") val inv = m(le["ff"])["inv"] as Set<String>
        // An inverted clock takes the n_ wire declared by the clkLes loop in verilog().
        return (if ("clk" in inv) "n_" else "") + clkname(f, le, nm)
    }

    private fun ffLine(f: Design, le: Map<String, Any?>, nm: Map<String, String>, d: String?): String {
        val k = i(le["k"])
        val ff = m(le["ff"])
        // An asynchronous-load source "as" replaces the d input with asdata and ties sload high,
        // so the d argument is then not used.
        val src = if ("as" in ff) ".asdata(" + esc(nm[ff["as"] as String]!!) + "), .sload(1'b1)" else ".d($d)"
        return "  cycloneive_ff ff$k (.clk(${ffclk(f, le, nm)}), $src${ffCtrl(le, nm)}, .q(q$k));"
    }

    private fun m9kAtom(f: Design, m: MutableMap<String, Any?>, nm: Map<String, String>): List<String> {
        val k = i(m["k"])
        // w is the logical word width and pw is the stride of one word in the init string. Depth d
        // falls back to 8192/pw words.
        val w = i(m["lw"] ?: m["width"])
        val pw = i(m["width"])
        val d = i(m["ld"] ?: (8192 / pw))
        // a is floor(log2 d): d=1024 gives an 11-character binary string, so a=10; a depth that is
        // not a power of two rounds down.
        val a = Integer.toBinaryString(d).length - 1
        @Suppress("UNCHECKED_CAST") val conn = m["conn"] as Map<String, String>
        val port = linkedMapOf<String, String>()
        @Suppress("UNCHECKED_CAST") val portmap = m["portmap"] as Map<String, String>
        // Every port except the data outputs is keyed by its port name, such as "PORTAADDR[3]",
        // and later looked up by name.
        for ((p, v) in portmap) if (!v.startsWith("PORTBDATAOUT") && !v.startsWith("PORTADATAOUT")) port[v] = m9kAtomSig(nm, conn[p]!!)
        // CLK and CLKR map to CLK0 and CLK1, prefixed g_ when they carry a core clock.
        for ((c, pv) in listOf("CLK" to "CLK0", "CLKR" to "CLK1")) if (c in conn && f.clocks[conn[c]]?.get("core") == true) port[pv] = "g_" + port[pv]
        val v = mutableListOf<String>()
        // The inverted write enable gets its own wire. ENA0 is compared before PORTAWE is
        // rewritten, so an ENA0 that shared the signal follows the inversion.
        if (m["weinv"] == true) { v += "  wire wen$k = ~${port["PORTAWE"]};"; if (port["ENA0"] == port["PORTAWE"]) port["ENA0"] = "wen$k"; port["PORTAWE"] = "wen$k" }
        if (m["reinv"] == true) { v += "  wire ren$k = ~${port["PORTBRE"]};"; port["PORTBRE"] = "ren$k" }
        if (m["webinv"] == true) { v += "  wire wenb$k = ~${port["PORTBWE"]};"; port["PORTBWE"] = "wenb$k" }
        // we1 and web1 tie the write enable high, overriding any inverted wire set above.
        if (m["we1"] == true) port["PORTAWE"] = "1'b1"
        if (m["web1"] == true) port["PORTBWE"] = "1'b1"
        // The reversed init puts bit 0 first. Word a2 takes its first w bits at a2*pw and is
        // reversed back to MSB-first; with pw=9 and w=8, word 1 uses characters 9 to 16.
        val bits = (m["init"] as String).reversed()
        val mif = mutableListOf("WIDTH=$w;", "DEPTH=$d;", "ADDRESS_RADIX=UNS;", "DATA_RADIX=BIN;", "CONTENT BEGIN")
        for (a2 in 0 until d) mif += "  $a2 : " + bits.substring(a2 * pw, a2 * pw + w).reversed() + ";"
        mif += "END;"
        // The MIF text is kept in the RAM map; the returned list holds only Verilog lines.
        m["mif"] = mif.joinToString("\n") + "\n"
        // Distinct, sorted output bit numbers; each one becomes its own 1-bit-wide ram block.
        @Suppress("UNCHECKED_CAST") val slices = (m["portmap"] as Map<String, String>).values
            .filter { it.startsWith("PORTBDATAOUT[") || it.startsWith("PORTADATAOUT[") }
            .map { it.substring(13, it.length - 1).toInt() }.toSortedSet().toList()
        m["slices"] = slices
        val tdp = m["tdp"] == true
        for (i in slices) {
            val n = "ram${k}_$i"; v += "  wire $n;"
            // In the true-dual-port case both ports write, and port A's output drives the extra
            // <n>_a wire.
            if (tdp) {
                v += "  wire ${n}_a;"
                val wea = port["PORTAWE"] ?: "1'b0"; val web = port["PORTBWE"] ?: "1'b0"; val ck = port["CLK0"] ?: "1'b0"
                val din = port["PORTADATAIN[$i]"] ?: "1'b0"; val dinb = port["PORTBDATAIN[$i]"] ?: "1'b0"
                v += "  cycloneive_ram_block $n" + "_i (.portawe($wea), .portare(1'b1), .portbwe($web), .portbre(1'b1), .clk0($ck), .portadatain({$din}), .portbdatain({$dinb}), .portaaddr(${m9kAtomBus(port, "PORTAADDR", a)}), .portbaddr(${m9kAtomBus(port, "PORTBADDR", a)}), .portadataout({$n" + "_a}), .portbdataout({$n}));"
            } else {
                // Byte-enable masks are indexed by byte, so bit 13 uses PORTABYTEENAMASKS[1].
                val bew = port["PORTABYTEENAMASKS[${i / 8}]"]; val be = if (bew != null) ".portabyteenamasks({$bew}), " else ""
                val wea = port["PORTAWE"] ?: "1'b0"; val reb = port["PORTBRE"] ?: "1'b1"; val ck = port["CLK0"] ?: "1'b0"
                val c1 = if ("CLK1" in port) ".clk1(${port["CLK1"]}), " else ""
                val e0 = if ("ENA0" in port) ".ena0(${port["ENA0"]}), " else ""
                // In this branch an unconnected data input ties to 1'b1; in the tdp branch it ties
                // to 1'b0.
                val din = port["PORTADATAIN[$i]"] ?: "1'b1"
                v += "  cycloneive_ram_block $n" + "_i (" + be + ".portawe($wea), .portbre($reb), .clk0($ck), $c1$e0.portadatain({$din}), .portaaddr(${m9kAtomBus(port, "PORTAADDR", a)}), .portbaddr(${m9kAtomBus(port, "PORTBADDR", a)}), .portbdataout({$n}));"
                if (bew != null) v += listOf(
                    "  defparam $n" + "_i .port_a_byte_enable_mask_width = 1;",
                    "  defparam $n" + "_i .port_a_byte_size = 1;")
            }
            val clk1 = "CLK1" in port
            val params = mutableListOf<Pair<String, Any>>(
                "operation_mode" to if (tdp) "\"bidir_dual_port\"" else "\"dual_port\"",
                "ram_block_type" to "\"M9K\"",
                "mixed_port_feed_through_mode" to if (clk1) "\"dont_care\"" else "\"old\"",
                "logical_ram_name" to "\"ram$k\"", "init_file" to "\"ram$k.mif\"",
                "init_file_layout" to (if (tdp) "\"Port_A\"" else "\"Port_B\""),
                "data_interleave_width_in_bits" to 1, "data_interleave_offset_in_bits" to 1)
            for (pt in listOf("a", "b")) {
                params += listOf(
                    "port_" + pt + "_logical_ram_depth" to d,
                    "port_" + pt + "_logical_ram_width" to w,
                    "port_" + pt + "_address_clear" to "\"none\"",
                    "port_" + pt + "_data_out_clock" to (if (m["oreg_$pt"] == true) (if (pt == "b" && clk1) "\"clock1\"" else "\"clock0\"") else "\"none\""),
                    "port_" + pt + "_data_out_clear" to "\"none\"",
                    "port_" + pt + "_first_address" to 0, "port_" + pt + "_last_address" to d - 1,
                    "port_" + pt + "_first_bit_number" to i, "port_" + pt + "_data_width" to 1,
                    "port_" + pt + "_address_width" to a)
                // In tdp mode a "new" value of 0, or none, gives old_data; every other case uses
                // new_data_with_nbe_read.
                params += ("port_" + pt + "_read_during_write_mode" to (if (tdp) { if (i(m["new"] ?: 0) == 0) "\"old_data\"" else "\"new_data_with_nbe_read\"" } else "\"new_data_with_nbe_read\""))
            }
            params += listOf("port_b_address_clock" to (if (clk1) "\"clock1\"" else "\"clock0\""),
                "port_b_read_enable_clock" to (if (clk1) "\"clock1\"" else "\"clock0\""))
            if (tdp) params += listOf("port_b_data_in_clock" to "\"clock0\"", "port_b_write_enable_clock" to "\"clock0\"")
            for ((pp, value) in params) v += "  defparam $n" + "_i .$pp = $value;"
        }
        return v
    }

    fun verilog(f: Design, nm: Map<String, String>): String {
        // A port is inout if it appears in inoutIn, otherwise output unless its direction is
        // "input".
        val io = f.ports.entries.joinToString(", ") { (n, db) -> (if (db.first == "input") "input wire " else if (n in f.inoutIn) "inout wire " else "output wire ") + esc(n) }
        val v = mutableListOf("module top($io);")
        // Declares only c<n> and q<n> names, sorted as strings so "c10" comes before "c2"; other
        // wires are declared where they are driven.
        for (w in nm.values.filter { it.matches(Regex("^[cq]\\d+$")) }.toSortedSet()) v += "  wire $w;"
        for ((net, c) in f.clocks) if (c["core"] == true) { val n = esc(nm[net]!!)
            v += "  wire g_$n;"
            // The escaped identifier \<n>~clkctrl lets the instance name carry a "~".
            v += "  cycloneive_clkctrl #(.clock_type(\"global clock\"), .ena_register_mode(\"none\")) \\$n" + "~clkctrl  (.inclk({3'b0, $n}), .clkselect(2'b0), .outclk(g_$n));" }
        // Looks up an LE by (x, y, n), used to find the carry-in source.
        val loc = f.les.associateBy { el -> Triple(i(el["x"]), i(el["y"]), i(el["n"])) }
        for (le in f.les) {
            val k = i(le["k"])
            val l = m(le["lut"])
            // rom_gnd cells emit nothing; their net is replaced by 1'b0 through the "~GND" name.
            if (l["name"] == "rom_gnd") continue
            // A "force" LUT emits no comb cell: the flip-flop is fed directly from the LUT's first
            // input net.
            if ("force" in l) { val s = ffclk(f, le, nm); val o = l(l["ins"])[0] as String; val os = nm[o]!!
                v += "  cycloneive_ff ff$k (.clk($s), .d(" + esc(os) + ")${ffCtrl(le, nm)}, .q(q$k));"; continue }
            // An empty LUT contributes only its flip-flop.
            if (l["empty"] == true) { v += ffLine(f, le, nm, null); continue }
            @Suppress("UNCHECKED_CAST") val perm = le["perm"] as Map<Int, Int>
            // Constant inputs are dropped, and perm maps each remaining LUT input to its physical
            // pin letter.
            val conn = l(l["ins"]).withIndex().filter { (it.value as String) !in f.consts }
                .map { (i, b) -> ".data" + PORTS[perm[i]!!] + "(" + esc(nm[b as String]!!) + ")" }
            // Writes straight to c<k> only when names() kept that name for the LUT output;
            // otherwise, for example when a port name replaced it, a local d<k> wire carries the
            // result.
            val out = if (l["out"] != null && nm[l["out"] as String] == "c$k") "c$k" else "d$k"
            if (out.startsWith("d")) v += "  wire d$k;"
            if (l["arith"] == true) {
                v += "  wire cy$k;"
                // The carry comes from the LE at n-1 in the same (x, y); an LE at n=0 takes it
                // from n=15 at y+1, so (3,5,0) chains from (3,6,15).
                val cin = if (l["cin"] == true) (
                    if (i(le["n"]) != 0) i(loc[Triple(i(le["x"]), i(le["y"]), i(le["n"]) - 1)]!!["k"])
                    else i(loc[Triple(i(le["x"]), i(le["y"]) + 1, 15)]!!["k"])
                ).let { ".cin(cy$it), " } else ""
                // Arithmetic cells use l["init"] as the mask, tie datad high and drive cy<k> as
                // cout.
                v += "  cycloneive_lcell_comb #(.lut_mask(16'h%04X), .sum_lutc_input(\"%s\")) lc$k (%s%s.datad(1'b1), .combout($out), .cout(cy$k));".format(
                    i(l["init"]), if (l["cin"] == true) "cin" else "datac", conn.joinToString("") { "$it, " }, cin)
            } else {
                // Plain cells use le["pmask"] rather than the LUT's init value.
                v += "  cycloneive_lcell_comb #(.lut_mask(16'h%04X), .sum_lutc_input(\"datac\")) lc$k (%s.combout($out));".format(
                    i(le["pmask"]), conn.joinToString("") { "$it, " })
            }
            if (le["ff"] != null) v += ffLine(f, le, nm, out)
        }
        for (m in f.m9ks.values) v += m9kAtom(f, m, nm)
        // Tracks inverted row signals already declared, so MACs sharing a row signal emit one n_
        // wire.
        val declared = linkedSetOf<String>()
        for (m in f.macs.values) {
            val k = i(m["k"]); val aw = i(m["aw"]); val bw = i(m["bw"]); val n = aw + bw
            @Suppress("UNCHECKED_CAST") val conn = m["conn"] as Map<String, String>
            @Suppress("UNCHECKED_CAST") val rowinv = m["rowinv"] as Set<Int>
            fun sig(pin: String): String {
                if (pin !in conn) return "1'b0"
                // R pins whose number is listed in rowinv read the inverted n_ wire.
                val s = if (pin[0] == 'R' && pin.substring(1).toInt() in rowinv) "n_" else ""
                return s + esc(nm[conn[pin]!!]!!)
            }
            for (nn in rowinv.map { esc(nm[conn["R$it"]!!]!!) }.toSortedSet() - declared) { v += "  wire n_$nn = ~$nn;"; declared += nn }
            val mmw = (0 until n).map { "mm${k}_o$it" }; val mow = (0 until n).map { "mo${k}_q$it" }
            v += "  wire ${(mmw + mow).joinToString(", ")};"
            val ck = if ("CLK" in conn) ".clk(${sig("CLK")}), .ena(1'b1), .aclr(1'b0), " else ""
            val h = if (aw <= 9 && bw <= 9) 9 else 18
            // dataa reads pins R(h-aw)..R(h-1) and datab reads R(18+h-bw)..R(17+h). With aw=bw=9
            // these are R0..R8 and R18..R26, sent MSB first.
            v += "  cycloneive_mac_mult mm$k (${ck}.signa(1'b${i(m["signed"])}), .signb(1'b${i(m["signed"])})" +
                ", .dataa({" + (aw - 1 downTo 0).joinToString(", ") { sig("R${h - aw + it}") } + "}), .datab({" +
                (bw - 1 downTo 0).joinToString(", ") { sig("R${18 + h - bw + it}") } + "}), .dataout({" +
                (n - 1 downTo 0).joinToString(", ") { "mm${k}_o$it" } + "}));"
            // Registered inputs clock on "0"; the sign inputs are never registered.
            val ic = if (m["ireg"] == true) "\"0\"" else "\"none\""
            for ((a, b) in listOf("dataa_width" to aw.toString(), "datab_width" to bw.toString(),
                                  "dataa_clock" to ic, "datab_clock" to ic,
                                  "signa_clock" to "\"none\"", "signb_clock" to "\"none\""))
                v += "  defparam mm$k .$a = $b;"
            v += "  cycloneive_mac_out mo$k (${if (m["oreg"] == true) ck else ""}" +
                ".dataa({" + (n - 1 downTo 0).joinToString(", ") { "mm${k}_o$it" } + "})" +
                ", .dataout({" + (n - 1 downTo 0).joinToString(", ") { "mo${k}_q$it" } + "}));"
            v += "  defparam mo$k .dataa_width = $n;"; v += "  defparam mo$k .output_clock = ${if (m["oreg"] == true) "\"0\"" else "\"none\""};"
        }
        for (p in f.plls.values) {
            val k = i(p["k"])
            @Suppress("UNCHECKED_CAST") val used = p["used"] as List<Int>
            @Suppress("UNCHECKED_CAST") val conn = p["conn"] as Map<String, String>
            @Suppress("UNCHECKED_CAST") val phases = p["phases"] as List<Int>
            @Suppress("UNCHECKED_CAST") val duties = p["duties"] as List<Int>; val ratios = p["ratios"] as String
            // ratios holds "mul/div" pairs separated by ';' in the same order as used. Empty phase
            // and duty lists default to 0 and 50.
            val par = used.zip(ratios.split(';')).mapIndexed { i, (j, r) ->
                val spl = r.split('/'); val mu = spl[0]
                val dv = spl[1]
                val ph = if (phases.isNotEmpty()) phases[i] else 0
                val du = if (duties.isNotEmpty()) duties[i] else 50
                ".clk${j}_multiply_by($mu), .clk${j}_divide_by($dv), .clk${j}_duty_cycle($du), .clk${j}_phase_shift(\"$ph\")"
            }
            v += "  wire [4:0] pll${k}_c;"
            // The input period defaults to 20000 when the PLL map has none.
            val periodPs = i(p["period"] ?: 20000)
            val lockEn = if ("LOCKED" in conn) ", .port_locked(\"PORT_USED\")" else ""
            val parStr = par.joinToString(", "); val clkin = esc(nm[conn["CLKIN"]!!]!!); val lockSig = if ("LOCKED" in conn) ", .locked(pll${k}_locked)" else ""
            v += "  altpll #(.bandwidth_type(\"AUTO\"), .compensate_clock(\"CLK${used[0]}\"), .inclk0_input_frequency($periodPs), " +
                ".intended_device_family(\"Cyclone IV E\"), .lpm_type(\"altpll\"), .operation_mode(\"NORMAL\"), " +
                ".pll_type(\"AUTO\"), .width_clock(5)$lockEn, $parStr) pll$k " +
                "(.inclk({1'b0, $clkin}), .clk(pll${k}_c)$lockSig);"
            // The locked wire is inserted right after the module header, so its declaration
            // precedes every use.
            if ("LOCKED" in conn) v.add(1, "  wire pll${k}_locked;")
            v += used.map { "  wire pll${k}_c$it = pll${k}_c[$it];" }
        }
        // Inverted non-clock FF controls share one LUT-based inverter per signal, whose output is
        // n_<name>.
        val invs = f.les.filter { it["ff"] != null }.flatMap { le ->
            val ff = m(le["ff"])
            @Suppress("UNCHECKED_CAST") val inv = ff["inv"] as Set<String>
            inv.filter { it != "clk" }.map { esc(nm[ff[it] as String]!!) }
        }.toSortedSet()
        val clkLes = f.les.filter { it["ff"] != null && "clk" in (m(it["ff"])["inv"] as Set<*>) }
        // Inverted clocks instead get a plain assigned wire.
        for (s in clkLes.map { clkname(f, it, nm) }.toSortedSet()) v += "  wire n_$s = ~$s;"
        for (s in invs) { v += "  wire n_$s;"; v += "  cycloneive_lcell_comb #(.lut_mask(16'h5555), .sum_lutc_input(\"datac\")) inv_$s (.dataa($s), .combout(n_$s));" }
        f.inRegClk?.forEach { (n, c) ->
            val sn = esc(n); v += "  wire iq_$sn;"
            v += "  cycloneive_ff ireg_$sn (.clk(${esc(nm[c]!!)}), .d($sn), .q(iq_$sn));"
        }
        f.outRegClk?.forEach { (n, c) ->
            val sn = esc(n); v += "  wire oq_$sn;"
            v += "  cycloneive_ff oreg_$sn (.clk(${esc(nm[c]!!)}), .d(${esc(nm[f.ports[n]!!.second!!]!!)}), .q(oq_$sn));"
        }
        for ((n, db) in f.ports) {
            // Output priority: a registered port, then a constant, then the driven net with
            // optional inversion, output enable and open drain.
            if (db.first == "output" && f.outRegClk?.containsKey(n) == true) { v += "  assign ${esc(n)} = oq_${esc(n)};"; continue }
            if (db.first == "output") {
                val inv = n in (f.outInv ?: emptySet())
                val v0 = f.outConst?.get(n)
                if (v0 != null) { v += "  assign ${esc(n)} = 1'b$v0;"; continue }
                var value = (if (inv) "~" else "") + esc(nm[db.second!!]!!)
                f.portOe[n]?.let { oe ->
                    value = "${if (n in (f.oeInv ?: emptySet())) "~" else ""}${esc(nm[oe]!!)} ? $value : 1'bz"
                }
                // Open drain treats the whole expression as the condition: true floats the pin and
                // false drives 0.
                if (n in (f.openDrain ?: emptySet())) value += " ? 1'bz : 1'b0"
                v += "  assign ${esc(n)} = $value;"
            }
        }
        return (v + "endmodule").joinToString("\n") + "\n"
    }

    private fun m9kAtomSig(nm: Map<String, String>, b: String): String =
        if (nm[b] == "~GND") "1'b0" else esc(nm[b]!!)

    private fun m9kAtomBus(port: Map<String, String>, name: String, n: Int): String =
        (n - 1 downTo 0).joinToString(", ", "{", "}") { port["$name[$it]"] ?: "1'b0" }
}
