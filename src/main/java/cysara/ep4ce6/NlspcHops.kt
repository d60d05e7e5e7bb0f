package cysara.ep4ce6

import java.nio.file.Files
import kotlin.math.min
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Per-pair hop and line delays from the NL-SPC model, evaluated on
 * representative circuits built from the routing graph and the re-timing
 * data: circuit = enum(driver) + driver position + wire length/R/C + the
 * resolved fanout loads. Value = mean over the measured loads, per wave edge.
 */
class NlspcHops(
    val graph: RoutingGraph,
    val typeOf: (Int) -> String,
    val timing: ReTiming,
    val model: NlspcModel,
    private val enumNames: Map<Int, String>,
    private val lineTemplates: Map<String, LineTemplate>,
) : NlspcHopSource {

    // input waves per (wave class, rise edge), built from TYPICAL_RW with 1e-9 appended
    private val waves: Map<Pair<String, Boolean>, Wave> = TYPICAL_RW.mapValues { (k, rw) ->
        NlspcModel.rwToWave(rw + 1e-9, k.second)
    }
    private val memo = HashMap<Any, DoubleArray?>()
    private val nodeMemo = HashMap<Triple<Int, Int, String>, DoubleArray?>()
    private val lineMemo = HashMap<Any, Map<Char, DoubleArray>?>()

    private data class Key(
        val drv: String, val dpos: Double, val len: Double,
        val r: Double, val c: Double,
        val loads: List<Pair<String, Double>>,
    )

    /** Resolved sw-enum name for a raw switch id; id 295 as a driver resolves
     *  to sw_rowclk_driver_2sp. */
    fun enumName(e: Int?, asDriver: Boolean = false): String? =
        if (asDriver && e == 295) "sw_rowclk_driver_2sp" else e?.let(enumNames::get)

    // representative circuit of node b driven by driver index di; null when the driver has no model
    private fun circuit(b: Int, di: Int): Key? {
        val fo = graph.fanout(b)
        if (fo.isEmpty()) return null
        val s = timing.node(b, fo.size)
        // di is clamped, so an index past the end uses the last driver; an empty driver list would
        // throw here.
        val d = s.s.drivers[min(di, s.s.drivers.size - 1)]
        val drv = enumName(d.second, true)?.takeIf { model.M.containsKey(it) } ?: return null
        val loads = fo.indices.map { i ->
            val l = s.loads[i]
            val dr = timing.node(fo[i]).s.drivers
            // The load's own driver index l[3] is clamped to the last driver, as for the driving
            // node.
            val nm = (if (dr.isNotEmpty()) enumName(dr[min(l[3], dr.size - 1)].second) else null)
                ?.takeIf { model.M.containsKey(it) } ?: LOAD_FALLBACK[typeOf(fo[i])] ?: "sw_2lim12"
            Pair(nm, l[2].toDouble())
        }.sortedBy { it.second }
        return Key(drv, d.first.toDouble(), s.s.length.toDouble(), s.s.r,
            s.s.c, loads)
    }

    private fun driverIndex(a: Int, b: Int): Int {
        val pf = graph.fanout(a)
        // indexOf returns -1 when b is not a fanout of a, and the list access then throws; callers
        // must pass a real edge.
        return timing.node(a, pf.size).loads[pf.indexOf(b)][3]
    }

    fun stage(a: Int, b: Int): Double? = stageRf(a, b)?.let { maxOf(it[0], it[1]) }

    override fun stageRf(a: Int, b: Int): DoubleArray? {
        // Only the routing types in NLSPC_TYPES are modelled as hop targets; the rest return null
        // before any driver lookup.
        if (typeOf(b) !in NLSPC_TYPES) return null
        // Unlisted driver types fall back to the V4 wave class.
        val wc = WAVE_CLASS[typeOf(a)] ?: "V4"
        val di = driverIndex(a, b)
        val nk = Triple(b, di, wc)
        // containsKey is checked rather than a null lookup so that cached null results are not
        // recomputed.
        if (nodeMemo.containsKey(nk)) return nodeMemo[nk]
        val key = circuit(b, di)
        if (key == null) { nodeMemo[nk] = null; return null }
        val mk = Pair(key, wc)
        // Different (b, di) pairs that resolve to the same circuit and wave class share one
        // evaluation; the node key is filled in so the next lookup skips circuit building.
        if (memo.containsKey(mk)) { nodeMemo[nk] = memo[mk]; return memo[mk] }
        val n = key.loads.size
        // With n loads the measured indices are first, middle and last, deduplicated by the set: n
        // = 1 gives {0}, n = 2 gives {0, 1}, n = 5 gives {0, 2, 4}.
        val meas = sortedSetOf(0, n / 2, n - 1)   // representative spread
        val acc = mapOf(true to mutableListOf<Double>(), false to mutableListOf<Double>())
        for (m in meas) for (rise in listOf(true, false)) {
            val drv = key.drv
            // The stored capacitance is scaled by 1e-15, i.e. femtofarads to farads.
            val d = key.c * 1e-15
            val loads = key.loads.mapIndexed { i, (nm, p) ->
                NlspcLoad(nm, i == m, p, 1.0) }
            val wave = waves[Pair(wc, rise)]!!
            val c = NlspcCircuit(drv, key.dpos, key.len, key.r, d, loads, m, wave)
            val eval = model.evaluate(c) ?: continue
            // Samples are grouped by the edge the model reports on the wire, not by the input
            // edge, so one input edge can feed either list. Seconds are scaled to picoseconds.
            acc[eval.wireRise]!!.add(model.delay(eval, c, SLV_L_NS) * 1e12)
        }
        // Both edges must have at least one successful evaluation; a one-sided result is cached as
        // null rather than as a partial pair.
        val ds = if (acc[true]!!.isEmpty() || acc[false]!!.isEmpty()) null
            else doubleArrayOf(acc[true]!!.mean(), acc[false]!!.mean())
        memo[mk] = ds
        nodeMemo[nk] = ds
        return ds
    }

    /** Line template of node [n], looked up by type, template index and LAB. */
    fun lineTemplate(n: Int): LineTemplate? =
        lineTemplates["${typeOf(n)}:${graph.tmpl(n).index}:LAB"]

    /** port → [rise, fall] ps for one feeding node a; null unless the line's
     *  template resolves and its driver is a modelled sw_2lim/sw_3lim switch. */
    override fun lineRf(a: Int, b: Int): Map<Char, DoubleArray>? {
        val tpl = lineTemplate(b) ?: return null
        val wc = WAVE_CLASS[typeOf(a)] ?: "V4"
        val di = driverIndex(a, b)
        val ds = timing.node(b).s.drivers
        val (dpos, de) = ds[min(di, ds.size - 1)]
        val drv = enumName(de, true)
        if (drv == null || !model.M.containsKey(drv)) return null
        if (!(drv.startsWith("sw_2lim") || drv.startsWith("sw_3lim"))) return null
        // The key holds the template, driver, driver position and wave class, so a different
        // feeding node with the same values reuses the result.
        val key = listOf<Any>("line", tpl.key, drv, dpos.toDouble(), wc)
        if (lineMemo.containsKey(key)) return lineMemo[key]
        // Each port is the last character of a non-"sec" load name, so names ending in "leima"
        // give port 'a'.
        val ports = tpl.loads.filter { "sec" !in it.first }.map { it.first.last() }.toSortedSet()
        val res = LinkedHashMap<Char, DoubleArray>()
        for (port in ports) {
            val acc = mapOf(true to mutableListOf<Double>(), false to mutableListOf<Double>())
            for (le in LINE_LES) {
                // LINE_LES picks the 0th, 5th, 10th and 15th distinct load positions;
                // leimLoadIndex indexes pos directly, so a template with 15 or fewer distinct
                // positions throws rather than skipping.
                val mi = leimLoadIndex(tpl.loads, le, port) ?: continue
                for (rise in listOf(true, false)) {
                    val len = tpl.len; val r = tpl.r; val c = tpl.c
                    val loads = tpl.loads.mapIndexed { i, (name, p, cap) ->
                        NlspcLoad(name, i == mi, p, cap) }
                    val wave = waves[Pair(wc, rise)]!!
                    val c1 = NlspcCircuit(drv, dpos.toDouble(), len, r, c, loads, mi, wave)
                    val e1 = model.evaluate(c1) ?: continue
                    val d1 = model.delay(e1, c1, SLV_L_NS)
                    val lname = tpl.loads[mi].first
                    if (!model.M.containsKey(lname)) continue
                    // the measured load is evaluated on its own, driven by the line's output wave
                    val k = NlspcCircuit(lname, 0.0, 0.0, 0.0, 0.0, emptyList(), -1,
                        NlspcModel.rwToWave(e1.out, e1.wireRise))
                    val e2 = model.evaluate(k) ?: continue
                    // The reported sample is line delay plus the load's own delay, in picoseconds,
                    // grouped by the load stage's output edge.
                    acc[e2.wireRise]!!.add((d1 + model.delay(e2, k, SLV_L_NS)) * 1e12)
                }
            }
            if (acc[true]!!.isNotEmpty() && acc[false]!!.isNotEmpty())
                res[port] = doubleArrayOf(acc[true]!!.mean(), acc[false]!!.mean())
        }
        // An empty map is stored and returned as null, so callers never see an empty result.
        val out = res.ifEmpty { null }
        lineMemo[key] = out
        return out
    }

    /** Per-port ('a'..'d') mean deviation of the picked line delay from its
     *  line's port mean, over distinct LAB_LINE templates; 0.0 for ports never seen. */
    override fun lineOffsets(pick: (DoubleArray) -> Double): DoubleArray {
        val dev = "abcd".associateWith { ArrayList<Double>() }
        val seen = HashSet<String>()
        for (b in 0 until graph.size) {
            if (typeOf(b) != "LAB_LINE") continue
            val tpl = lineTemplate(b)
            if (tpl == null || tpl.key in seen) continue
            // the first V4 fanin with a resolvable line stands for the template
            val r = graph.fanin(b).asSequence()
                .filter { typeOf(it) == "V4" }
                .map { lineRf(it, b) }
                .firstOrNull { !it.isNullOrEmpty() } ?: continue
            // The template is marked seen only after a usable result, so a later node with the
            // same template can still supply it when earlier fanins gave nothing.
            seen.add(tpl.key)
            val v = r.mapValues { pick(it.value) }
            // m is the mean over the ports this line resolved; each port's offset is measured
            // against its own line, e.g. a=10, b=14 gives m=12 and deviations -2 and +2.
            val m = NlspcModel.pySum(v.values.toList()) / v.size
            for ((p, x) in v) dev[p]!!.add(x - m)
        }
        return DoubleArray(4) { i ->
            val d = dev["abcd"[i]]!!
            // Ports never seen get 0.0, which avoids dividing by zero.
            if (d.isEmpty()) 0.0 else NlspcModel.pySum(d) / d.size
        }
    }

    companion object {
        /** Typical input-wave rw values, keyed by input wave class and edge direction. */
        val TYPICAL_RW = mapOf(
            Pair("LE_BUFFER", true) to doubleArrayOf(4.02e-11, 7.18e-11, 9.26e-11, 1.281e-10),
            Pair("LE_BUFFER", false) to doubleArrayOf(4.78e-11, 9.03e-11, 1.144e-10, 1.431e-10),
            Pair("H4", true) to doubleArrayOf(6.86e-11, 1.373e-10, 1.969e-10, 2.955e-10),
            Pair("H4", false) to doubleArrayOf(4.51e-11, 8.95e-11, 1.291e-10, 1.937e-10),
            Pair("V4", true) to doubleArrayOf(1.012e-10, 2.096e-10, 3.113e-10, 4.931e-10),
            Pair("V4", false) to doubleArrayOf(6.85e-11, 1.437e-10, 2.205e-10, 3.613e-10),
        )
        /** Wave class used for a hop driven from a node of the given type. */
        val WAVE_CLASS = mapOf("LE_BUFFER" to "LE_BUFFER", "H4" to "H4", "H24" to "H4", "V4" to "V4", "V16" to "V4")
        val NLSPC_TYPES = setOf("V4", "H4", "H24", "V16")
        const val SLV_L_NS = 5.0
        val LOAD_FALLBACK = mapOf("LAB_LINE" to "sw_2lim12", "V4" to "sw_2seg4v",
            "V16" to "sw_seg16v", "H4" to "sw_2seg4h", "H24" to "sw_seg24h")
        val LINE_LES = intArrayOf(0,5,10,15)
        private fun List<Double>.mean() = NlspcModel.pySum(this) / size
        /** Index of the load at the le-th distinct position of the non-"sec"
         *  loads whose name ends in "leim<port>", or null if there is none. */
        fun leimLoadIndex(loads: List<Triple<String, Double, Double>>, le: Int, port: Char): Int? {
            val pos = loads.filter { !it.first.contains("sec") }.map { it.second }.toSortedSet().toList()
            // Positions are compared with exact equality, so the match holds only because pos is
            // built from the same values.
            return loads.indices.firstOrNull { loads[it].second == pos[le] && loads[it].first.endsWith("leim$port") }
        }

        fun load(db: Ep4ce6Db, cacheRaw: ByteArray, dataRaw: ByteArray): NlspcHops {
            val enums = db.json("timing/nlspc_switch_enum.json")
                .jsonObject.mapKeys { it.key.toInt() }
                .mapValues { it.value.jsonPrimitive.content }
            val tpls = db.json("timing/nlspc_line_templates.json").jsonObject.mapValues {
                val o = it.value.jsonObject
                LineTemplate(it.key, o["len"]!!.jsonPrimitive.double, o["R"]!!.jsonPrimitive.double,
                    o["C"]!!.jsonPrimitive.double,
                    o["loads"]!!.jsonArray.map { l -> val a = l.jsonArray
                        Triple(a[0].jsonPrimitive.content, a[1].jsonPrimitive.double, a[2].jsonPrimitive.double) })
            }
            return NlspcHops(db.graph, db::typeOf,
                ReTiming(Files.readAllBytes(db.root.resolve("raw/die1/ddb_cycloneive1_timing.ddb.raw"))),
                NlspcModel(NlspcCacheDdb.parse(cacheRaw), NlspcData.load(dataRaw)),
                enums, tpls)
        }
        fun load(db: Ep4ce6Db, qdz: Qdz): NlspcHops {
            val f = qdz.dieFiles()
            return load(db, Ddb.unpack(f["ddb_cycloneive-8_1200mv_85c_nlspccache.ddb"]!!),
                Ddb.unpack(f["ddb_cycloneive-8_1200mv_85c_nlspcdata.ddb"]!!))
        }
    }
}
