/*
 * Checks the CRC-16 of Rbf, the CRC trailers that Bitgen puts on frames and option blocks, and the
 * byte stream and SVF text that Svf builds.
 */
package cysara.ep4ce6

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals

class RbfSvfTest {
    /**
     * Reads an unsigned 16-bit little-endian value from two consecutive bytes.
     */
    private fun le16(b: ByteArray, at: Int) = (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8)

    @Test
    fun crc16IsCrcArcWithXorOut() {
        val check = "123456789".toByteArray()
        // 0xBB3D is the standard CRC-16/ARC check value for the ASCII digits 1 to 9, and a nonzero
        // xorOut is XORed into that result.
        assertEquals(0xBB3D, Rbf.crc16(check, xorOut = 0))
        assertEquals(0xBB3D xor 0x7652, Rbf.crc16(check, xorOut = 0x7652))
        // from/to select a range
        assertEquals(0xBB3D, Rbf.crc16("xx123456789y".toByteArray(), 2, 11, 0))
    }

    @Test
    fun frameEndsWithItsCrcLittleEndian() {
        val d = ByteArray(207) { it.toByte() }
        val f = Bitgen.frameWithCrc(d)
        // The 207 data bytes grow by two CRC bytes to 209.
        assertEquals(209, f.size)
        assertEquals(Rbf.crc16(d, xorOut = 0x7D9A), le16(f, 207))
    }

    @Test
    fun optionBlockCarriesChecksumAndCrc() {
        val opt = Bitgen.optionBlock(ByteArray(32), 0x80000001L, asm = false, edcrc = null)
        val body = opt.copyOf(opt.size - 2)
        assertEquals(Rbf.crc16(body, xorOut = 0x7652), le16(opt, opt.size - 2))
        assertEquals(1, body[9].toInt() and 1)
        assertEquals(1, body[9 + 31].toInt() and 1)
    }

    @Test
    fun svfStreamMasksOptionsAndFramesTheRbf() {
        val rbf = ByteArray(100) { 0x55 }
        val s = Svf.stream(rbf)
        // The stream is 22 bytes of 0xFF, then the 100 RBF bytes, then four zero bytes; within the
        // RBF part, the CRC over bytes 32 to 72 is stored at 73.
        assertEquals(22 + 100 + 4, s.size)
        assertContentEquals(ByteArray(22) { -1 }, s.copyOfRange(0, 22))
        assertContentEquals(ByteArray(4), s.copyOfRange(s.size - 4, s.size))
        val b = s.copyOfRange(22, 122)
        assertEquals(Rbf.crc16(b, 32, 73, 0x7652), le16(b, 73))
        val text = Svf.svf(rbf, "t")
        // the stream goes out in one SDR of its bit length, last byte first
        assertEquals(true, text.contains("SDR ${s.size * 8} TDI (000000005555"))
    }
}
