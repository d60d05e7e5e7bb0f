/*
 * Decodes a fixed-layout little-endian blob into per-element routing arrays and a shared template
 * list, then answers fanout and fanin queries. The constructor reads three regions in order: the
 * element table at byte 16, the templates from TMPL_START, and the fanin map from FANIN_START,
 * checking the element counts against N_ELEM. Each element points to a template whose offsets,
 * added to the element's fanout base, give its destinations. Fanin uses its own per-element base,
 * count and start into a shared offset array.
 */
package cysara.ep4ce6

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Routing graph read from a prep blob: a delta-coded element table (x, y,
 * fanout base, template id), delta-coded templates holding prefix-summed
 * fanout offsets, and a delta-coded fanin map.
 */
class RoutingGraph(b: ByteArray) {
    class Template(
        val enum: Int,
        val numEdges: Int,
        val z: Int,
        val index: Int,
        val length: Int,
        val direction: Int,
        val metal: Int,
        val fanoutOffsets: IntArray, // absolute = base + fanoutOffsets[i]
    )

    val x: IntArray
    val y: IntArray
    val fanoutBase: IntArray
    val template: IntArray
    val templates: List<Template>
    private val fiBase: IntArray
    private val fiNum: IntArray
    private val fiStart: IntArray
    private val fiOff: IntArray

    init {
        val le = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
        val n = le.getInt(12)
        require(n == N_ELEM) { "routing table: $n elements" }
        x = IntArray(n); y = IntArray(n); fanoutBase = IntArray(n); template = IntArray(n)
        var cx = 0; var cy = 0; var fb = 0; var last = 0; var nid = 0
        for (i in 0 until n) {
            val o = 16 + i * 12
            cx += le.getShort(o).toInt(); cy += le.getShort(o + 2).toInt()
            fb += le.getInt(o + 4)
            val r = le.getInt(o + 8)
            // Bit 1 set: the id is a running sum of r shr 2 deltas; bit 1 clear: the next fresh id
            // from a separate counter. Ids are 1-based, hence t - 1 below.
            val t = if (r and 2 != 0) { last += r shr 2; last } else { ++nid }
            x[i] = cx; y[i] = cy; fanoutBase[i] = fb; template[i] = t - 1
        }
        var o = TMPL_START
        val out = ArrayList<Template>(N_TMPL)
        var prev = IntArray(8)
        var prevFirst: Int? = null
        repeat(N_TMPL) {
            val v = IntArray(8)
            // Each field is a delta on the previous template's value, truncated to 16 bits, so
            // 32767 + 1 gives -32768; the three byte fields below wrap at 8 bits instead.
            for (i in 0 until 5) v[i] = (prev[i] + le.getShort(o + 2 * i)).toShort().toInt()
            for (i in 5 until 8) v[i] = (prev[i] + b[o + 10 + (i - 5)]).toByte().toInt()
            prev = v; o += 13
            val cnt = le.getShort(o).toInt(); o += 2
            val raw = IntArray(cnt) { le.getInt(o + 4 * it) }; o += 4 * cnt
            // Skips a u16 count and that many u16 values, which are not kept.
            o += 2 + 2 * le.getShort(o).toInt()
            val fo = IntArray(cnt)
            // The first offset chains from the previous non-empty template's first offset; e.g.
            // prevFirst 10 and raw [3, 2] give [13, 15].
            for (i in 0 until cnt) fo[i] = (if (i == 0) prevFirst ?: 0 else fo[i - 1]) + raw[i]
            if (cnt > 0) prevFirst = fo[0]
            // Argument order maps v[5] to length, v[7] to direction and v[6] to metal; v[4] is not
            // stored.
            out += Template(v[0], v[1], v[2], v[3], v[5], v[7], v[6], fo)
        }
        require(o == b.size - TRAILER) { "routing templates end at $o, body at ${b.size - TRAILER}" }
        templates = out

        o = FANIN_START
        require(le.getInt(o) == N_ELEM) { "routing fanin map: ${le.getInt(o)} elements" }
        o += 4
        fiBase = IntArray(n); fiNum = IntArray(n); fiStart = IntArray(n)
        var a0 = 0; var a1 = 0; var a2 = 0
        for (i in 0 until n) {
            a0 += le.getInt(o); a1 += le.getInt(o + 4); a2 += le.getInt(o + 8); o += 12
            fiBase[i] = a0; fiNum[i] = a1; fiStart[i] = a2
        }
        val m = le.getInt(o); o += 4
        var acc = 0
        fiOff = IntArray(m) { acc += le.getInt(o + 4 * it); acc }
    }

    val size get() = x.size

    fun tmpl(n: Int) = templates[template[n]]

    /** absolute fanout destinations of element n (mod 2^31) */
    fun fanout(n: Int): IntArray {
        val base = fanoutBase[n]
        // Masking clears bit 31 after any overflow: base 0x7FFFFFFF plus offset 1 gives 0.
        return IntArray(tmpl(n).fanoutOffsets.size) { (base + tmpl(n).fanoutOffsets[it]) and 0x7FFFFFFF }
    }

    /** elements that launch into n (mod 2^31) */
    fun fanin(n: Int): IntArray {
        val num = fiNum[n]
        // fiStart[n] indexes fiOff, whose prefix-summed entries are each added to fiBase[n].
        return IntArray(num) { (fiOff[fiStart[n] + it] + fiBase[n]) and 0x7FFFFFFF }
    }

    companion object {
        const val N_ELEM = 135117
        const val N_TMPL = 44260
        const val TMPL_START = 6345141
        const val TRAILER = 1688
        const val FANIN_START = 1847795
    }
}
