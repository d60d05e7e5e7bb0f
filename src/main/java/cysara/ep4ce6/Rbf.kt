package cysara.ep4ce6

import java.util.zip.CRC32

/** Raw Programming Bit File (.rbf) イメージの解析。
 *
 *  CRAM_BASE から 1727 フレーム × 210 バイト。各フレームは 8 レーン
 *  (長さ 207/206 bit) からなり、レーンごとに ROW_START から始まる CRAM 行を持つ。 */
object Rbf {
    /**
     * The image must be exactly this many bytes. The offsets below assume it, and edcrc reads up
     * to CRAM_BASE + COLS*FRAME.
     */
    const val SIZE = 368_011
    const val IO_BASE = 0x0F2
    const val CRAM_BASE = 0x14A2
    const val ROWS = 0x676
    const val COLS = 0x6BF
    const val FRAME = 210                       // バイト
    /** 各レーン (system) の先頭 CRAM 行。 */
    val ROW_START = intArrayOf(0, 207, 414, 621, 828, 1035, 1242, 1448)

    private val CRC16_TABLE = IntArray(256) { i ->
        var c = i
        // This builds the reflected CRC-16 table for polynomial 0xA001, shifting right one bit at
        // a time, least significant bit first.
        repeat(8) { c = if (c and 1 != 0) (c ushr 1) xor 0xA001 else c ushr 1 }
        c
    }

    private const val NFRAMES = 1727
    private val LANE_LEN = intArrayOf(207, 207, 207, 207, 207, 207, 206, 206)
    /** RAM ブロックのある CRAM 列。 */
    private val ERAM_COLS = listOf(925 until 1181, 253 until 509)

    /** フレーム内位置 → RAM 行に当たるレーンのビットマスク。 */
    private val ramMask: ByteArray by lazy {
        val eram = HashSet<Int>()
        // RAM 行: 39 + 70i から 36 行、23 組
        for (i in 0 until 23) for (r in 39 + 70 * i until 39 + 70 * i + 36) eram += r
        ByteArray(207) { j ->
            var m = 0
            for (lane in 0 until 8)
                // Frame position j counts backwards from a lane's last row: row = ROW_START +
                // LANE_LEN - 1 - j. Lanes 6 and 7 hold only 206 rows, so j = 206 never sets their
                // bits.
                if (j < LANE_LEN[lane] && (ROW_START[lane] + LANE_LEN[lane] - 1 - j) in eram) m = m or (1 shl lane)
            m.toByte()
        }
    }

    fun crc16(data: ByteArray, from: Int = 0, to: Int = data.size, xorOut: Int): Int {
        var c = 0
        for (i in from until to)
            c = (c ushr 8) xor CRC16_TABLE[(c xor (data[i].toInt() and 0xFF)) and 0xFF]
        return c xor xorOut
    }

    /** flat アドレス (下位 29 bit) → (row, col)。 */
    fun flatToCram(flat: Long): Pair<Int, Int> {
        val f = (flat and 0x1FFF_FFFFL).toInt()
        // The low 29 bits are row-major with 1727 columns per row. For example, flat 1728 gives
        // (1, 1).
        return f / COLS to f % COLS
    }

    /** (row, col) → RBF オフセットと system。 */
    fun cramToRbf(row: Int, col: Int): Pair<Int, Int> {
        // This picks the highest lane whose first row is at or below row. A negative row has no
        // such lane, and first throws.
        val sys = (7 downTo 0).first { ROW_START[it] <= row }
        // Frames are stored right to left, and rows within a lane from the end. For example, row
        // 0, col COLS-1 gives CRAM_BASE + 207.
        val rbf = CRAM_BASE + ((COLS - 1 - col) * FRAME) +
            (207 - (row - ROW_START[sys]))
        return rbf to sys
    }

    /** EDCRC32: CRAM の各フレームから 207 バイトを取り出し、RAM 列では
     *  ramMask のビットを消して CRC32 に流す。 */
    fun edcrc(rbf: ByteArray): Long {
        val crc = CRC32()
        val s = ByteArray(207)
        for (k in 0 until COLS) {               // col = 右→左
            val f = CRAM_BASE + k * FRAME
            for (j in 0 until 206) {
                // Each extracted byte joins the low 6 bits of one RBF byte with the top 2 bits of
                // the next. The last byte takes only the low 6 bits of f + 207.
                s[j] = ((rbf[f + 1 + j].toInt() and 0x3F) or
                    (rbf[f + 2 + j].toInt() and 0xC0)).toByte()
            }
            s[206] = (rbf[f + 207].toInt() and 0x3F).toByte()
            val col = COLS - 1 - k
            // RAM rows are masked only in RAM columns, so their contents never change the checksum
            // there.
            if (ERAM_COLS.any { col in it }) for (j in 0 until 207) {
                s[j] = (s[j].toInt() and ramMask[j].toInt().inv()).toByte()
            }
            crc.update(s)
        }
        // The final result is the bitwise inverse of the standard CRC32 value.
        return crc.value xor 0xFFFFFFFFL
    }

    /** Option 65 を読む: byte 49.. の b3 から下位 24 bit、
     *  byte 33.. の b4 から上位 8 bit。 */
    fun readOption65(rbf: ByteArray): Long {
        var v = 0L
        // Bit i of the result is bit 3 of byte 49+i. Bits 24..31 come from bit 4 of bytes 33..40.
        for (i in 0 until 24) v = v or ((((rbf[49 + i].toLong()) ushr 3) and 1L) shl i)
        for (i in 0 until 8) v = v or ((((rbf[33 + i].toLong()) ushr 4) and 1L) shl (24 + i))
        return v
    }
}
