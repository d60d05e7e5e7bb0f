/*
 * Drives one build from HDL sources and a pin file to a bitstream. run parses the pins and calls
 * synth to get a yosys JSON netlist, which NpCells converts. It then derives route blocks for
 * clock pins and PLL inputs, places and routes through pnr, and re-routes while HoldCheck reports
 * short register-to-memory connections. External programs run only through the Tools callbacks.
 * Each intermediate file is written into the work directory, where later steps read it back by
 * name. synth stages memory images, headers and patched sources in a scratch directory that it
 * deletes afterwards.
 */
package cysara.ep4ce6

import java.math.BigInteger
import java.nio.file.Files
import java.nio.file.Path
import java.util.TreeMap
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlin.io.path.extension
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.serialization.json.Json
import cysara.core.GowinBackend
import cysara.core.StagedProject

@Suppress("UNCHECKED_CAST") private fun Any?.asMutableMap(): MutableMap<String, Any?> = this as MutableMap<String, Any?>
@Suppress("UNCHECKED_CAST") private fun Any?.asMutableList(): MutableList<Any?> = this as MutableList<Any?>

// The short names the class calls: m (map), l (list).
private fun m(x: Any?) = x.asMutableMap()
private fun l(x: Any?) = x.asMutableList()

/** Yosys and nextpnr around the Cyclone IV flow: synthesise to Altera primitives, place, route, check
 *  hold, write RBF. */
