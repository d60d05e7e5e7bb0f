package cysara.ep4ce6

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** SOF: a list of [u16 type][u32 len][len bytes] sections after a 12-byte
 *  header; only the first section of each type is kept. */
object Sof {
    fun sections(b: ByteArray): Map<Int, ByteArray> {
        val le = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
        val out = LinkedHashMap<Int, ByteArray>()
        var p = 12
        while (p + 6 <= b.size) {
            // The type is read unsigned, so 0..65535.
            val t = le.getShort(p).toInt() and 0xffff
            val l = le.getInt(p + 2)
            // A truncated final section is cut at the end of the buffer instead of throwing.
            out.putIfAbsent(t, b.copyOfRange(p + 6, minOf(b.size, p + 6 + l)))
            // A negative length can move p backwards or loop; the loop relies on lengths being
            // sane.
            p += 6 + l
        }
        return out
    }
}
