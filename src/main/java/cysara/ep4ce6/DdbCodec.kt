/*
 * Parses and decompresses one .ddb entry: header() walks the little-endian fields from byte 16 and
 * returns them with the payload offset, and unpack() decompresses from that offset to the end of
 * the array. Codec 0 is split at the last marker and both halves are inflated into one shared
 * buffer; any other codec is read as one XZ stream. On both paths, output larger than the header's
 * raw size raises IOException.
 */
package cysara.ep4ce6

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.DataFormatException
import java.util.zip.Inflater
import org.tukaani.xz.XZInputStream

/**
 * A .ddb entry is a small header followed by a compressed payload. The layout,
 * all integers LE:
 *
 *   bytes 16..19  int vlen
 *   bytes 20..    version string (vlen - 1 bytes, ISO-8859-1)
 *   then          long raw (decompressed size), long compressed, long typeTable,
 *                 int codec, long total
 *   the payload starts right after these fields.
 *
 *   codec 0    : two zlib streams, split at the last `00 00 FF FF 78` marker.
 *   otherwise  : XZ to the end of the entry.
 */
object Ddb {

    /**
     * data is the payload offset: with vlen 5 the version fills bytes 20..23, the fixed fields
     * fill 24..59, and data is 60.
     */
    data class Header(val version: String, val raw: Long, val compressed: Long,
                      val typeTable: Long, val codec: Int, val total: Long, val data: Int)

    fun header(b: ByteArray): Header {
        val le = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
        var o = 16
        if (b.size < o + 4) throw IOException("ddb: truncated header")
        val vlen = le.getInt(o); o += 4
        /**
         * The 36 reserved bytes are the fixed fields (three longs, an int, a long), so every
         * absolute read below stays in range.
         */
        if (vlen < 1 || vlen - 1 > b.size - o - 36) throw IOException("ddb: bad version length")
        val version = String(b, o, vlen - 1, Charsets.ISO_8859_1); o += vlen - 1
        val raw = le.getLong(o); o += 8
        val packed = le.getLong(o); o += 8
        val tableOff = le.getLong(o); o += 8
        val codec = le.getInt(o); o += 4
        val total = le.getLong(o); o += 8
        return Header(version, raw, packed, tableOff, codec, total, o)
    }

    fun unpack(b: ByteArray): ByteArray {
        val h = header(b)
        if (h.raw < 0 || h.raw > Int.MAX_VALUE - 4096) throw IOException("ddb: bad decompressed size")
        val payload = b.copyOfRange(h.data, b.size)
        if (h.codec != 0) return XZInputStream(ByteArrayInputStream(payload)).use { readAtMost(it, h.raw) }

        // Scanning back from size - 5 finds the last marker and keeps i + 4 in range; a payload
        // under five bytes runs no iterations and ends at the exception below.
        var cut = -1
        for (i in payload.size - 5 downTo 0)
            if (payload[i] == 0.toByte() && payload[i + 1] == 0.toByte() &&
                payload[i + 2] == 0xFF.toByte() && payload[i + 3] == 0xFF.toByte() &&
                payload[i + 4] == 0x78.toByte()) { cut = i + 4; break }
        if (cut < 0) throw IOException("ddb: no stream boundary")

        val out = ByteArrayOutputStream(minOf(h.raw, payload.size.toLong()).toInt() + 4096)
        // Both streams write to one out and check out.size(), so raw limits their combined output.
        inflate(payload, 0, cut, out, h.raw)
        inflate(payload, cut, payload.size - cut, out, h.raw)
        return out.toByteArray()
    }

    private fun readAtMost(input: InputStream, limit: Long): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(65536)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            if (out.size() + n.toLong() > limit) throw IOException("ddb: payload exceeds declared size")
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    @Throws(DataFormatException::class)
    private fun inflate(b: ByteArray, off: Int, len: Int, out: ByteArrayOutputStream, limit: Long) {
        val inf = Inflater().apply { setInput(b, off, len) }
        val buf = ByteArray(65536)
        try {
            // An empty inflate while more input or a dictionary is wanted ends the loop, keeping
            // what was written so far.
            while (!inf.finished()) {
                val n = inf.inflate(buf)
                if (n > 0) {
                    if (out.size() + n.toLong() > limit) throw IOException("ddb: payload exceeds declared size")
                    out.write(buf, 0, n)
                } else if (inf.needsInput() || inf.needsDictionary()) break
            }
        } finally {
            inf.end()
        }
    }
}
