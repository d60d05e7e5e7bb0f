/*
 * Turns a JSON database of configuration-bit groups into bit addresses and values, in two ways: a
 * lazily built table of what each group instance can touch, and an encoder from logical settings
 * to an address-to-bit map. Both paths go through select. select sends CALC groups to calcSelect,
 * which relocates relative addresses using per-block lists. Other groups go to groupSelect, which
 * walks a chain of muxes through muxSelect. Two caches are shared: per-instance Block records, and
 * a companion-wide identity cache of parsed integer arrays guarded by synchronization.
 */
package cysara.ep4ce6

import java.math.BigInteger
import java.nio.file.Path
import java.util.IdentityHashMap
import kotlin.io.path.readText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * Both archGroups and blocks are read at construction, so a root missing either key fails with a
 * NullPointerException here, not later.
 */
class Asmdb(val json: JsonObject) {
    val archGroups = json["arch_groups"]!!.jsonArray.map { it.jsonObject }
    val blocks = json["blocks"]!!.jsonObject

    /**
     * For DUMB groups inst is the position in the group's bits array; for other groups it is the
     * instance number passed to select.
     */
    data class Key(val block: String, val type: String, val index: Int, val inst: Int)
    sealed interface Entry { val key: Key }
    /**
     * inv is true when the group's arch_value is 0; encode then XORs the written bit with 1.
     */
    data class Dumb(override val key: Key, val addr: Long, val inv: Boolean) : Entry
    /**
     * The second element of each pair is the pair's position in the value-0 selection list, not
     * the bit value.
     */
    data class Direct(override val key: Key, val bits: List<Pair<Long, Int>>, val inv: Boolean) : Entry
    /**
     * cands holds, for each domain value that selected without an exception, its masked
     * address/bit pairs; addrs is the sorted, de-duplicated union of those addresses.
     */
    data class Cand(override val key: Key, val cands: List<Pair<Int, List<Pair<Long, Int>>>>, val addrs: List<Long>) : Entry

    /**
     * Built on first access and then reused; encode does not depend on it.
     */
    val table: List<Entry> by lazy { buildTable() }

    private fun buildTable(): List<Entry> {
        val t = ArrayList<Entry>()
        for (g in archGroups) {
            val k0 = Triple(g["block"]!!.jsonPrimitive.content, g["type"]!!.jsonPrimitive.content, g["index"]!!.jsonPrimitive.long)
            if (g["cls"]!!.jsonPrimitive.content == "ARCH_GROUP_DUMB") {
                // Invalid entries are skipped but still advance i, so inst keeps the same position
                // that encode later looks up with pyGet.
                for ((i, f) in g.ints("bits").withIndex()) {
                    if (valid(f)) t.add(Dumb(Key(k0.first, k0.second, k0.third.toInt(), i), f and MASK, g.readLong("arch_value") == 0L))
                }
                continue
            }
            // Non-DUMB groups whose paths key is missing or empty add nothing to the table.
            val paths = g["paths"]?.jsonArray ?: continue
            if (paths.isEmpty()) continue
            for (inst in instances(g)) {
                val key = Key(k0.first, k0.second, k0.third.toInt(), inst)
                // A null domain means the first mux has too many bits to enumerate, so only the
                // value-0 selection is recorded.
                val dom = domain(g, path(g, inst))
                if (dom == null) {
                    // Inversion comes from the first data entry only; with no data it defaults to
                    // false.
                    val inv = g["data"]?.jsonArray?.let { it.isNotEmpty() && it[0].jsonObject.readLong("arch_value") == 0L } ?: false
                    val list = select(g, inst, 0).mapIndexedNotNull { i, (b, v) -> if (valid(b)) Pair(b and MASK, i) else null }
                    t.add(Direct(key, list, inv))
                } else {
                    val cands = ArrayList<Pair<Int, List<Pair<Long, Int>>>>()
                    // A sorted set gives addrs ascending order with each address once.
                    val addrs = sortedSetOf<Long>()
                    for (v in dom) {
                        // A value is dropped from cands if the selection throws. This happens on
                        // an index out of range, an unknown mux class, or a value too big for
                        // intValueExact.
                        val sel = try {
                            select(g, inst, v).filter { valid(it.first) }.map { Pair(it.first and MASK, it.second) }
                        } catch (e: IndexOutOfBoundsException) {
                            continue
                        } catch (e: IllegalArgumentException) {
                            continue
                        } catch (e: ArithmeticException) {
                            continue
                        }
                        for (it in sel) addrs.add(it.first)
                        cands.add(Pair(v, sel))
                    }
                    t.add(Cand(key, cands, addrs.toList()))
                }
            }
        }
        return t
    }

