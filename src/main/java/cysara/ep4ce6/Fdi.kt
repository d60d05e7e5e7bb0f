package cysara.ep4ce6

import java.nio.file.Files

/**
 * Decoder for the fitter delay info chunk (`*_fdi.ddb.raw`), read with the
 * generic [PdbReader] plus per-struct hooks.
 *
 * Lookup tables:
 *  - `el`     : element name -> [Element] (average (rise, fall) delay, wcids).
 *  - `swtype` : (src elt, dst elt) -> switch-computation type (3 = indexed,
 *               resolved through `rcmap` first).
 *  - `swmap`  : (src elt, dst elt) -> delay id pairs (rise, fall, rise, fall) into [lookup].
 *  - `rcmap`  : (wcid_src, wcid_dst) -> delay id pairs (rise, fall, rise, fall) into [lookup].
 *  - `wc`     : wcid -> per-wire (rise, fall) delay curve.
 */
class Fdi(raw: ByteArray, elementNames: Map<Int, String>) {

    class Element(val type: String, val average: DoubleArray, val wcids: IntArray?)

    val lookup = ArrayList<Long>()                                    // delay values (picoseconds)

    val el = HashMap<String, Element>()
    val swtype = HashMap<Pair<String, String>, Long>()
    val swmap = HashMap<Pair<String, String>, IntArray>()    // -> [rise_id, fall_id, ...]
    val rcmap = HashMap<Pair<Int, Int>, IntArray>()           // type-3 -> [rise_id, fall_id, ...]
    /** wcid -> (rise, fall) per-wire delay curve. */
    val wc = HashMap<Int, DoubleArray>()

    companion object {
        /** Trailer size handed to [PdbReader.schema]. */
        const val TRAILER = 844
        const val ILLEGAL = 1e29       // the `d[0] > 1e29` null sentinel

        /** Decode the fdi chunk of a die-1 dump. */
        fun load(data: Ep4ce6Db, temp: Int = 85): Fdi {
            val path = data.root.resolve("raw/die1/ddb_cycloneive1-8_1200mv_${temp}c_fdi.ddb.raw")
            return Fdi(Files.readAllBytes(path), data.elementNames)
        }
    }

