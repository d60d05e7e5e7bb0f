package cysara.ep4ce6

/** Decoded design representation: what each LE/LAB/M9K is configured to do. */
class Design(private val data: Ep4ce6Db, private val pins: Map<String, Any>, private val G: RoutingGraph) {

    // ── pin bindings ──────────────────────────────────────────────────────────
    private val ports = LinkedHashMap<String, Pair<String, String>>() // port -> (kind, wire)
    private var inReg: LinkedHashMap<String, Int>? = null     // port -> driving reg-class node idx
    private var outReg: LinkedHashMap<String, Int>? = null    // port -> feeding reg-class node idx
    private var oeLine: LinkedHashMap<String, Int>? = null    // pin -> OE line source index

    // ── memory / macro blocks ────────────────────────────────────────────────
    private val macs = LinkedHashMap<Pair<Int, Int>, MutableMap<String, Any>>()   // (x,y) -> config
    private val m9ks = LinkedHashMap<Pair<Int, Int>, MutableMap<String, Any>>()

    // ── LAB-level clock/enable settings during decode ────────────────────────
    private val labClk = LinkedHashMap<Triple<Int, Int, Int>, Int>() // (x,y,k) -> global idx
    private var labClkNet: LinkedHashMap<Triple<Int, Int, String>, Int>? = null
    private val ctrl = LinkedHashMap<Triple<Int, Int, Int>, Triple<String, Int, Int>>()
    private val labfn = LinkedHashMap<Triple<Int, Int, String>, Int>()

    private val localKind = LinkedHashMap<Triple<Int, Int, Int>, String>() // (x,y,le) -> reg/comb

