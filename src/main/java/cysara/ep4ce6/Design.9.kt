package cysara.ep4ce6

import java.math.BigInteger
import java.nio.file.Files
import java.nio.file.Path
import kotlin.jvm.internal.Ref

class Design(
    private val data: Ep4ce6Db,
    private val pins: Map<String, Any?>,
    private val device: String,
    private val hops: ArrayList<Pair<Int, Int>>,
    private val deviceWide: List<Triple<String, Int, Int>>,
) {
    companion object {
        fun parseWire(w: String): Triple<Int, Int, String> {
            // Throws on a name not shaped like X<n>Y<n>/<rest>, e.g. "X3Y7/n12" gives (3, 7,
            // "n12").
            val m = Regex("^X(\\d+)Y(\\d+)/(.*)$").find(w)!!
            return Triple(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3])
        }
    }

    // Builds the bitstream from the design's settings and hops, writes work/out.rbf and
    // work/out.sof, and returns the RBF bytes.
    fun bitstream(
        work: Path,
        template: ByteArray = Files.readAllBytes(data.db.resolve("sof_template.sof")),
    ): ByteArray {
        val st = settings()
        // Decode the string-keyed settings into typed keys and values.
        val settings = LinkedHashMap<Asmdb.Key, Asmdb.Setting>()
        for ((k, v) in st) {
            val p = k.split('|')
            // Keys are "a|b|int|int"; fewer parts or non-numeric fields throw.
            val key = Asmdb.Key(p[0], p[1], p[2].toInt(), p[3].toInt())
            val site = valueKind(v, 0)
            // Kinds 0 to 2 are plain values and kind 3 is a list of (long, int) pairs. Other kinds
            // add no setting.
            if (site in listOf(0,1,2)) {
                settings[key] = Asmdb.Setting.Value(Ep4ce6Db.big(v))
            } else if (site == 3) {
                val t = v as List<Any?>
                val list = (t[1] as List<Any?>).map { e ->
                    val two = e as List<Any?>
                    Pair(Ep4ce6Db.big(two[0]).toLong(), Ep4ce6Db.big(two[1]).toInt())
                }
                settings[key] = Asmdb.Setting.Raw(list)
            }
        }
        // The option patches run through this holder, so rbf and sof read img.element afterwards.
        val img = Ref.ObjectRef<Bitgen.Image>()
        img.element = data.bitgen.build(settings, hops)
        // Each enabled option patches the image bytes.
        if (pins["crc_error_checking"] == true) {
            bitstreamOpt(img, { applyCrcErrorChecking(it) })
        }
        if (pins["nceo_regular_io"] == true) {
            bitstreamOpt(img, { applyNceoRegularIo(it) })
        }
        for ((param, _, bit) in deviceWide) {
            if (pins[param] == true) bitstreamOpt(img, { applyDeviceWideBit(bit, it) })
        }
        val rbf = data.bitgen.rbf(img.element, true, pins["crc_error_checking"] == true)
        Files.createDirectories(work)
        Files.write(work.resolve("out.rbf"), rbf)
        val sof = data.bitgen.sof(img.element, template, Bitgen.part(device))
        Files.write(work.resolve("out.sof"), sof)
        return rbf
    }

    private fun loadBit(conn: Map<String, Any?>, p: String): String? =
        conn[p]?.let { l(it) }?.firstOrNull()?.let { s(it) }

    private fun loadPv(v: Any?): Int = if (v is String) v.toInt(2) else i(v)

    /**
     * Only non-empty 0/1 strings are read as binary, so "10" becomes 2.
     */
    private fun loadPvMaybe(v: Any?): Any? =
        if (v is String && v.isNotEmpty() && v.all { it == '0' || it == '1' }) v.toInt(2) else v

    private fun loadConnMap(c: Map<String, Any?>): LinkedHashMap<String, String> {
        val map = LinkedHashMap<String, String>()
        m(c["connections"]).forEach { (k, v) -> l(v).firstOrNull()?.let { map[k] = s(it) } }
        return map
    }

    /**
     * Blank entries are skipped, e.g. "1, 2,,3" gives [1, 2, 3].
     */
    private fun loadIntList(v: Any): List<Int> =
        s(v).split(',').filter { it.trim().isNotEmpty() }.map { it.trim().toInt() }

    private fun loadIv(p: Map<String, Any?>, k: String): Int {
        val v = p[k]
        if (v is String && v.isNotEmpty() && v.all { it == '0' || it == '1' }) return v.toInt(2)
        return s(v).toInt()
    }

    private fun decodePseudoSrcIndex(design: Design, s: String): Int {
        val n = s.substring(1).toInt()
        return design.tIndex(n)
    }

    private fun buildSegsChain(parent: Map<String, String>, root: String, w0: String): List<Int> {
        val out = ArrayList<Int>()
        var w = w0
        // Walks from w0 up the parent links to root and stops early if a wire has no parent. Only
        // wires named n<k> or p<k> add k, and repeats in a row are added once.
        while (w in parent || w == root) {
            val nm = parseWire(w).third
            if (Regex("^[np]\\d+$").matches(nm)) {
                val k = nm.substring(1).toInt()
                if (out.isEmpty() || out.last() != k) out.add(k)
            }
            if (w == root) break
            w = parent[w]!!
        }
        // Reversed so the list runs from the root side to w0.
        return out.reversed()
    }

    /**
     * Reverses the low 16 bits and drops the higher ones, e.g. 1 becomes 0x8000.
     */
    private fun settingsRev(m: Int): Int = Integer.reverse(m) ushr 16

    private fun settingsIoTmpl(
        tm: Map<String, Any?>, design: Design,
        st: LinkedHashMap<String, Any?>, mode: String, blk: String, inst: Int,
    ) {
        val t = m(tm[mode])
        var mine = LinkedHashMap<String, Any?>(t.filterKeys {
            val p = it.split('|'); p[0] == blk && p[3].toInt() == inst
        }.mapValues { design.copyValue(it.value) })
        // With no template keys for this block and instance, the most common values per block are
        // used.
        if (mine.isEmpty()) mine = design.mostCommonPerBlock(t, blk, inst)
        if (mode == "in") {
            // Bars around the name match the whole field only.
            for (k in mine.keys.toList()) if ("|" + "MIO_SET_PAD_TO_CORE_DUAL_FUNC_DELAY" + "|" in k) mine[k] = BigInteger.ZERO
        } else {
            for (k in mine.keys.toList()) if ("|" + "MIO_DATA_INVERT" + "|" in k) mine.remove(k)
        }
        st.putAll(mine)
    }

}