    /**
     * Lists the input values the path's first mux accepts. For SIMPLE_MUX bits [5,-2,7] it gives
     * [0,2], since -2 entries are excluded. Any unlisted class with 3 bits gives 0..7; with 11
     * bits it gives null.
     */
    private fun domain(g: JsonObject, path: Int): List<Int>? {
        val p = g["paths"]!!.jsonArray[path].jsonArray
        // An empty path, or one whose first mux is null, accepts only 0.
        if (p.isEmpty() || p[0] is JsonNull) return listOf(0)
        val m = p[0].jsonObject
        val c = m["cls"]!!.jsonPrimitive.content
        val map = m["map_mux"].obj()
        return when {
            c.startsWith("MAPPED") && map != null -> map.ints("bits").withIndex().filter { it.value != -2L }.map { it.index }
            c == "HETEROGENEOUS_ENCODED_MUX" -> m.ints("bits2").withIndex().filter { it.value != -2L }.map { it.index }
            c == "SIMPLE_MUX" || c == "LABELED_SIMPLE_MUX" -> m.ints("bits").withIndex().filter { it.value != -2L }.map { it.index }
            c == "DECISION_MUX" -> listOf(0, 1)
            else -> {
                val n = m.ints("bits").size
                if (n > 10) null else (0 until (1 shl n)).toList()
            }
        }
    }

    /**
     * CALC groups have nInstances instances; every other group has one instance per path index.
     */
    private fun instances(g: JsonObject): IntRange = if (g["cls"]!!.jsonPrimitive.content == "ARCH_GROUP_CALC") 0 until nInstances(g) else g["paths"]!!.jsonArray.indices

    fun select(g: JsonObject, inst: Int, v: Int): List<Pair<Long, Int>> = select(g, inst, BigInteger.valueOf(v.toLong()))
    fun select(g: JsonObject, inst: Int, v: BigInteger): List<Pair<Long, Int>> = when (g["cls"]!!.jsonPrimitive.content) {
        "ARCH_GROUP_CALC" -> calcSelect(g, inst, v)
        else -> groupSelect(g, inst, v)
    }

    /**
     * For CALC groups the path comes from group_index_map, defaulting to path 0; otherwise the
     * instance number is the path index.
     */
    private fun path(g: JsonObject, inst: Int): Int = if (g["cls"]!!.jsonPrimitive.content == "ARCH_GROUP_CALC")
        g.obj("group_index_map")?.let { pyGet(it.ints("bits"), inst).toInt() } ?: 0
    else inst

    /**
     * MAPPED classes first translate v through map_mux and then act as SIMPLE_MUX or ENCODED_MUX;
     * HETEROGENEOUS translates through bits2. Example for ENCODED_MUX: bits [10,11,-2,13] with v=5
     * give (10,1),(11,0),(13,0), because the bit index counts the skipped -2 entry.
     */
    private fun muxSelect(m: JsonObject, value: BigInteger): List<Pair<Long, Int>> {
        var c = m["cls"]!!.jsonPrimitive.content
        var v = value
        val bits = m.ints("bits")
        val map = m["map_mux"].obj()
        if (c.startsWith("MAPPED") && map != null) { v = BigInteger.valueOf(pyGet(map.ints("bits"), v.intValueExact())); c = if (c == "MAPPED_SIMPLE_MUX") "SIMPLE_MUX" else "ENCODED_MUX" }
        if (c == "HETEROGENEOUS_ENCODED_MUX") { v = BigInteger.valueOf(pyGet(m.ints("bits2"), v.intValueExact())); c = "ENCODED_MUX" }
        return when (c) {
            "DECISION_MUX" -> { val h = bits.size / 2; val bit = (if (v.signum() == 0) m.readLong("lower") else m.readLong("upper")).toInt(); bits.drop(h).map { Pair(it, bit) } }
            "ENCODED_MUX", "ENCODED_BANK_MUX", "RAM_MUX" -> bits.withIndex().filter { it.value != -2L }.map { Pair(it.value, if (v.testBit(it.index)) 1 else 0) }
            "SIMPLE_MUX", "LABELED_SIMPLE_MUX" -> bits.withIndex().filter { it.value != -2L }.map { Pair(it.value, if (BigInteger.valueOf(it.index.toLong()) == v) 1 else 0) }
            else -> throw IllegalArgumentException(c)
        }
    }