    companion object {
        fun parseWire(w: String): Triple<Int, Int, String> {
            // The pattern must match or this throws; for example "X12Y3/LE4_M2" gives (12, 3,
            // "LE4_M2").
            val m = Regex("^X(\\d+)Y(\\d+)/(.*)$").find(w)!!
            return Triple(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3])
        }
    }

    /** For every pseudonet, take the driver subnode: template + context. */
    private fun decodePseudo(
        net: String, parent: Map<String, String>,
        byLoc: Map<Triple<Int, Int, Int>, MutableMap<String, Any?>>
    ) {
        // Each entry maps a destination wire to the wire driving it. Destinations that match no
        // pattern below are dropped.
        for ((dst, src) in parent) {
            val (x, y, d) = parseWire(dst)
            val s = parseWire(src).third

            Regex("^LE(\\d+)_M(\\d+)$").find(d)?.let { m ->
                byLoc[Triple(x, y, m.groupValues[1].toInt())]?.let { le ->
                    val pin = m.groupValues[2].toInt()
                    @Suppress("UNCHECKED_CAST")
                    val physSrc = le["phys_src"] as MutableMap<Int, List<Any>>
                    // A register-output source is recorded as feedback from this LE's own index.
                    if (Regex("^LE\\d+_Q$").matches(s)) physSrc[pin] = listOf("regfb", i(le["n"]), "reg")
                    else {
                        // Source names are one prefix character followed by the node index, so
                        // "N123" gives 123. The same holds at 67 and 124.
                        val n = s.substring(1).toInt()
                        val t = G.tmpl(n)
                        // Anything that is not a LAB line is a local source. It is tagged "reg"
                        // when that source's own driver is a Q output.
                        if (data.typeOf(n) == "LAB_LINE") physSrc[pin] = listOf("labline", t.index)
                        else physSrc[pin] = listOf("local", t.index,
                            if (parent["X$x" + "Y$y/" + s]?.endsWith("_Q") == true) "reg" else "comb")
                    }
                }
                return@let
            }
            // return@let only leaves the lambda, so this skip stops an LE mux destination from
            // reaching the later checks, even when no LE sits at that location.
            if (Regex("^LE(\\d+)_M(\\d+)$").matches(d)) continue
            Regex("^LE(\\d+)_I(\\d+)$").find(d)?.let { m ->
                @Suppress("UNCHECKED_CAST")
                val perm = byLoc[Triple(x, y, m.groupValues[1].toInt())]!!["perm"] as MutableMap<Int, Int>
                perm[m.groupValues[2].toInt()] = Regex("^LE\\d+_M(\\d+)$").find(s)!!.groupValues[1].toInt()
                continue
            }
            Regex("^LE(\\d+)_(F|Q)$").find(s)?.let { m ->
                val le = byLoc[Triple(x, y, m.groupValues[1].toInt())]!!
                val kind = if (m.groupValues[2] == "Q") "reg" else "comb"
                val n = d.substring(1).toInt()
                if (data.typeOf(n) == "LE_BUFFER") {
                    @Suppress("UNCHECKED_CAST")
                    val bufs = le["bufs"] as MutableMap<Int, String>
                    // Buffer slots are counted per LE as the template index minus twice the LE
                    // index, so for LE 3 template index 7 is slot 1.
                    bufs[tIndex(n) - 2 * i(le["n"])] = kind
                } else localKind[Triple(x, y, i(le["n"]))] = kind
                continue
            }
            Regex("^LABCLK(\\d)$").find(d)?.let {
                labClk[Triple(x, y, it.groupValues[1].toInt())] = srcIndex(s)
                (labClkNet ?: LinkedHashMap<Triple<Int, Int, String>, Int>().also { map -> labClkNet = map })[
                    Triple(x, y, net)] = srcIndex(s)
                continue
            }
            Regex("^LE(\\d+)_CLK$").find(d)?.let {
                byLoc[Triple(x, y, it.groupValues[1].toInt())]!!["clk_k"] = s.last().digitToInt()
                continue
            }
            Regex("^M9K_(D|WA|RA|BE)(\\d+)$").find(d)?.let {
                @Suppress("UNCHECKED_CAST")
                m9ks[Pair(x, y)]!!["pins"].let { p -> p as MutableMap<String, Int> }
                    .put("${it.groupValues[1]}${it.groupValues[2]}", srcIndex(s))
                continue
            }
            Regex("^OE_(\\w+)$").find(d)?.let {
                (oeLine ?: LinkedHashMap<String, Int>().also { map -> oeLine = map })[it.groupValues[1]] = srcIndex(s)
                continue
            }
            Regex("^MAC_R(\\d+)$").find(d)?.let {
                @Suppress("UNCHECKED_CAST")
                macs[Pair(x, y)]!!["rows"].let { r -> r as MutableMap<Int, Int> }
                    .put(it.groupValues[1].toInt(), srcIndex(s)); continue
            }
            Regex("^M9K_CTRL(\\d+)$").find(d)?.let {
                @Suppress("UNCHECKED_CAST")
                m9ks[Pair(x, y)]!!["ctrl"].let { c -> c as MutableMap<Int, Int> }
                    .put(it.groupValues[1].toInt(), srcIndex(s)); continue
            }
            when (d) {
                "M9K_RE" -> { m9ks[Pair(x, y)]!!["re"] = s.removePrefix("M9K_CTRL").toInt(); continue }
                "M9K_WE" -> { m9ks[Pair(x, y)]!!["we"] = s.removePrefix("M9K_CTRL").toInt(); continue }
                "M9K_ENA0" -> { m9ks[Pair(x, y)]!!["ena0"] = s.removePrefix("M9K_CTRL").toInt(); continue }
                "M9K_WEB" -> { m9ks[Pair(x, y)]!!["web"] = s.removePrefix("M9K_CTRL").toInt(); continue }
                "MAC_CLK" -> { macs[Pair(x, y)]!!["clk"] = srcIndex(s); continue }
            }
            Regex("^ICLK_(\\w+)$").find(d)?.let {
                // This requires inReg to be initialised and a port bound to this pin suffix;
                // otherwise it throws.
                inReg!!.keys.first { p -> pins[p] == it.groupValues[1] }.let { p -> inReg!![p] = srcIndex(s) }
                continue
            }
            Regex("^OCLKS?_(\\w+)$").find(d)?.let {
                // outReg must already exist, and an output port must be bound to the suffix.
                ports.entries.first { (p, v) -> v.first == "output" && pins[p] == it.groupValues[1] }
                    .let { (p, _) -> outReg!![p] = srcIndex(s) }
                continue
            }
            if (d == "M9K_CLK") { m9ks[Pair(x, y)]!!["clk"] = srcIndex(s); continue }
            if (d == "M9K_CLKR") { m9ks[Pair(x, y)]!!["clkr"] = srcIndex(s); continue }
            Regex("^CTRL(\\d)$").find(d)?.let { m ->
                val n = s.substring(1).toInt()
                // Non-LAB-line sources are offset by 38, so template index 2 becomes code 40,
                // while a LAB line keeps code 2.
                val code = if (data.typeOf(n) == "LAB_LINE") tIndex(n) else 38 + tIndex(n)
                ctrl[Triple(x, y, m.groupValues[1].toInt())] = Triple(net, code, n)
                continue
            }
            if (d in setOf("CE0", "CE1", "CLR0", "CLR1", "SCLR")) {
                labfn[Triple(x, y, d)] = s.last().digitToInt(); continue
            }
            // SCLR is always stored as 1, while EN and CLR take the last digit of the source name.
            Regex("^LE(\\d+)_(EN|CLR|SCLR)$").find(d)?.let { m ->
                byLoc[Triple(x, y, m.groupValues[1].toInt())]!!.let {
                    it[m.groupValues[2].lowercase()] =
                        if (m.groupValues[2] == "SCLR") 1 else s.last().digitToInt()
                }
                return@let
            }
            // unknown pseudo destinations are dropped
        }
    }
}
