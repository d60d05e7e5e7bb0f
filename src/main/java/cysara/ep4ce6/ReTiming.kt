/*
 * Parses a little-endian timing table entirely in the constructor, moving one shared cursor,
 * `position`, forward through every section in file order. The order matters because each
 * section's start depends on the lengths read before it. Most sections are stored as deltas and
 * rebuilt as running sums. A wrong header, marker, repeated count or end position makes `require`
 * throw. `node` then joins the Simple index, load-table start and per-load arrays for one node.
 */
package cysara.ep4ce6

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** タイミングテーブルの解析。
 *  ヘッダ (4, 0)、Simple のベクタ、ノード → Simple の添字鎖、ノードごとの
 *  ロード先頭、ロード表 {u8 sram1, u8 sram2, i16 位置} の差分列、ビット詰めの
 *  ドライバ配列と続き、末尾 TRAILER バイトの手前で終わる。 */
class ReTiming(private val b: ByteArray) {
    class Simple(val length: Int, val r: Double, val c: Double,
        val drivers: List<Pair<Int, Int>>)

    private val buffer = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
    private var position = 0
    val simple: List<Simple>
    private val sidx: IntArray                  // ノード → simple[] の添字
    private val base: LongArray                 // ノード → ロード表の先頭
    private val loadSram1: IntArray
    private val loadSram2: IntArray
    private val loadPos: IntArray               // ロード位置 (16 bit 符号付き累積)
    private val idriver: IntArray               // ビット詰めのドライバ番号
    val size: Int get() = sidx.size

    private fun readU32(): Long =
        (buffer.getInt(position).toLong() and 0xFFFFFFFFL).also { position += 4 }
    private fun readI32(): Int = buffer.getInt(position).also { position += 4 }

    /**
     * The three driver accumulators and `d` are never reset between entries. They sum across the
     * whole vector. Only the first float of each list is kept, or 0.0 if the list is empty.
     */
    private fun svec(): List<Simple> {          // Simple のベクタ
        val out = ArrayList<Simple>()
        var length = 0; val driver = IntArray(3)
        var d = 0
        repeat(readU32().toInt()) {
            repeat(3) { driver[it] += buffer.getShort(position); position += 2 }
            val r = readFloats(); val c = readFloats()
            val nd = buffer.getShort(position).toInt() and 0xFFFF; position += 2
            val drivers = List(nd) {
                d += readI32(); d to readI32()
            }
            length = driver[0]
            out += Simple(length, r.firstOrNull() ?: 0.0, c.firstOrNull() ?: 0.0, drivers)
        }
        return out
    }

    private fun readFloats(): List<Double> {
        val n = buffer.getShort(position).toInt() and 0xFFFF; position += 2
        return List(n) { buffer.getFloat(position).toDouble().also { position += 4 } }
    }

    /**
     * Each u16 is added to a running total kept modulo 65536. For example, deltas 0xFFFF and then
     * 2 give 0xFFFF and then 1.
     */
    private fun dchain16(n: Int): IntArray {
        var a = 0L; return IntArray(n) { a += buffer.getShort(position).toInt() and 0xFFFF
            position += 2; (a and 0xFFFF).toInt() }
    }

    init {
        require(readU32() == 4L && readU32() == 0L) { "timing table header" }
        simple = svec()
        // The count is stored twice, as i32 and as u32, and the two must match.
        val n = readI32(); require(readU32() == n.toLong())
        sidx = dchain16(n)
        // This second Simple vector and the chain below are read only to move the cursor. Their
        // values are discarded.
        svec()
        val nb = readI32(); require(readU32() == nb.toLong())
        dchain16(nb)
        require(readU32() == n.toLong())
        var a = 0L
        // Each node's load-table start is a running sum of u32 deltas, kept to 32 bits.
        base = LongArray(n) { a += readU32(); a and 0xFFFFFFFFL }
        val nl = readI32(); require(readU32() == nl.toLong())
        loadSram1 = IntArray(nl); loadSram2 = IntArray(nl); loadPos = IntArray(nl)
        var s1 = 0; var s2 = 0; var pos = 0
        repeat(nl) { k ->
            s1 = (s1 + (b[position].toInt() and 0xFF)) and 0xFF
            s2 = (s2 + (b[position + 1].toInt() and 0xFF)) and 0xFF
            // Positions wrap as signed 16-bit values. For example, 32767 + 1 gives floorMod(65536,
            // 65536) - 32768 = -32768. Each record is 4 bytes.
            pos = Math.floorMod(pos + buffer.getShort(position + 2) + 32768, 65536) - 32768; position += 4
            loadSram1[k] = s1; loadSram2[k] = s2; loadPos[k] = pos
        }
        // Marker 8 is followed by one skipped byte, then the field width in bits.
        require(buffer.getShort(position).toInt() == 8); position += 2
        position++
        val bits = buffer.getShort(position).toInt(); position += 2
        val cnt = readI32(); val nby = readI32(); require(readU32() == nby.toLong())
        val raw = position; position += nby
        // Field i starts at bit i*bits and may span bytes, taking the low bits first.
        idriver = IntArray(cnt) { i ->
            val bit = i * bits; var v = 0
            for (j in 0 until bits)
                // With bits = 5 and i = 2, the field covers bits 10 to 14, which are bits 2 to 6
                // of byte 1.
                v = v or (((b[raw + (bit + j) / 8].toInt() shr ((bit + j) % 8)) and 1) shl j)
            v }
        readU32()
        // The cursor skips marker 10, 18 bytes and then k u32 words.
        require(buffer.getShort(position).toInt() == 10); position += 2
        position += 18
        val k = readU32(); position += k.toInt() * 4
        require(position == b.size - TRAILER) {
            "timing table ends at $position, body at ${b.size - TRAILER}" }
    }

    class Node(val s: Simple, val loads: List<IntArray>)

    /**
     * Loads are taken from `base[n]` onward. The caller supplies `nfan`; the default of 0 gives an
     * empty list. Each load is {sram1, sram2, position, driver}.
     */
    fun node(n: Int, nfan: Int = 0): Node {
        val b = base[n].toInt()
        return Node(simple[sidx[n]], List(nfan) {
            intArrayOf(loadSram1[b + it], loadSram2[b + it], loadPos[b + it], idriver[b + it])
        })
    }

    companion object { const val TRAILER = 468 }
}
