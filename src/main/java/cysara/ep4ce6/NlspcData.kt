/*
 * Finds the first occurrence of the marker name and reads consecutive switch records starting at
 * its int length prefix. Reading stops at the end of the data or at a length outside 1..63, and
 * models are numbered from 1.
 */
package cysara.ep4ce6

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Reads the switch models: length-prefixed name records of fixed size,
 *  starting at the sw_sclk_buffer_1sp entry. */
object NlspcData {
    const val RECORD = 1108
    fun load(raw: ByteArray): Map<String, SwitchModel> {
        val buf = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        val marker = "sw_sclk_buffer_1sp".toByteArray()
        // first throws if the marker is absent, and the -4 steps back to its length prefix.
        var p = (0..raw.size - marker.size).first { i -> marker.indices.all { raw[i + it] == marker[it] } } - 4
        val out = LinkedHashMap<String, SwitchModel>()
        var idx = 0
        while (p + 4 <= raw.size) {
            val nlen = buf.getInt(p); if (nlen !in 1..63) break
            // The name occupies nlen - 1 bytes, and the int follows directly at p + 3 + nlen.
            val name = String(raw, p + 4, nlen - 1, Charsets.ISO_8859_1)
            // For the marker, nlen 19 puts the int at p + 22 and the doubles from p + 26.
            val q = p + 3 + nlen + 4
            fun f(o: Int) = buf.getDouble(q + o)
            out[name] = SwitchModel(idx + 1, buf.getInt(p + 3 + nlen),
                f(0), f(16), f(40), f(56), f(64), f(72), f(80), f(96), f(636), f(644))
            p = q + RECORD; idx++
        }
        return out
    }
}
