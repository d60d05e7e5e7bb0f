/*
 * Reads a little-endian binary object stream. Every primitive read advances the shared cursor o. d
 * and dvec decode values stored as differences from the previous value of the same class and
 * field. ptr decodes object references, creating new objects with empty fields and queuing them by
 * class; finish then runs the registered body callback for each queued object, which reads its
 * fields and may create more. schema parses the class-name table in the trailer and returns the
 * type map and data length the constructor needs.
 */
package cysara.ep4ce6

import java.nio.ByteBuffer
import java.nio.ByteOrder

class PdbReader(val b: ByteArray, val types: Map<Int, String>, private val bodies: Map<String, (PdbReader, PdbObj) -> Unit>) {
var o = 0
private val le = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)

fun u8() = b[o++].toInt() and 0xff
/**
 * Reads at o, then moves o past the value; reading past the end of the array throws.
 */
fun i16(): Int { val v = le.getShort(o).toInt(); o += 2; return v }
fun u16(): Int { val v = le.getShort(o).toInt() and 0xffff; o += 2; return v }
fun i32(): Int { val v = le.getInt(o); o += 4; return v }
fun u32(): Long { val v = le.getInt(o).toLong() and 0xffffffffL; o += 4; return v }
@Suppress("unused") fun f32(): Float { val v = le.getFloat(o); o += 4; return v }
fun f64(): Double { val v = le.getDouble(o); o += 8; return v }

private val prev = HashMap<String, HashMap<String, Any?>>()
fun string(): String { val n = u32().toInt(); val s = String(b, o, n, Charsets.ISO_8859_1); o += n; return s }
/**
 * Adds the delta just read to the last value for this class and field, which starts at 0. Kind h
 * reads 16 bits and wraps into the signed 16-bit range, so 32767 plus 1 gives -32768.
 */
fun d(cls: String, f: String, kind: Char = 'i'): Long {
    val v: Long = if (kind == 'i') i32().toLong() else i16().toLong()
    val p = prev.getOrPut(cls) { HashMap() }
    var r = (p[f] as Long? ?: 0L) + v
    if (kind == 'h') r = Math.floorMod(r + 32768, 65536L) - 32768
    p[f] = r; return r
}

@Suppress("UNCHECKED_CAST")
fun dvec(cls: String, f: String, n: Long, fresh: Boolean = false): List<Long> {
    val p = prev.getOrPut(cls) { HashMap() }
    val base = if (fresh) null else p[f] as List<Long>?
    val out = ArrayList<Long>(n.toInt())
    for (i in 0 until n.toInt()) {
        val d = i32().toLong()
        // Element 0 is a delta from element 0 of the last vector stored for this field, unless
        // fresh is set; later elements are deltas from the previous element. Example: base [10,
        // ...] with deltas 2 and 3 gives [12, 15].
        val a = if (i == 0) (if (base != null && base.isNotEmpty()) base[0] else 0L) else out[i - 1]
        out.add(a + d)
    }
    if (out.isNotEmpty()) p[f] = out
    return out
}

fun <T> vec(f: () -> T): List<T> { val n = u32(); return List(n.toInt()) { f() } }

private val ptrPrev = hashMapOf<String, Long>()
private val ptrById = hashMapOf<String, MutableList<PdbObj>>()
private val ptrPending = hashMapOf<String, MutableList<PdbObj>>()
private val ptrRead = hashMapOf<String, Int>()
private val ptrStack = ArrayList<String>()
/**
 * Code 0 means null. Bit 0 marks an explicit type: two 16-bit values follow, the second a type id.
 * Bit 1 marks a reference: the code, read as a signed 32-bit value and shifted right by 2, is
 * added to the class's running id. Ids from 1 to the number created so far return that object; any
 * other id returns a FWD placeholder. Any other code creates a new object of type types[code >> 2]
 * and queues it.
 */
fun ptr(name: String): PdbObj? {
    var cls = name
    val code = u32()
    if (code == 0L) return null
    if (code and 1L != 0L) { u16(); val td = u16(); cls = types[td]!! }
    if (code and 2L != 0L) {
        val deltaId = if (code < 2147483648L) code shr 2 else (code - 4294967296L) shr 2
        val cur = (ptrPrev[cls] ?: 0L) + deltaId
        ptrPrev[cls] = cur
        val gid = ptrById[cls] ?: emptyList()
        return if (cur in 1..gid.size) gid[(cur - 1).toInt()] else PdbObj(FWD)
    }
    val gid = (code shr 2).toInt()
    val tid = types[gid]!!
    val obj = PdbObj(tid)
    ptrById.getOrPut(cls) { ArrayList() }.add(obj)
    // A class goes to the front of the stack only when it is not already there and has no unread
    // queued objects, so classes first met while a body runs are read after the current class is
    // drained.
    if (cls !in ptrStack && (ptrRead[cls] ?: 0) >= (ptrPending[cls]?.size ?: 0)) ptrStack.add(0, cls)
    ptrPending.getOrPut(cls) { ArrayList() }.add(obj)
    return obj
}

fun finish() {
    while (ptrStack.isNotEmpty()) {
        val cls = ptrStack.removeAt(0)
        val list = ptrPending[cls] ?: continue
        while ((ptrRead[cls] ?: 0) < list.size) {
            val obj = list[ptrRead[cls] ?: 0]; ptrRead[cls] = (ptrRead[cls] ?: 0) + 1
            val body = bodies[obj.cls] ?: error("no body for ${obj.cls}")
            body(this, obj)
            // counts tallies the bodies run for each class.
            counts[obj.cls] = (counts[obj.cls] ?: 0) + 1
        }
    }
}

val counts = HashMap<String, Int>()

companion object {
/** Parse the trailer schema table; returns (typeDescId -> class name, data end offset). */
fun schema(b: ByteArray, trailer: Int): Pair<Map<Int, String>, Int> {
    // Entries start two bytes into the trailer. Each has a 16-bit type id, a 32-bit name length n
    // at +18, and n - 1 name bytes at +22 with trailing NULs trimmed; the next entry starts 21 + n
    // bytes later.
    val t = ByteBuffer.wrap(b, b.size - trailer, trailer).order(ByteOrder.LITTLE_ENDIAN)
    val dataLen = b.size - trailer
    val tIds = LinkedHashMap<Int, String>()
    var off = 2
    while (off < trailer - 22) {
        val tid = t.getShort(dataLen + off).toInt() and 0xffff
        val n = t.getInt(dataLen + off + 18)
        val name = String(b, dataLen + off + 22, n - 1, Charsets.ISO_8859_1).trimEnd('\u0000')
        tIds[tid] = name; off += 21 + n
    }
    return tIds to dataLen
}
}
}