    /**
     * Walks the path's muxes in order, feeding each the current value. If data[j] has arch_value
     * 0, every output bit of that mux is inverted. A non-null next map translates the value for
     * the following mux.
     */
    fun groupSelect(g: JsonObject, path: Int, value: BigInteger): List<Pair<Long, Int>> {
        val out = ArrayList<Pair<Long, Int>>()
        val data = g["data"]?.jsonArray ?: JsonArray(emptyList())
        var v = value
        // A negative path counts from the end, as pyGet does.
        for ((j, mj) in g["paths"]!!.jsonArray.pyGetJ(path).jsonArray.withIndex()) {
            // A null mux is skipped before the next mapping is applied, so the value passes to the
            // following mux unchanged.
            if (mj is JsonNull) continue
            val d = if (j < data.size) data[j].jsonObject else null
            val inv = d != null && d.readLong("arch_value") == 0L
            for ((b, vv) in muxSelect(mj.jsonObject, v)) out.add(Pair(b, vv xor (if (inv) 1 else 0)))
            val next = d?.get("next").obj() ?: continue
            v = BigInteger.valueOf(pyGet(next.ints("bits"), v.intValueExact()))
            // A mapped value of -5 ends the walk early.
            if (v == BigInteger.valueOf(-5)) break
        }
        return out
    }

    /**
     * Missing or JSON-null lists become null; a missing num_ram_cols becomes 0.
     */
    private class Block(val blockList1: List<Long>?, val blockList3: List<Long>?, val cols: Long)
    private val blockCache = HashMap<String, Block>()
    private fun block(name: String) = blockCache.getOrPut(name) {
        val blk = blocks[name]!!.jsonObject
        val lists = blk["block_lists"]!!.jsonObject
        Block(
            lists["1"]?.takeIf { it !is JsonNull }?.jsonArray?.map { it.jsonPrimitive.long },
            lists["3"]?.takeIf { it !is JsonNull }?.jsonArray?.map { it.jsonPrimitive.long },
            blk["num_ram_cols"]?.jsonPrimitive?.long ?: 0)
    }

    fun calcAddr(name: String, inst: Int, a: Long): Long? = calcAddr(block(name), inst, a)

    /** Number of physical instances of the named block. */
    fun blockInstances(name: String): Int { val b = block(name); return (b.blockList1?.takeIf { it.isNotEmpty() } ?: b.blockList3)?.size ?: 0 }

    /**
     * A negative a that has every bit of 0xC0000000 set is rejected. Any other negative a is
     * offset by blockList3[inst] and wrapped to 32 bits. A non-negative a uses org's upper and
     * lower 16 bits. For example, org=0x00020003, n=10 and a=25 give (2+2)*10+3+5=48.
     */
    private fun calcAddr(blk: Block, inst: Int, a: Long): Long? {
        if (a < 0) {
            if ((a and 0xC0000000L) == 0xC0000000L) return null
            val l3 = blk.blockList3
            return ((a and MASK) + (if (l3 != null && l3.isNotEmpty()) pyGet(l3, inst) else 0L)) and MASK
        }
        val l1 = blk.blockList1 ?: return null
        val org = pyGet(l1, inst); val n = blk.cols
        // If cols is 0, floorDiv throws ArithmeticException; select's callers catch it and skip
        // the group.
        return ((org shr 16) + Math.floorDiv(a, n)) * n + (org and 0xFFFF) + Math.floorMod(a, n)
    }

    /**
     * The path and the relocation offset are looked up separately, so offset_index_map can remap
     * which block instance receives the addresses; pairs that calcAddr rejects are dropped.
     */
    fun calcSelect(g: JsonObject, inst: Int, v: BigInteger): List<Pair<Long, Int>> {
        val blk = block(g["block"]!!.jsonPrimitive.content)
        val path = g.obj("group_index_map")?.let { pyGet(it.ints("bits"), inst).toInt() } ?: 0
        val off = g.obj("offset_index_map")?.let { pyGet(it.ints("bits"), inst).toInt() } ?: inst
        val sel = groupSelect(g, path, v)
        return sel.mapNotNull { (a, b) -> calcAddr(blk, off, a)?.let { Pair(it, b) } }
    }

