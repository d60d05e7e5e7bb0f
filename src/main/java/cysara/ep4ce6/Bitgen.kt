package cysara.ep4ce6

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * Builds configuration images from the settings database defaults, the encoded settings and the
 * routing bits. An [Image] holds the CRAM body (tag 17), the CFF body (tag 21) and the option bits
 * (tag 18); it is written out as an .rbf by [rbf] or as a .sof container by [sof].
 */
class Bitgen(val asmdb: Asmdb, val route: RouteBits) {

    class Image(val cram: ByteArray, val cff: ByteArray, val opt: ByteArray)

    val defaults: Map<Long, Int> by lazy { buildDefaults() }

    private fun buildDefaults(): Map<Long, Int> {
        val img = LinkedHashMap<Long, Int>()
        val j = asmdb.json
        j["defaults"]!!.jsonArray.map { it.jsonObject }.forEach { d ->
            if (d["kind"]!!.jsonPrimitive.content != "bit") return@forEach
            val block = d["block"]!!.jsonPrimitive.content
            if (!asmdb.blocks.containsKey(block)) return@forEach
            for (i in 0 until asmdb.blockInstances(block)) {
                val f = asmdb.calcAddr(block, i, d["bit"]!!.jsonPrimitive.long) ?: continue
                if (!Asmdb.valid(f)) continue
                img[f and 0xFFFFFFFFL] = d["value"]!!.jsonPrimitive.int
            }
        }
        j["default_bit_list"]!!.jsonArray.forEach { e ->
            val x = e.jsonPrimitive.long and 0xFFFFFFFFL
            // Defaults listed in default_bit_list are set to 1 only for CRAM addresses (top byte
            // 0, below N) and CFF addresses (top nibble 0xA); option addresses (top byte 0x88) are
            // cleared instead.
            if (x ushr 24 == 0L && x < N || x ushr 28 == 0xAL) img[x] = 1
            else if (x ushr 24 == 0x88L) img[x] = 0
        }
        // Forced bits are applied last, so they override both the block defaults and
        // default_bit_list.
        j["forced_bit_list"]!!.jsonArray.forEach { e -> img[e.jsonPrimitive.long and 0xFFFFFFFFL] = 1 }
        return img
    }

    fun build(settings: Map<Asmdb.Key, Asmdb.Setting>, hops: List<Pair<Int, Int>>,
              optionLo: String = OPT_LO): Image {
        // Later maps win: encoded settings override defaults, and routing bits override both.
        val img = LinkedHashMap(defaults)
        img.putAll(asmdb.encode(settings))
        img.putAll(route.bits(hops))
        val cram = T17_HDR + ByteArray(357058)
        val cff = T21_HDR + ByteArray(1026)
        val opt = hex(optionLo) + ByteArray(20)
        for ((f, b) in img) {
            // Entries with value 0 add nothing, since every body starts out all zero apart from
            // its header.
            if (b == 0) continue
            when {
                // Addresses are classed by their high bits: below N is CRAM, top nibble 0xA is
                // CFF, top byte 0x88 is an option bit; anything else is dropped.
                f < N -> setBit(cram, HDR_BITS + f)
                f ushr 28 == 0xAL -> setBit(cff, HDR_BITS + (f and 0xFFFFFFFL))
                // Option bits start after the 20 bytes (160 bits) taken by optionLo.
                f ushr 24 == 0x88L -> setBit(opt, 160L + (f and 0xFFFFFFL))
            }
        }
        return Image(cram, cff, opt)
    }

    /** .rbf: FF run, option block, FF run, IO CSR frames and CRAM frames, padded with FF to the fixed file size. */
    fun rbf(img: Image, asm: Boolean = false, edcrc: Boolean = false): ByteArray {
        val sum = checksum(img)
        val edc = iocsr(img.cff) + cramFrames(img.cram)
        // The EDCRC covers IO_BASE zero bytes followed by the IO CSR and CRAM frames.
        val edcrc16 = if (edcrc) Rbf.edcrc(ByteArray(IO_BASE) + edc) else null
        val out = ByteArray(32) { FF } + optionBlock(img.opt, sum, asm, edcrc16) + ByteArray(167) { FF } + edc
        // The result is always 368011 bytes; if the frames ran past that size the fill size would
        // go negative and throw.
        return out + ByteArray(Rbf.SIZE - out.size) { FF }
    }