class NpFlow(
    val data: Ep4ce6Db,
    val tools: Tools,
    val log: (String) -> Unit = {},
    val tempRoot: Path? = null,
) {
    // Callbacks that run yosys and nextpnr. yosys returns the exit code with the captured output,
    // which synth scans for errors.
    interface Tools {
        fun yosys(script: String, cwd: Path): Pair<Int, String>
        /** Runs nextpnr, writes its output into [logFile] and returns the exit code, null on timeout. */
        fun nextpnr(args: List<String>, env: Map<String, String>, logFile: Path, timeoutSeconds: Long?): Int?
    }

    class Result(val design: Design, val rbf: ByteArray)

    // Holds the IP models and mapping libraries the yosys script loads through ar.
    val uarch: Path = data.root.resolve("nextpnr/ep4ce6")

    // Runs the whole flow in work and returns the final design with the RBF bytes; each stage
    // throws on failure instead of returning a partial result.
    @Suppress("UNCHECKED_CAST")
    fun run(
        work: Path, sources: List<Path>, pinsFile: Path, top0: String? = null,
        device0: String = "EP4CE6", defines: List<String> = emptyList(),
        includes: List<Path> = emptyList(), seed: Int = 1,
        svf: Path? = null, explicitDevice: Boolean = false,
    ): Result {
        Files.createDirectories(work)
        /* 1. pins and the part from the project settings */
        var device = device0
        val nl: Map<String, Any?>
        var pins: Map<String, Any?>
        /**
         * For a .qsf the netlist has to exist first, because the pin table is built from port bit
         * names: name for one bit, name[i] otherwise.
         */
        if (pinsFile.extension.equals("qsf", ignoreCase = true)) {
            val q = Qsf2Pins.parse(pinsFile)
            val top = top0 ?: q.top ?: "top"
            // The device from the project file wins unless the caller set the device explicitly.
            Qsf2Pins.device(pinsFile)?.let { if (!explicitDevice) device = it }
            nl = synth(work, sources, top, defines, includes)
            val mt = m(m(nl["modules"])["top"])
            val ports = m(mt["ports"])
            val bits = ports.flatMap { (n, p) ->
                val b = l(m(p)["bits"])
                b.indices.map { i -> if (b.size == 1) n else "$n[$i]" }
            }
            val r = Qsf2Pins.toPins(q, bits)
            pins = r.first
            // Project-file lines that produced no pin are logged, not treated as fatal.
            for (l in r.second) log("qsf: ignored $l")
        } else {
            pins = Ep4ce6Db.py(Json.parseToJsonElement(pinsFile.readText())) as Map<String, Any?>
            nl = synth(work, sources, top0 ?: "top", defines, includes)
        }
        val cellsConv = NpCells(data)
        /**
         * Pins are translated to die pads before toCells, which looks each pin up in the pad
         * tables; pins_used.json records the translated map.
         */
        pins = cellsConv.packagePins(pins, device)
        work.resolve("pins_used.json").writeText(Ep4ce6Db.toJson(pins).toString())
        /* 2. convert cells and pins, block unrelated clock-buffer routes by route bits */
        val cellsIn = cellsConv.toCells(nl, pins)
        work.resolve("np_in.json").writeText(Ep4ce6Db.toJson(cellsIn).toString())
        val blocked = ArrayList<String>()
        val g = data.graph
        val idx = data.idx
        val cells = m(m(m(cellsIn["modules"])["top"])["cells"])
        for (c in cells.values) {
            val cc = m(c)
            // Only PLLs that toCellsIo marked GLOBAL_IN get blocks. The BEL prefix picks one of
            // the two PLL sites and its clock-buffer coordinates.
            if (cc["type"] != "PLL" || m(cc["parameters"])["GLOBAL_IN"] == null) continue
            val o = m(cc["attributes"])["BEL"] as String
            val (x, y) = if (o.startsWith("X0Y1/")) Pair(0, 1) else Pair(34, 23)
            val n = idx[Ep4ce6Db.key("PLL_CLKIN", x, y, 0, 0)]
            // block the pips between the PLL clock input and the four clock buffers
            val (cx, cy) = if (x == 0) Pair(0, 11) else Pair(34, 12)
            for (s in 0 until 4) blocked.add("X$x${'Y'}$y/n$n/p${idx[Ep4ce6Db.key("CLK_BUFFER", cx, cy, s, 0)]}")
        }
        /**
         * Nets on any CLK, CLKR or CLKIN port count as clocks.
         */
        val clkNets = cells.values.flatMap { c ->
            listOf("CLK", "CLKR", "CLKIN").mapNotNull {
                m(m(c)["connections"])[it]?.let { o -> l(o) }?.get(0)
            }
        }.toSet()
        val cpins = cellsConv.clkPins
        val rev = HashMap<Int, List<Any>>()
        /**
         * Builds the reverse of idx on the first call: each key is split on spaces into a name and
         * four integers. Unknown ids return null.
         */
        fun revOf(n: Int): List<Any>? {
            if (rev.isEmpty()) for (k in idx.keys) {
                val p = k.split(' ')
                rev[idx[k]!!] = listOf(p[0], p[1].toInt(), p[2].toInt(), p[3].toInt(), p[4].toInt())
            }
            return rev[n]
        }
        for (c in cells.values) {
            val cc = m(c)
            if (cc["type"] != "IBUF") continue
            // The pin name is read back from the IBUF BEL, which toCellsIo writes as
            // X..Y../IN_pin.
            val match = Regex("/IN_(\\w+)$").find(m(cc["attributes"])["BEL"]?.toString() ?: "") ?: continue
            if (!cpins.containsKey(match.groupValues[1])) continue
            val cbl = l(m(cpins[match.groupValues[1]])["clk_buffer"])
            val cb = idx[Ep4ce6Db.key(
                cbl[0].toString(),
                Ep4ce6Db.big(cbl[1]).toInt(), Ep4ce6Db.big(cbl[2]).toInt(),
                Ep4ce6Db.big(cbl[3]).toInt(), Ep4ce6Db.big(cbl[4]).toInt(),
            )]!!
            val cbx = Ep4ce6Db.big(cbl[1]).toInt()
            val cby = Ep4ce6Db.big(cbl[2]).toInt()
            // a clock-capable pin whose net drives no clock input keeps off its global-clock route
            if (!clkNets.contains(l(m(cc["connections"])["O"])[0])) {
                for (nn in g.fanout(cb)) {
                    val t = revOf(nn) ?: continue
                    if (t[0] == "CLKBUF_IN" && t[1] == cbx && t[2] == cby) blocked
                        .add("X${t[1]}${'Y'}${t[2]}/n$nn/n$cb")
                }
                continue
            }
            // For a clock net, each CLKBUF_IN node in the fanout that also exists with last field
            // 4 gets its pip from CLKBUF_OUT with last field 0 to that field-4 node blocked.
            for (nn in g.fanout(cb)) {
                val t = revOf(nn) ?: continue
                if (t[0] != "CLKBUF_IN" || !idx.containsKey(Ep4ce6Db.key("CLKBUF_IN", t[1] as Int, t[2] as Int, t[3] as Int, 4))) continue
                blocked.add(
                    "X${t[1]}${'Y'}${t[2]}/n${idx[Ep4ce6Db.key("CLKBUF_OUT", t[1] as Int, t[2] as Int, t[3] as Int, 0)]}/n${idx[Ep4ce6Db.key(
                        "CLKBUF_IN",
                        t[1] as Int,
                        t[2] as Int,
                        t[3] as Int,
                        4
                    )]}"
                )
            }
        }
        /* 3. place and route; while register->M9K connections fall below their hold, block their
         * last pips and route again (up to 6 rounds) */
        val env = LinkedHashMap<String, String>()
        /**
         * The list is sorted and de-duplicated on each write and passed to nextpnr through
         * EP4_BLOCK_PIPS. env is shared with every later pnr call.
         */
        fun writeBlockedPips() {
            val bf = work.resolve("blocked_pips.txt")
            bf.writeText(blocked.toSortedSet().joinToString("\n") + "\n")
            env["EP4_BLOCK_PIPS"] = bf.toString()
        }
        if (blocked.isNotEmpty()) writeBlockedPips()
        /**
         * Only names starting with EP4CE10 select that device; any other name is placed as EP4CE6.
         */
        val pnrDevice = if (device.uppercase().startsWith("EP4CE10")) "EP4CE10" else "EP4CE6"
        var res = pnr(work, seed, pnrDevice, env)
        var f = Design(data, res, pins, device)
        val hold = HoldCheck(data)
        /**
         * Allows up to six re-routes, each after blocking the last pip of every short connection
         * that has one; mapNotNull drops connections without a last pip. The sixth re-route is not
         * checked here but by the check after the bitstream.
         */
        for (attempt in 0 until 6) {
            val bad = hold.check(f)
            if (bad.isEmpty()) break
            blocked.addAll(bad.mapNotNull { it.lastPip })
            writeBlockedPips()
            log("hold: ${bad.size} short register->M9K connections, re-routing with ${blocked.toSet().size} pips blocked")
            res = pnr(work, seed, pnrDevice, env)
            f = Design(data, res, pins, device)
        }
        /**
         * The limit is chosen by contains CE10, unlike the startsWith test for pnrDevice. The
         * first number bounds f.les and the second bounds f.labs.
         */
        val lim = DEVICES[if (device.uppercase().contains("CE10")) "EP4CE10" else "EP4CE6"]!!
        check(f.les.size <= lim.first && f.labs.size <= lim.second) {
            "$device capacity exceeded after placement: ${f.les.size} LEs (max ${lim.first}), ${f.labs.size} LABs (max ${lim.second})" +
                (if (device.uppercase().startsWith("EP4CE6")) "; try --device EP4CE10" else "")
        }
        /* 4. RBF */
        val rbf = f.bitstream(work)
        val bad = hold.check(f)
        // the RBF is written even with connections below the hold guarantee; they only warn
        if (bad.isNotEmpty()) log("WARNING: ${bad.size} register->M9K connections below the hold guarantee (Quartus would re-route them)")
        log("wrote ${work.resolve("out.rbf")} ${work.resolve("out.sof")} LEs ${f.les.size} LABs ${f.labs.size} hops ${f.hops.size}")
        if (svf != null) {
            // The SVF text is built from the RBF bytes and the output file name.
            svf.writeText(Svf.svf(rbf, svf.name)); log("wrote $svf")
        }
        return Result(f, rbf)
    }

    /** Runs nextpnr. The first attempt has a time budget; if it does not converge, a second runs
     *  without one through the LAB input line assignment check. */
    @Suppress("UNCHECKED_CAST")
    private fun pnr(work: Path, seed: Int, device: String, env: Map<String, String>): Map<String, Any?> {
        // Reads the np_in.json that run wrote and leaves the result in np_out.json.
        val out = work.resolve("np_out.json")
        val args = listOf(
            "--device", device, "--json", work.resolve("np_in.json").toString(),
            "--write", out.toString(), "--seed", seed.toString(), "--router", "router1",
            "--ignore-loops",
        )
        // seconds for the first attempt; 0 or less runs it without a budget
        val limit = System.getenv("EP4_PNR_TIMEOUT")?.toLongOrNull() ?: 1200L
        var r: Int? = null
        val maps = listOf(emptyMap(), mapOf("EP4_ASSIGN" to "1"))
        // A non-null code ends the loop even when nonzero; only a null, which Tools documents as a
        // timeout, leads to the second attempt. Two nulls, or a nonzero code, fail the check
        // below.
        for (extra in maps) {
            val map = env + extra
            r = tools.nextpnr(args, map, work.resolve("nextpnr.log"), limit.takeIf { extra.isEmpty() && it > 0 })
            if (r != null) break
            log("nextpnr: routing did not converge in $limit s, placing again with the LAB input-line check")
        }
        check(r == 0) { "nextpnr failed, see ${work.resolve("nextpnr.log")}" }
        val j = Json.parseToJsonElement(out.readText())
        return Ep4ce6Db.py(j) as Map<String, Any?>
    }

    /** Synthesises [files] with yosys for [top], renamed to `top`, into LUT4s, flip-flops and M9K
     *  blocks and returns the parsed netlist JSON. */
    @OptIn(ExperimentalPathApi::class)
    @Suppress("UNCHECKED_CAST")
    fun synth(work: Path, files: List<Path>, top: String, defines: List<String>, includes: List<Path>): Map<String, Any?> {
        // The path is absolute because yosys runs with the first source's directory as its working
        // directory.
        val js = work.resolve("netlist.json").toAbsolutePath()
        // scratch directory for converted init files, staged headers and patched sources
        val mifdir = tempRoot?.let { Files.createTempDirectory(Files.createDirectories(it), "mif") }
            ?: Files.createTempDirectory("ep4mif")
        try {
            for (f in files) {
                val t = f.readText(Charsets.ISO_8859_1)
                // Finds init_file = "..." and init_file("...") names. Each is resolved against its
                // source's directory and written as name.hex under the scratch directory, whose
                // path reaches the front end as the EP4_MIF_DIR define. UNUSED in any case is
                // skipped, and a missing file only produces a warning.
                for (trel in Regex("""init_file\s*(?:=|\()\s*"([^"]+)"""").findAll(t).map { it.groupValues[1] }.toSet()) {
                    if (trel.uppercase() == "UNUSED") continue
                    val src = f.toAbsolutePath().parent.resolve(trel)
                    if (!Files.exists(src)) { log("WARNING: init_file $src not found"); continue }
                    mifToHex(src, mifdir.resolve("$trel.hex"))
                }
            }
            // project include directories are staged into the scratch directory for yosys
            val md = mifdir.toAbsolutePath().toString().replace('\\', '/') + "/"
            for ((i, inc) in includes.withIndex()) StagedProject.copyHeaders(inc.toAbsolutePath(), mifdir.resolve("inc$i"))
            val defaults = buildString {
                for (i in includes.indices) append("verilog_defaults -add -I${md}inc$i; ")
                for (d in defines) {
                    // The script separates commands with ; and arguments with spaces, so such a
                    // define would split a command.
                    require(!Regex("[\\s;\"]").containsMatchIn(d)) { "define $d: spaces, quotes and \";\" are not supported" }
                    append("verilog_defaults -add -D$d; ")
                }
            }
            // sources that instantiate a modelled IP block get its open inputs tied in a staged copy
            val srcs = ArrayList<Path>()
            for ((i, f) in files.withIndex()) {
                val t = f.readText(Charsets.ISO_8859_1)
                // A staged copy is written only when tieIpInputs actually changes the text; the
                // index in its name keeps copies of same-named files apart.
                if (Regex("""\b(${IP_INPUT_DEFAULTS.keys.joinToString("|")})\b""").containsMatchIn(t) && tieIpInputs(t) != t) {
                    val p = mifdir.resolve("src${i}_${f.name}")
                    p.writeText(tieIpInputs(t), Charsets.ISO_8859_1)
                    srcs.add(p)
                } else {
                    srcs.add(f)
                }
            }
            // the IP models are read before the sources
            val inputs = listOf(uarch.resolve("altera_ip.v")) + srcs
            // A single .sv file switches the whole project to read_slang.
            val hasSv = files.any { it.name.endsWith(".sv", ignoreCase = true) }
            // SystemVerilog projects are read by read_slang from a command file, the rest file by
            // file with read_verilog
            val reads = defaults + if (hasSv) {
                val slangF = mifdir.resolve("slang.f")
                slangF.writeText(
                    GowinBackend.slangCommandFile(
                        includes.indices.map { "${md}inc$it" },
                        defines,
                        inputs.map { it.toAbsolutePath().toString() },
                    ),
                )
                // slang's messages go to slang.log, which is read back on failure
                "tee -o ${md}slang.log read_slang -j 1 --single-unit -DEP4_MIF_DIR=\"$md\" --top $top -f ${md}slang.f; "
            } else {
                inputs.joinToString(" ") { "read_verilog -DEP4_MIF_DIR=\"$md\" ${q(it.toAbsolutePath().toString())};" }
            }
            // The six dfflegalize cell types are exactly the FF_TYPES keys that NpCells accepts,
            // and abc -lut 4 keeps LUTs small enough for NpCells' Int truth tables. The design is
            // renamed to top because toCells reads modules.top.
            val script = "read_verilog -lib ${ar("cells_bb.v")}; " +
                "$reads hierarchy -top $top; " +
                (if (top == "top") "" else "rename $top top; ") + "flatten -noscopeinfo; " +
                "synth -top top -flatten -run begin:coarse; tribuf; " +
                "techmap -map ${ar("mul_map.v")}; synth -top top -run coarse:fine; " +
                "techmap -map ${ar("div_map.v")}; opt -fast; " +
                // infer M9K blocks before memory_map lowers the remaining memories
                "memory_libmap -lib ${ar("m9k.txt")}; techmap -map ${ar("m9k_map.v")}; memory_map; opt -full; " +
                "techmap -map ${ar("arith_map.v")} -map +/techmap.v; opt -fast; " +
                "dfflegalize -cell \$_DFF_P_ 0 -cell \$_DFFE_PP_ 0 -cell \$_DFF_PN0_ 0 -cell \$_DFFE_PN0P_ 0 -cell \$_SDFF_PP0_ 0 -cell \$_SDFFCE_PP0P_ 0 -cell \$_DLATCH_P_ x -cell \$_DLATCH_N_ x; " +
                "techmap -map ${ar("latch_map.v")}; " +
                "abc -lut 4; opt_clean; setundef -zero; opt_clean; " +
                "write_json ${q(js.toString())}"
            // On failure the message lists slang errors with paths mapped back to the caller's
            // files, then yosys lines mentioning an error, or the last five lines when none match.
            val (code, out) = tools.yosys(script, files[0].toAbsolutePath().parent)
            if (code != 0) {
                val lines = out.lines()
                val slang = mifdir.resolve("slang.log").let { if (Files.exists(it)) Files.readAllLines(it, Charsets.UTF_8) else emptyList() }
                    .filter { ": error: " in it }.map { slangPaths(it, files.zip(srcs)) }
                val errs = lines.filter { "ERROR" in it || "error" in it.lowercase() }
                error("synthesis (yosys) failed:\n" + (slang + errs.ifEmpty { lines.takeLast(5) }).joinToString("\n"))
            }
            val j = Json.parseToJsonElement(js.readText())
            return Ep4ce6Db.py(j) as MutableMap<String, Any?>
        } finally {
            // Cleanup failures are ignored so they cannot hide the result or the original error.
            runCatching { mifdir.deleteRecursively() } // the converted initialisation files are build scratch
        }
    }

    // point slang's locations at the caller's files instead of the staged copies
    private fun slangPaths(line: String, sources: List<Pair<Path, Path>>): String =
        sources.fold(line) { a, (o, s) ->
            val rel = s.toAbsolutePath().toString().replace('\\', '/')
            // Each staged path followed by a colon, and not preceded by a slash or word character,
            // is replaced with the caller's path. Unstaged sources are paired with themselves, so
            // they change nothing.
            a.replace(Regex("""(?<![/\w])${Regex.escape(rel.trimStart('/'))}:"""), Regex.escapeReplacement(o.toAbsolutePath().toString() + ":"))
        }

    // Quotes a path for the script, converting to forward slashes and escaping double quotes.
    private fun q(p: String) = "\"" + p.replace('\\', '/').replace("\"", "\\\"") + "\""
    private fun ar(name: String) = q(uarch.resolve(name).toString())

    companion object {
        /** Logic element and LAB capacity by device. */
        val DEVICES = mapOf("EP4CE6" to Pair(6272, 392), "EP4CE10" to Pair(10320, 645))

        /** Values tied to the IP-model inputs an instance leaves open, by module name. */
        val IP_INPUT_DEFAULTS = linkedMapOf(
            "scfifo" to mapOf("aclr" to "1'b0", "sclr" to "1'b0"),
            "altsyncram" to mapOf(
                "clock1" to "1'b1",
                "clocken0" to "1'b1", "clocken1" to "1'b1", "clocken2" to "1'b1", "clocken3" to "1'b1",
                "wren_a" to "1'b0", "rden_a" to "1'b1", "wren_b" to "1'b0", "rden_b" to "1'b1",
                "aclr0" to "1'b0", "aclr1" to "1'b0", "addressstall_a" to "1'b0", "addressstall_b" to "1'b0",
                "byteena_a" to "{32{1'b1}}", "byteena_b" to "{32{1'b1}}",
            ),
            "altpll" to mapOf(
                "areset" to "1'b0", "pllena" to "1'b1", "pfdena" to "1'b1", "fbin" to "1'b1",
                "clkswitch" to "1'b0", "configupdate" to "1'b0",
            ),
        )

        /** Ties the empty port connections `.port()` of the IP instances in [text] to their
         *  [IP_INPUT_DEFAULTS]. */
        fun tieIpInputs(text: String): String {
            // Matches an instance of a listed module, optionally with #( ... ) parameters, up to
            // the first ) followed by ;. Inside it, each empty .port() that has a default becomes
            // .port (value); ports that are absent or already connected stay as they are. Example:
            // .areset() in an altpll instance becomes .areset (1'b0).
            val re = Regex("""\b(${IP_INPUT_DEFAULTS.keys.joinToString("|")})\b\s*(?:#\s*\(.*?\)\s*)?\w+\s*\(.*?\)\s*;""", RegexOption.DOT_MATCHES_ALL)
            return re.replace(text) { m ->
                val d = IP_INPUT_DEFAULTS[m.groupValues[1]]!!
                Regex("""\.(\w+)\s*\(\s*\)""").replace(m.value) { p ->
                    d[p.groupValues[1]]?.let { ".${p.groupValues[1]} ($it)" } ?: p.value
                }
            }
        }

        /** Converts a MIF or Intel HEX memory image at [path] to `@address word` lines at [out].
         *  @return the highest address plus one, 0 when empty. */
        fun mifToHex(path: Path, out: Path): Int {
            // Words are kept sorted by address, so the output is in address order and a later
            // entry for the same address replaces an earlier one.
            val words = TreeMap<Long, String>()
            val txt = path.readText(Charsets.ISO_8859_1) // reads any byte without decoding errors
            if (path.name.lowercase().endsWith(".hex")) {
                // Intel HEX records: keep the data records (type 0)
                for (line in txt.split(Regex("\\s+"))) {
                    if (!line.startsWith(":")) continue
                    // A record holds the byte count at 1..2, a 16-bit address at 3..6, the type at
                    // 7..8, and then the data. Only type 0 is kept, and its whole data field is
                    // stored as one word at the record's address; for example :0400100001020304..
                    // stores 01020304 at 0x10.
                    val n = line.substring(1, 3).toInt(16)
                    val a = line.substring(3, 7).toLong(16)
                    if (line.substring(7, 9).toInt(16) != 0) continue
                    words[a] = line.substring(9, 9 + 2 * n)
                }
            } else {
                // Comments are -- to the end of a line, and %...% blocks.
                val t = txt.replace(Regex("--.*"), "").replace(Regex("%.*?%", RegexOption.DOT_MATCHES_ALL), "")
                val radix = mapOf("HEX" to 16, "BIN" to 2, "DEC" to 10, "UNS" to 10, "OCT" to 8)
                // DATA_RADIX and ADDRESS_RADIX default to HEX; a radix name outside the table
                // throws at the !!.
                fun radixOf(k: String, d: String) = radix[
                    (Regex("""\b$k\s*=\s*(\w+)\s*;""", RegexOption.IGNORE_CASE).find(t)?.groupValues?.get(1) ?: d).uppercase()
                ]!!
                val dr = radixOf("DATA_RADIX", "HEX"); val ar = radixOf("ADDRESS_RADIX", "HEX")
                // A file without CONTENT BEGIN ... END; throws at the !!.
                val body = Regex("CONTENT\\s+BEGIN(.*?)END\\s*;", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
                    .find(t)!!.groupValues[1]
                for (m in Regex("([\\w\\[\\]\\.]+)\\s*:\\s*([^;]+);").findAll(body)) {
                    val a = m.groupValues[1]
                    val vals = m.groupValues[2].trim().split(Regex("\\s+")).map { BigInteger(it, dr) }
                    // An address written as [lo..hi] fills the range, cycling through the values;
                    // a plain address takes one value per consecutive address. Example with hex
                    // addresses: [0..3] : 5; fills 0 to 3 with 5, and 8 : 1 2 3; stores 1, 2 and 3
                    // at 8, 9 and A.
                    val r = Regex("\\[(\\w+)\\.\\.(\\w+)\\]").find(a)?.takeIf { it.range.first == 0 }
                    val (l, h) = r?.let { it.groupValues[1].toLong(ar) to it.groupValues[2].toLong(ar) }
                        ?: (a.toLong(ar) to a.toLong(ar) + vals.size - 1)
                    // Values are written in lowercase hex whatever the data radix.
                    for ((i, ad) in (l..h).withIndex()) words[ad] = vals[i % vals.size].toString(16)
                }
            }
            Files.createDirectories(out.parent)
            out.writeText(words.entries.joinToString("") { "@${java.lang.Long.toHexString(it.key)} ${it.value}\n" })
            // The result is the highest address plus one, not the word count: addresses 0 and 0x10
            // give 0x11.
            return if (words.isEmpty()) 0 else (words.lastKey() + 1).toInt()
        }
    }
}