    /**
     * Unlike blockInstances, this picks blockList1 even when it is empty, and throws if both lists
     * are null.
     */
    fun nInstances(g: JsonObject): Int = g.obj("group_index_map")?.let { it.ints("bits").size } ?: run {
        val b = block(g["block"]!!.jsonPrimitive.content)
        (b.blockList1 ?: b.blockList3)!!.size
    }

    /** settings: value entries set a key by choosing a path / mux value; raw entries are explicit address->value bits applied separately. */
    sealed interface Setting { data class Value(val value: BigInteger) : Setting { constructor(v: Int) : this(BigInteger.valueOf(v.toLong())) }; data class Raw(val bits: List<Pair<Long, Int>>) : Setting }

    /**
     * Later settings overwrite earlier bits at the same address, while LinkedHashMap keeps
     * first-insertion order. A Value key is encoded through every group sharing its block, type
     * and index; a key with no such group adds nothing.
     */
    fun encode(settings: Map<Key, Setting>): Map<Long, Int> {
        val img = LinkedHashMap<Long, Int>()
        val groups = archGroups.groupBy { Triple(it["block"]!!.jsonPrimitive.content, it["type"]!!.jsonPrimitive.content, it["index"]!!.jsonPrimitive.long) }
        for ((k, v) in settings) {
            if (v is Setting.Raw) { for ((b, x) in v.bits) img[b] = x; continue }
            val value = (v as Setting.Value).value
            for (g in groups[Triple(k.block, k.type, k.index.toLong())].orEmpty()) {
                if (g["cls"]!!.jsonPrimitive.content == "ARCH_GROUP_DUMB") {
                    val f = pyGet(g.ints("bits"), k.inst)
                    // Only value.toInt() is written, XORed with 1 for inverted groups.
                    if (valid(f)) img[f and MASK] = value.toInt() xor (if (g.readLong("arch_value") == 0L) 1 else 0)
                    continue
                }
                // Selections that throw are skipped silently, as in buildTable.
                val sel = try {
                    select(g, k.inst, value)
                } catch (e: IndexOutOfBoundsException) {
                    continue
                } catch (e: IllegalArgumentException) {
                    continue
                } catch (e: ArithmeticException) {
                    continue
                }
                for ((a, b) in sel) if (valid(a)) img[a and MASK] = b
            }
        }
        return img
    }

    private fun JsonObject.readLong(k: String): Long = this[k]!!.jsonPrimitive.long
    /**
     * The cache is keyed by JsonElement identity, so each array object is parsed once. Access is
     * synchronized because the cache lives in the companion and is shared by all instances.
     */
    private fun JsonObject.ints(k: String): List<Long> { val e = this[k]; return if (e == null || e is JsonNull) emptyList() else synchronized(intsCache) { intsCache.getOrPut(e) { e.jsonArray.map { it.jsonPrimitive.long } } } }
    private fun JsonObject.obj(k: String): JsonObject? = this[k].obj()
    private fun JsonElement?.obj(): JsonObject? = if (this == null || this is JsonNull) null else this.jsonObject
    companion object {
        /**
         * MASK keeps the low 32 bits of an address.
         */
        const val NBITS = 2856458L; const val MASK = 0xFFFFFFFFL
        // Parsed integer lists, shared across instances and keyed by element identity.
        private val intsCache = IdentityHashMap<JsonElement, List<Long>>()
        /**
         * Reads the whole file into memory before parsing.
         */
        fun load(path: Path) = Asmdb(Json.parseToJsonElement(path.readText()).jsonObject)
        /**
         * The address is masked to 32 bits first. It passes if it is below NBITS, if its top 4
         * bits equal 0xA, or if its top 8 bits equal 0x88.
         */
        fun valid(f: Long): Boolean { val a = f and MASK; return a < NBITS || (a ushr 28) == 0xAL || (a ushr 24) == 0x88L }
        // Python-style indexing: negative indices count from the end.
        fun <T> pyGet(list: List<T>, i: Int): T = list[if (i < 0) list.size + i else i]
        private fun JsonArray.pyGetJ(i: Int) = this[if (i < 0) size + i else i]
    }
}