    /** Regroups the CRAM bit image into one frame per column, each followed by its CRC, last column first. */
    fun cramFrames(cram: ByteArray): ByteArray {
        val rs = Rbf.ROW_START
        // Byte position and bit mask of each row, from the highest row group starting at or before it.
        val posByte = IntArray(ROWS) { r -> 207 - (r - rs[(7 downTo 0).first { rs[it] <= r }]) }
        val posMask = IntArray(ROWS) { r -> 1 shl (7 downTo 0).first { rs[it] <= r } }
        // Mirrored cells are lit through their partner cell (same row, column sum - col), not directly.
        val m = contentMirror
        val mirSrc = HashMap<Long, MutableList<Int>>()
        for ((cell, sum) in m) {
            val row = cell / COLS; val col = (cell % COLS).toInt()
            // The partner column is sum - col, so the lowest and highest columns of an entry swap,
            // and the others reflect about the centre.
            mirSrc.getOrPut(row * COLS + (sum - col)) { ArrayList() }.add(col)
        }
        val data = Array(COLS.toInt()) { ByteArray(208) }
        // Reads stop at the end of the N image bits or the end of the buffer, whichever comes
        // first.
        val hi = minOf(cram.size.toLong(), (HDR_BITS + N + 7) shr 3).toInt()
        for (byt in (HDR_BITS shr 3).toInt() until hi) {
            val v = cram[byt].toInt() and 0xFF
            if (v == 0) continue
            for (b in 0..7) {
                if (v shr b and 1 == 0) continue
                val k = (byt.toLong() shl 3) + b
                if (k < HDR_BITS || k >= HDR_BITS + N) continue
                val cell = k - HDR_BITS; val r = (cell / COLS).toInt(); val col = (cell % COLS).toInt()
                val by = posByte[r]; val mk = posMask[r]
                // A cell listed in contentMirror is never set from its own position, only through
                // its partner below.
                if (cell !in m) data[col][by] = (data[col][by].toInt() or mk).toByte()
                // A lit cell also lights every mirrored cell whose partner it is, at the same row
                // position in that cell's column.
                mirSrc[cell]?.forEach { mc -> data[mc][by] = (data[mc][by].toInt() or mk).toByte() }
            }
        }
        val o = ByteArrayOutputStream(362670)
        // Columns are emitted from COLS - 1 down to 0.
        for (col in COLS.toInt() - 1 downTo 0) o.write(frameWithCrc(data[col]))
        return o.toByteArray()
    }

    /** For each RAM content cell: the sum of the lowest and highest column of its entry's addresses. */
    private val contentMirror: Map<Long, Int> by lazy {
        val m = HashMap<Long, Int>()
        for (e in asmdb.table) if (e.key.type == "RAM_CONTENT_YGR_MEAB") {
            val addrs = when (e) { is Asmdb.Direct -> e.bits.map { it.first.toLong() }; is Asmdb.Cand -> e.addrs; is Asmdb.Dumb -> listOf(e.addr) }
            if (addrs.isEmpty()) continue
            val cols = addrs.map { (it % COLS).toInt() }
            val sum = cols.min() + cols.max()
            addrs.forEach { m[it] = sum }
        }
        m
    }

    /**
     * .sof: sections 1, 2, 3 and 36 from the template (retargeted to [part]), section 19 with the
     * image checksum, the image's option, CRAM and CFF bodies, the closing section and a CRC trailer.
     */
    fun sof(img: Image, template: ByteArray, part: String): ByteArray {
        val sects = retarget(Sof.sections(template), part)
        val t19 = sects[19]!!.copyOf()
        // The checksum replaces the 32-bit little-endian word at offset 12 of the copied section
        // 19; the template itself is left unchanged.
        ByteBuffer.wrap(t19).order(ByteOrder.LITTLE_ENDIAN).putInt(12, checksum(img).toInt())
        val body = mapOf(1 to sects[1]!!, 2 to sects[2]!!, 3 to sects[3]!!, 18 to img.opt, 19 to t19,
            36 to sects[36]!!, 17 to img.cram, 21 to img.cff)
        val o = ByteArrayOutputStream().apply { write(template, 0, 12) }   // file header copied from the template
        // Sections are written in this fixed order, each as a 16-bit tag, a 32-bit length and its
        // body.
        for (tag in intArrayOf(1, 2, 3, 18, 19, 36, 17, 21)) {
            o.write(le16(tag)); o.write(le32(body[tag]!!.size)); o.write(body[tag]!!)
        }
        // The closing section has tag 8 and a length of 2 with no body bytes; the X-25 CRC written
        // after it supplies those 2 bytes.
        o.write(le16(8)); o.write(le32(2))
        val s = o.toByteArray(); return s + le16(crcX25(s))
    }

