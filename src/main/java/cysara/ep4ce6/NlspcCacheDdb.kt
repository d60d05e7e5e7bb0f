/*
 * Parses a little-endian block of cache records, one per used slot, into a map keyed by (slot /
 * 400, slot % 400), and then decodes the kd-trees stored after the last record. A slot is used
 * when the int at 4 + 4 * slot is nonzero, and its record is read at the next CACHE_SIZE stride
 * from CACHE_START, in slot order. Integer fields are delta-coded through the shared prev and
 * prevVec maps, so records must be decoded strictly in sequence. Trees are queued per record and
 * filled in afterwards by setter closures, breadth-first.
 */
package cysara.ep4ce6

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Parses the nlspc cache block: one record per used slot, followed by the
 *  kd-trees that the records refer to. */
object NlspcCacheDdb {
    const val CACHE_START = 3204
    const val CACHE_SIZE = 3248
    const val PARAM_SIZE = 192

    /**
     * Returns a LinkedHashMap in slot order; slot 405 gives the key (1, 5).
     */
    fun parse(b: ByteArray): Map<Pair<Int, Int>, NlspcCache> {
        val buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
        fun f(o: Int): Double = buf.getFloat(o).toDouble()
        /* five floats stored in the order 2, 3, 4, 1, 0 */
        fun wave(o: Int) = doubleArrayOf(f(o + 16), f(o + 12), f(o), f(o + 4), f(o + 8))
        /* integer fields are delta-coded against the previous record */
        val prev = HashMap<String, Int>()
        val prevVec = HashMap<String, IntArray>()
        // Keeps a running sum per field name, so stored deltas 3 then 2 yield 3 then 5.
        fun d(name: String, v: Int) = (prev[name] ?: 0).plus(v).also { prev[name] = it }
        // The first element is a delta against the previous record's first element, and later
        // elements are prefix sums within the vector, so a previous [10, ...] and stored [2, 1, 1]
        // give [12, 13, 14].
        fun dvec(name: String, v: IntArray): IntArray {
            val out = IntArray(v.size)
            out[0] = (prevVec[name]?.get(0) ?: 0) + v[0]
            for (i in 1 until v.size) out[i] = out[i - 1] + v[i]
            prevVec[name] = out
            return out
        }
        val caches = LinkedHashMap<Pair<Int, Int>, NlspcCache>()
        val pendingTrees = ArrayList<Triple<Array<NlspcKdNode?>, Int, Int>>()
        var off = CACHE_START
        for (pair in (0 until 800).filter { buf.getInt(4 + 4 * it) != 0 }.map { it / 400 to it % 400 }) {
            val dm = d("dm", buf.getInt(off))
            val itr = d("it", buf.getInt(off + 4))
            val wt = d("wt", buf.getInt(off + 8))
            val nwf = d("nwf", buf.getInt(off + 36))
            val npm1 = d("np", buf.getInt(off + 48))
            val spc = dvec("spc", IntArray(6) { buf.getInt(off + 52 + 4 * it) })
            // The per-parameter dimension count at offset +12 is a prefix sum over all 11 slots,
            // so stored 2, 3 give 2, 5.
            val nds = IntArray(11).also { out ->
                var acc = 0
                for (s in out.indices) { acc += buf.getInt(off + 76 + s * PARAM_SIZE + 12); out[s] = acc }
            }
            // npm1 must not exceed 11, because nds only has 11 entries.
            val param = (0 until npm1).map {
                val p = off + 76 + it * PARAM_SIZE; val nd = nds[it]
                NlspcParam(buf.getInt(p), f(p + 4), f(p + 8), nd, f(p + 16), f(p + 20), f(p + 24), f(p + 28),
                    DoubleArray(nd) { j -> f(p + 32 + 4 * j) }, DoubleArray(nd) { j -> f(p + 112 + 4 * j) })
            }
            val nghx = d("nghx", buf.getInt(off + 2956))
            val hard = DoubleArray(npm1) { j -> f(off + 2960 + 4 * j) }
            val xnaught = wave(off + 3020)
            val hs = IntArray(2); val mg = IntArray(2)
            // Entries stay null until the tree pass sets them, and remain null when a tree's flag
            // is zero.
            val trees = arrayOfNulls<NlspcKdNode>(2)
            for (t in 0 until 2) {
                val o = off + 3040 + 80 * t
                hs[t] = d("hs", buf.getInt(o)); mg[t] = d("mg", buf.getInt(o + 4))
                // The record's trees array, the slot index and npm1 are queued so that tree nodes
                // get npm1 bounds.
                if (buf.getInt(o + 16) != 0) pendingTrees += Triple(trees, t, npm1)
            }
            val fsp = dvec("fsp", IntArray(2) { buf.getInt(off + 3200 + 4 * it) })
            val lsp = dvec("lsp", IntArray(2) { buf.getInt(off + 3208 + 4 * it) })
            caches[pair] = NlspcCache(dm, itr, wt, buf.getDouble(off + 12), buf.getDouble(off + 20), buf.getDouble(off + 28), nwf,
                buf.getDouble(off + 40), npm1, spc, param, nghx, hard, xnaught, hs, mg, trees, fsp, lsp,
                b[off + 3216].toInt() and 0xFF, b[off + 3217].toInt() and 0xFF,
                b[off + 3218].toInt() and 0xFF, wave(off + 3220), buf.getDouble(off + 3240))
            // After the last record, off points at the first tree node.
            off += CACHE_SIZE
        }
        /* decode the trees breadth-first. node layout:
         * split dim:1 corner delta:2 split value:4 min params at 7, max params at 67,
         * left flag:4 at 127, right flag:4 at 131, leaf count:2 at 135, then 20 bytes per leaf */
        val pending = ArrayDeque<Pair<(NlspcKdNode) -> Unit, Int>>()
        pendingTrees.forEach { (trees, t, nd) -> pending.add({ n: NlspcKdNode -> trees[t] = n } to nd) }
        var addedCount = 0
        while (pending.isNotEmpty()) {
            val (set, nd) = pending.removeFirst()
            // The corner count is a signed short delta accumulated over every node of every tree.
            addedCount += buf.getShort(off + 1)
            val ll = buf.getShort(off + 135).toInt() and 0xFFFF
            val n = NlspcKdNode(b[off].toInt(), addedCount, f(off + 3),
                DoubleArray(nd) { f(off + 7 + 4 * it) }, DoubleArray(nd) { f(off + 67 + 4 * it) },
                List(ll) { wi -> wave(off + 137 + 20 * wi) })
            // Children are queued behind the nodes already waiting, so the data must list nodes
            // breadth-first.
            if (buf.getInt(off + 127) != 0) pending.add({ c: NlspcKdNode -> n.left = c } to nd)
            if (buf.getInt(off + 131) != 0) pending.add({ c: NlspcKdNode -> n.right = c } to nd)
            set(n)
            // A node takes 137 bytes plus 20 per leaf, so 3 leaves make 197 bytes.
            off += 137 + 20 * ll
        }
        return caches
    }
}
