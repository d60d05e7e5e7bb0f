package cysara.ep4ce6

import java.io.ByteArrayOutputStream

// Minimal writer for a BBA-style blob: little-endian u8/u16/u32, 32-bit
// relative references and a trailing table of null-terminated strings.
internal class BbaBlob {
    private var buffer = ByteArray(1 shl 22)
    var pos = 0
        private set
    private val strRefs = ArrayList<Pair<Int, String>>()              // backref slot positions -> strings

    private fun room(n: Int) {
        // Grows to at least double size, so a run of small writes copies the buffer a logarithmic
        // number of times.
        if (pos + n > buffer.size) buffer = buffer.copyOf(maxOf(buffer.size * 2, pos + n))
    }

    fun u8(v: Int) { room(1); buffer[pos++] = v.toByte() }
    fun u16(v: Int) {
        room(2)
        buffer[pos] = (v and 0xff).toByte(); buffer[pos + 1] = ((v shr 8) and 0xff).toByte(); pos += 2
    }
    fun u32(v: Long) = u32(v.toInt())
    fun u32(v: Int) {
        room(4)
        for (i in 0..3) buffer[pos + i] = ((v shr (8 * i)) and 0xff).toByte(); pos += 4
    }

    /**
     * Offset is relative to the slot itself: writing at 100 a ref to 40 stores -60.
     */
    fun ref(at: Int) { u32(at - pos) }
    fun slice(at: Int, n: Int) { ref(at); u32(n) }

    private val named = HashMap<String, Int>()        // label name -> absolute position, from label()
    private val namedRefs = ArrayList<Pair<Int, String>>()  // backref slot positions -> label name, from ref(String)

    /** Marks the current position so that [ref] by name can point at it. */
    fun label(name: String) { named[name] = pos }

    /** 32-bit backref, relative to the slot, to a position registered via [label]; resolved in [bytes]. */
    fun ref(name: String) { namedRefs.add(pos to name); u32(0) }

    /**
     * Writes a placeholder; the real offset is patched in bytes once the string table lands after
     * the data.
     */
    fun str(s: String) { strRefs.add(pos to s); u32(0) }

    fun bytes(): ByteArray {
        val strOffsets = HashMap<String, Int>()
        val trailer = ByteArrayOutputStream()
        for ((_, s) in strRefs) {
            // A repeated string is written again, but the map keeps only its last offset, so every
            // slot points at that copy.
            strOffsets[s] = pos + trailer.size()
            trailer.write(s.toByteArray(Charsets.ISO_8859_1))
            trailer.write(0)
        }

        val total = pos + trailer.size()
        val out = buffer.copyOf(total)
        trailer.toByteArray().copyInto(out, pos)

        fun patch(at: Int, target: Int) {
            val v = target - at
            for (i in 0..3) out[at + i] = ((v ushr (8 * i)) and 0xff).toByte()
        }
        for ((at, s) in strRefs) patch(at, strOffsets[s]!!)
        // An unknown label yields the value -1 minus the slot position rather than an error.
        for ((at, name) in namedRefs) patch(at, named[name] ?: -1)
        return out
    }
}