    companion object {
        const val N = 2856458L
        const val NCFF = 8208
        const val COLS = 1727L
        const val ROWS = 1654
        const val HDR_BITS = 96L
        const val IO_BASE = 242
        private const val FF: Byte = -1

        // 12-byte headers in front of the CRAM (tag 17) and CFF (tag 21) bodies.
        val T17_HDR = hex("0000000000000a962b000100")
        val T21_HDR = hex("000000000000102000000100")
        const val OPT_LO = "ff05fc07f8ffffffffffffe7ffffffffffffffff"
        private val OPT_TEMPLATE = hex("6af7f7f7f7f7f7f3fbf2f8faf0f0f8f8fcf8f8fafef8fcf8fafafefef8fcfcfcf8f8fcfcfafefafafa")
        // Length of each IO CSR chain; chain l is stored in tag 21 starting at IO_START[l].
        private val IO_CHAIN = intArrayOf(1140, 977, 1156, 812, 1094, 1061, 1084, 884)
        /**
         * Chains are stored back to back from bit 96, last chain first: chain 7 starts at 96,
         * chain 6 at 96 + 884 = 980.
         */
        private val IO_START = IntArray(8) { l -> IO_CHAIN.drop(l + 1).sum() + 96 }
        private const val IO_PER_FRAME = 207
        // (option block byte + 32, bit, tag-18 source bit, count).
        private val OPT_FROM_TAG18 = listOf(
            intArrayOf(33, 1, 0, 11), intArrayOf(44, 1, 11, 8), intArrayOf(60, 1, 27, 9),
            intArrayOf(71, 1, 38, 2), intArrayOf(33, 2, 40, 1), intArrayOf(40, 3, 87, 1),
            intArrayOf(42, 3, 89, 7), intArrayOf(41, 4, 128, 32)
        )
        val PARTS = mapOf("EP4CE6" to "EP4CE6F17C8", "EP4CE6E22" to "EP4CE6E22C8",
            "EP4CE10" to "EP4CE10F17C8", "EP4CE10E22" to "EP4CE10E22C8")

        fun part(device: String): String =
            (PARTS[device.uppercase()] ?: PARTS.values.firstOrNull { it == device.uppercase() })
                ?: throw IllegalArgumentException("unsupported device $device (known: " +
                        "${PARTS.keys.joinToString()})")

        /** 32-bit sum of the CRAM and CFF bytes after their 12-byte headers. */
        fun checksum(img: Image): Long {
            var s = 0L
            // Bytes are summed as unsigned values, and the total wraps to 32 bits.
            for (i in 12 until img.cram.size) s += img.cram[i].toLong() and 0xFF
            for (i in 12 until img.cff.size) s += img.cff[i].toLong() and 0xFF
            return s and 0xFFFFFFFFL
        }

        /** Appends the frame's CRC16, little-endian. */
        fun frameWithCrc(d: ByteArray): ByteArray {
            val r = Rbf.crc16(d, xorOut = 0x7D9A)
            return d + byteArrayOf((r and 0xFF).toByte(), (r ushr 8).toByte())
        }

        /** Option block: template with the tag-18 spans, the checksum, the A/S flags and the optional EDCRC, plus its CRC16. */
        fun optionBlock(t18: ByteArray, checksum: Long, asm: Boolean, edcrc: Long?): ByteArray {
            val opt = OPT_TEMPLATE.copyOf()
            fun setBit(B: Int, bit: Int, v: Int) { opt[B] = ((opt[B].toInt() and (1 shl bit).inv()) or (v shl bit)).toByte() }
            // Each entry copies n bits starting at tag-18 bit src into the given bit of n
            // consecutive option bytes; for example (33, 1, 0, 11) fills bit 1 of bytes 1-11 from
            // tag-18 bits 0-10.
            for ((B, bit, src, n) in OPT_FROM_TAG18) for (i in 0 until n) {
                val v = (t18[(src + i) shr 3].toInt() shr ((src + i) and 7)) and 1
                setBit(B - 32 + i, bit, v)
            }
            // Checksum bit i goes into bit 0 of byte 9 + i.
            for (i in 0..31) opt[9 + i] = (opt[9 + i].toInt() or ((checksum ushr i) and 1).toInt()).toByte()
            if (asm) {
                // Assembly clears bit 1 of bytes 37 and 38.
                opt[37] = (opt[37].toInt() and 2.inv()).toByte()
                opt[38] = (opt[38].toInt() and 2.inv()).toByte()
            }
            if (edcrc != null) {
                // Bits 0-23 of the EDCRC go to bit 3 of option bytes 17-40 (49 - 32 onward), bits
                // 24-31 to bit 4 of bytes 1-8.
                for (i in 0..31) {
                    val (B, bit) = if (i < 24) (49 + i) to 3 else (33 + i - 24) to 4
                    setBit(B - 32, bit, ((edcrc ushr i) and 1).toInt())
                }
            }
            val r = Rbf.crc16(opt, xorOut = 0x7652)
            return opt + byteArrayOf((r and 0xFF).toByte(), (r ushr 8).toByte())
        }

        /** IO CSR frames: one bit lane per chain, chains aligned to the longest, each byte written four times. */
        fun iocsr(t21: ByteArray): ByteArray {
            // Six frames of 207 slots hold 1242 slots, enough for the longest chain of 1156.
            val data = Array(6) { ByteArray(208) }
            val longest = IO_CHAIN.max()
            for (l in IO_CHAIN.indices) {
                val n = IO_CHAIN[l]
                for (i in 0 until n) {
                    val b = IO_START[l] + i
                    if ((((t21[b shr 3].toInt() shr (b and 7)) and 1) != 0)) {
                        // Shorter chains are right-aligned to the longest (1156), so chain bit i
                        // lands at slot i + longest - n; slot 207 starts frame 1 at data byte 1.
                        val s = i + longest - n; val f = s / IO_PER_FRAME; val q = s % IO_PER_FRAME
                        // Byte 0 of each frame stays clear; chain l sets bit l, so the eight
                        // chains share one byte per slot.
                        data[f][q + 1] = (data[f][q + 1].toInt() or (1 shl l)).toByte()
                    }
                }
            }
            val o = ByteArrayOutputStream(5040)
            // Each frame is 208 data bytes plus a 2-byte CRC, each byte written four times: 6 *
            // 210 * 4 = 5040 bytes.
            for (d in data) for (x in frameWithCrc(d)) repeat(4) { o.write(x.toInt()) }
            return o.toByteArray()
        }

        /** CRC-16/X-25: reflected poly 0x8408, init 0xFFFF, final xor 0xFFFF. */
        fun crcX25(data: ByteArray): Int {
            var c = 0xFFFF
            for (x in data) {
                c = c xor (x.toInt() and 0xFF)
                repeat(8) { c = if (c and 1 != 0) (c ushr 1) xor 0x8408 else c ushr 1 }
            }
            return c xor 0xFFFF
        }

        /**
         * Replaces the part name in section 2 and the device="..." entry in section 36, adjusting the
         * length field 4 bytes before the preceding "output_files/" by the change in name length.
         */
        fun retarget(t: Map<Int, ByteArray>, part: String): Map<Int, ByteArray> {
            val stock = String(t[2]!!, Charsets.ISO_8859_1).trimEnd('\u0000')
            // If the template already names the part, the sections are returned unchanged.
            if (stock == part) return t
            val out = t.toMutableMap()
            out[2] = (part + "\u0000").toByteArray(Charsets.ISO_8859_1)
            val b = t[36]!!; val key = "device=\"$stock\"".toByteArray(Charsets.ISO_8859_1)
            val dv = indexOf(b, key, 0)
            if (dv >= 0) {
                // Looks for the length field 4 bytes before the nearest "output_files/" that ends
                // at or before the device entry.
                val j = lastIndexOf(b, "output_files/".toByteArray(Charsets.UTF_8), dv) - 4
                val nb = b.copyOfRange(0, dv) + "device=\"$part\"".toByteArray(Charsets.ISO_8859_1) +
                    b.copyOfRange(dv + key.size, b.size)
                val bb = ByteBuffer.wrap(nb).order(ByteOrder.LITTLE_ENDIAN)
                // For example, changing EP4CE6F17C8 to EP4CE10F17C8 adds 1 to this length.
                bb.putInt(j, bb.getInt(j) + part.length - stock.length)
                out[36] = nb
            }
            return out
        }

        private fun indexOf(h: ByteArray, n: ByteArray, from: Int): Int {
            outer@ for (i in from..h.size - n.size) {
                for (j in n.indices) if (h[i + j] != n[j]) continue@outer
                return i
            }
            return -1
        }

        private fun lastIndexOf(h: ByteArray, n: ByteArray, before: Int): Int {
            // A match must end at or before position before.
            outer@ for (i in minOf(before - n.size, h.size - n.size) downTo 0) {
                for (j in n.indices) if (h[i + j] != n[j]) continue@outer
                return i
            }
            return -1
        }

        private fun setBit(b: ByteArray, i: Long) {
            val k = (i shr 3).toInt(); b[k] = (b[k].toInt() or (1 shl (i and 7).toInt())).toByte()
        }

        private fun le16(v: Int) = byteArrayOf((v and 255).toByte(), ((v ushr 8) and 255).toByte())
        private fun le32(v: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array()
        fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    }
}