    init {
        // Unknown element indices fall back to the number itself.
        fun name(e: Long) = elementNames[e.toInt()] ?: e.toString()

        // Per-role delta chains: role -> field -> last decoded value.
        val chain = HashMap<String, HashMap<String, Long>>()
        // First wcid of the previous element; seeds the next element's wcids chain.
        var wcids0 = 0

        // Reads a u32 count and that many items; each container restarts its role's chain.
        fun <T> PdbReader.cont(role: String, f: () -> T): List<T> {
            val n = u32()
            // The chain is reset at every container read, so the nested containers of an entry
            // clear their own role's last values each time.
            chain[role] = HashMap()
            return List(n.toInt()) { f() }
        }

        // Delta-decoded value, wrapped to signed 16 ('h') or 32 ('i') bits.
        fun PdbReader.cd(role: String, f: String, kind: Char = 'i'): Long {
            val v = if (kind == 'i') i32().toLong() else i16().toLong()
            val ch = chain.getOrPut(role) { HashMap() }
            var x = (ch[f] ?: 0L) + v
            // The running sum wraps into the signed range of the field width. Example for 'h':
            // 32767 + 1 gives (32768 + 32768) mod 65536 - 32768 = -32768.
            x = if (kind == 'h') (x + 32768).mod(65536L) - 32768
                else (x + 2147483648L).mod(4294967296L) - 2147483648L
            ch[f] = x
            return x
        }

        fun PdbReader.delay(): DoubleArray = doubleArrayOf(f32().toDouble(), f32().toDouble())

        fun PdbReader.mdelay(): List<DoubleArray> = listOf(delay(), delay())

        fun PdbReader.midPair(): IntArray =
            IntArray(4) { d("DYGR_DELAY_ID_PAIR", if (it % 2 == 0) "rise" else "fall", 'h').toInt() }

        fun element(r: PdbReader, o: PdbObj) {
            val c = "DYGR_FITTER_DELAY_ELEMENT"
            o["element_type"] = r.u32()
            // Only the first of the two delay pairs is kept as the average.
            o["average"] = r.mdelay()[0]
            for (f in listOf("minimum_length", "maximum_length", "representative_full_length"))
                r.d(c, f)
            r.ptr("DYGR_FITTER_DELAY_INFO_BODY")
            // The fanout and wirepos containers are read only to advance past them.
            r.cont("fanout") { r.u32(); r.delay() }
            r.cont("wirepos") { r.delay() }
        }

        val bodies = HashMap<String, (PdbReader, PdbObj) -> Unit>()
        bodies["DYGR_FITTER_DELAY_ELEMENT_RC"] = { r, o ->
            element(r, o)
            o["rc"] = r.cont("rc_hash") {
                r.i32()
                r.u32()
                r.cont("rc_vec") {
                    r.f32()
                    val wcid = r.i16()
                    wcid to r.mdelay()[0]
                }
            }
            r.cont("lens") { r.cd("lens", "v") }
            r.cont("drivers") { r.u32() }
            // wcids: 16-bit delta chain continuing from the previous element's first wcid.
            val n = r.u32().toInt()
            val ids = IntArray(n) { r.i16() }
            val decoded = IntArray(n)
            for (i in 0 until n) {
                // Each wcid is a signed 16-bit delta on the one before; the first uses the
                // previous element's first wcid. Example: wcids0 = 10 and ids = [5, -2] decode to
                // [15, 13], and 15 then seeds the next element.
                decoded[i] = ((if (i == 0) wcids0 else decoded[i - 1]) + ids[i] + 0x8000).mod(0x10000) - 0x8000
            }
            if (n > 0) wcids0 = decoded[0]
            o["wcids"] = decoded
        }
        bodies["DYGR_FITTER_DELAY_ELEMENT_ID"] = { r, o ->
            element(r, o)
            r.cont("simple") { r.mdelay() }
            r.cont("gid2grp") { r.cd("gid2grp", "k"); r.cd("gid2grp", "v") }
            r.cont("grp2gid") { r.cd("grp2gid", "k"); r.cd("grp2gid", "v") }
        }
        bodies["DYGR_FITTER_DELAY_INFO_BODY"] = { r, o ->
            // Containers are read in file order so the delta chains stay continuous;
            // only the tables used below are stored in o.
            o["elhash"] = r.cont("elhash") { r.cd("elhash", "k"); r.ptr("DYGR_FITTER_DELAY_ELEMENT") }
            r.cont("contained") { r.u32() }
            o["swmap"] = r.cont("swmap") {
                // The switch map keys are raw element indices; they are mapped to names only after
                // decoding finishes.
                val key = r.u32() to r.u32()
                val val_ = r.midPair()
                // A trailing byte ends each swmap entry and is read and dropped.
                r.u8()
                key to val_
            }
            r.cont("gidmap") {
                r.i32(); r.i32()
                r.midPair()
            }
            o["rcmap"] = r.cont("rcmap") {
                val key = r.i16().toInt() to r.i16().toInt()
                key to r.midPair()
            }
            r.cont("swlist") { r.u32(); r.u32() }
            r.cont("gidlist") { r.i32(); r.i32() }
            r.cont("rclist") { r.i16(); r.i16() }
            o["lookup"] = r.cont("lookup") { r.cd("lookup", "v") }
            r.cont("rsrc") { r.i16(); r.i16(); r.cd("rsrc", "v", 'h') }
            r.cont("rsrcp") { r.i16(); r.i16() }
            r.cont("rdst") { r.i16(); r.u32(); r.cd("rdst", "v", 'h') }
            r.cont("rdstp") { r.i16(); r.u32() }
            r.cont("wcid2rc") { r.cd("wcid2rc", "k", 'h'); r.f32() }
            r.cont("wpd") { r.i16(); r.i16()
                r.delay() }
            o["swtype"] = r.cont("swtype") { Triple(r.u32(), r.u32(), r.u32()) }
            r.cont("swtypel") { r.u32(); r.u32() }
            repeat(8) { repeat(2) { r.cont("sf") { r.cont("sf2") { r.f32(); r.f32() } } } }
            for (f in listOf("leim_switch_adjustment_delays_port_to_delay_map",
                             "lab_output_mode_delta_delays_port_to_delay_map"))
                r.cont(f) { r.cd(f, "k"); r.mdelay() }
            r.cont("sfc") { r.cont("sfc2") { r.cont("sfc3") { r.delay() } } }
            r.u8()
        }

        // The schema parse returns the body length, and the reader sees only that many bytes. The
        // trailer of TRAILER bytes is therefore never decoded as body.
        val (types, bodyLen) = PdbReader.schema(raw, TRAILER)
        val r = PdbReader(raw.copyOf(bodyLen), types, bodies)

        val root = r.ptr("DYGR_FITTER_DELAY_INFO_BODY")!!
        r.finish()
        // Every field must be consumed exactly. A read that ends anywhere else means the layout
        // went out of step with the file, and the whole decode is rejected.
        require(r.o == bodyLen) { "FDI: body ends at ${r.o}, expected $bodyLen" }

        lookup += root["lookup"] as List<Long>
        for (o in root["elhash"] as List<PdbObj>) {
            val t = name(o["element_type"] as Long)
            el[t] = Element(t, o["average"] as DoubleArray, o["wcids"] as IntArray?)
            // link each decoded element's wire curves into the global map
            for (rc in (o["rc"] ?: emptyList<Any>()) as List<List<Pair<Int, DoubleArray>>>)
                // A wcid that appears under several elements keeps the curve of the first element
                // met in elhash order.
                for ((wcid, delay) in rc) wc.putIfAbsent(wcid, delay)
        }
        for ((a, b, t) in root["swtype"] as List<Triple<Long, Long, Long>>)
            swtype[name(a) to name(b)] = t
        for ((k, v) in root["swmap"] as List<Pair<Pair<Long, Long>, IntArray>>)
            swmap[name(k.first) to name(k.second)] = v
        for ((k, v) in root["rcmap"] as List<Pair<Pair<Int, Int>, IntArray>>)
            rcmap[k] = v
    }

    /** Delay curve for a wire driven by element `typ` at wire index `k`: the
     *  per-wire curve when one is known and legal, else the element's
     *  `average` curve; (0, 0) for an unknown element. */
    fun wireDelay(typ: String, k: Int?): DoubleArray {
        val elt = el[typ] ?: return doubleArrayOf(0.0, 0.0)
        var curve: DoubleArray? = null
        // k is used without a bounds check, so an index past the end of wcids throws.
        if (elt.wcids != null && k != null) curve = wc[elt.wcids[k]]
        // A first value above ILLEGAL marks the curve as null. A missing curve also falls back to
        // the element average.
        if (curve == null || curve[0] > ILLEGAL) curve = elt.average
        return curve
    }

    /** Switch delay in seconds from element `src` (index `ks`) to element `dst`
     *  (index `kd`): the type-3 `rcmap` entry via both endpoints' wcids when
     *  indexed and present, else the `swmap` entry, else (0, 0). */
    fun switchDelay(src: String, dst: String, ks: Int?, kd: Int?): DoubleArray {
        val t = swtype[src to dst] ?: return doubleArrayOf(0.0, 0.0)
        var riseId = -1
        var fallId = -1
        // The indexed path needs both indices. With either one null, the swmap entry is used even
        // when the type is 3.
        if (t == 3L && ks != null && kd != null) {
            // indexed bus: index each endpoint's wcids for the rcmap [src][dst] lookup
            val wcs = el[src]!!.wcids!![ks]
            val wcd = el[dst]!!.wcids!![kd]
            // A wcid of -1 on either side skips the rcmap and falls through to swmap.
            if (wcs != -1 && wcd != -1) rcmap[wcs to wcd]?.let { riseId = it[0]; fallId = it[1] }
        }
        // non-indexed (or rcmap miss)
        if (riseId == -1 || fallId == -1)
            // If both the rcmap and the swmap miss, the result is a zero delay.
            swmap[src to dst]?.let { riseId = it[0]; fallId = it[1] } ?: return doubleArrayOf(0.0, 0.0)
        if (riseId != -1 && fallId != -1)
            // Lookup values are in picoseconds, and scaling by 1e-12 gives seconds. Example: 150
            // becomes 1.5e-10.
            return doubleArrayOf(lookup[riseId].toDouble() * 1e-12, lookup[fallId].toDouble() * 1e-12)
        return doubleArrayOf(0.0, 0.0)
    }
}
