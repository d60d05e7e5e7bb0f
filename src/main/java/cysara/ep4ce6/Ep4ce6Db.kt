package cysara.ep4ce6

import java.math.BigInteger
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.math.min
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/** Loads the ep4ce6 device database found under [root]. */
class Ep4ce6Db(val root: Path) {
    val db: Path = root.resolve("db/ep4ce6")

    val asmdb by lazy { Asmdb.load(db.resolve("asmdb.json")) }
    val elementNames: Map<Int, String> by lazy {
        json("dev_element_enum.json").jsonObject.entries.associate { (k, v) -> k.toInt() to v.jsonPrimitive.content }
    }
    val graph by lazy { RoutingGraph(Files.readAllBytes(root.resolve("raw/die1/ddb_cycloneive1_routing.ddb.raw"))) }
    val route by lazy { RouteBits(graph, Files.readAllBytes(root.resolve("raw/die1/ddb_cycloneive1_asm.ddb.raw")), elementNames) }
    val bitgen by lazy { Bitgen(asmdb, route) }

    /** Nodes keyed by (type,x,y,z,index). */
    val idx: Map<String, Int> by lazy {
        // Sized at twice the node count so that filling one entry per node does not trigger a
        // rehash.
        val m = HashMap<String, Int>(graph.size * 2)
        for (n in 0 until graph.size) {
            val t = graph.tmpl(n)
            // Fails if a template enum has no name; nodes sharing a key keep the last node number.
            m[key(elementNames[t.enum]!!, graph.x[n], graph.y[n], t.z, t.index)] = n
        }
        m
    }

    fun typeOf(n: Int): String = elementNames[graph.tmpl(n).enum]!!

    /** LAB block index for a tile (x, y), looked up as (1632-70*y, smallest LAB_LINE group bit of column x mod 1727). */
    val labIndex: (Int, Int) -> Int? by lazy {
        val first = HashMap<Int, Long>()                       // column x -> smallest group bit mod 1727
        for (n in 0 until graph.size) {
            if (typeOf(n) != "LAB_LINE") continue
            val x = graph.x[n]
            // Groups past the fanout count are taken as this node's extra bit groups; only those
            // bits feed the column's smallest value.
            for (g in route.groups[n].drop(graph.fanout(n).size))
                // 9999 only seeds the minimum; every a % 1727 is below 1727, so any real bit
                // replaces it.
                for (a in g) first[x] = min(first[x] ?: 9999L, (a % 1727))
        }
        val li = HashMap<Pair<Long, Long>, Int>()
        val lst = asmdb.blocks["LAB"]!!.jsonObject["block_lists"]!!.jsonObject["1"]!!.jsonArray.map { it.jsonPrimitive.long }
        // Each packed entry splits into the bits above 16 and the low 16 bits, e.g. 0x00050003
        // becomes (5, 3).
        lst.forEachIndexed { i, v -> li.putIfAbsent(Pair(v shr 16, v and 0xFFFF), i) }
        // The second pass overwrites every entry, so each (high, low) pair ends up mapped to its
        // last index in the list and the putIfAbsent pass has no lasting effect.
        lst.forEachIndexed { i, v -> li[Pair(v shr 16, v and 0xFFFF)] = i }
        // A LAB_LINE column with no extra group bits gives null, as does a (1632-70*y, bit) pair
        // missing from the block list, e.g. y=2 looks up row value 1492.
        val f: (Int, Int) -> Int? = { x, y -> first[x]?.let { li[Pair(1632L - 70 * y, it)] } }
        f
    }

    /** A json file of the db directory parsed as a [JsonElement]. */
    fun json(name: String): JsonElement = Json.parseToJsonElement(db.resolve(name).readText())
    fun has(name: String) = Files.exists(db.resolve(name))

    /** legal switch values for one (type,index[,block]) config group, or null if no such group exists. */
    fun legalValues(type: String, index: Int, block: String? = null): Set<Int>? {
        // The first group matching type, index and block wins; any later duplicates are ignored.
        for (g in asmdb.archGroups) {
            if (g["type"]!!.jsonPrimitive.content != type) continue
            if (g["index"]!!.jsonPrimitive.int != index) continue
            if (block != null && g["block"]!!.jsonPrimitive.content != block) continue
            // Only the first path's first entry is read, so its bits stand for the whole group.
            val m = g["paths"]!!.jsonArray[0].jsonArray[0].jsonObject
            val map = m["map_mux"]?.takeIf { it !is JsonNull }?.jsonObject
            // A bit slot marked -2 in map_mux is not a legal value; every other slot index is.
            return if (map != null) map["bits"]!!.jsonArray.withIndex().filter { it.value.jsonPrimitive.long != -2L }.map { it.index }.toSet()
            else m["bits"]!!.jsonArray.indices.toSet()
        }
        return null
    }

    companion object {
        fun key(t: String, x: Int, y: Int, z: Int, i: Int) = "$t $x $y $z $i"

        /** Converts JSON to plain values: objects -> insertion-ordered MutableMap, arrays -> MutableList,
         *  strings as String, other scalars as BigInteger, else Double, else Boolean; JsonNull -> null. */
        fun py(e: JsonElement?): Any? = when (e) {
            null, is JsonNull -> null
            is JsonPrimitive -> when {
                e.isString -> e.content
                else -> e.content.toBigIntegerOrNull() ?: e.content.toDoubleOrNull() ?: e.content.toBooleanStrictOrNull()
            }
            is JsonArray -> e.map { py(it) }.toMutableList()
            is JsonObject -> e.map { (k, v) -> k to py(v) }.toMap(LinkedHashMap())
        }

        /** Single-line JSON text with ', ' and ': ' separators. */
        fun dumps(v: Any?): String = buildString {
            fun go(v: Any?) {
                when (v) {
                    null -> append("null")
                    is String -> append(Json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(v)))
                    is List<*> -> append(v.joinToString(", ", "[", "]") { dumps(it) })
                    is Map<*, *> -> append(v.entries.joinToString(", ", "{", "}") { "\"${it.key}\": ${dumps(it.value)}" })
                    is Boolean -> append(if (v) "true" else "false")
                    else -> append(v.toString())    // numbers and any other value
                }
            }
            go(v)
        }

        /** Build a JsonElement from plain Kotlin (String/Int/Long/BigInteger/Double/Boolean/null, Map, Iterable). */
        fun toJson(v: Any?): JsonElement = when (v) {
            null -> JsonNull
            is String -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)   // Int/Long/BigInteger/Double all serialise via toString
            is Map<*, *> -> JsonObject(v.entries.associate { (k, x) -> k.toString() to toJson(x) })
            is Iterable<*> -> JsonArray(v.map { toJson(it) })
            else -> JsonPrimitive(v.toString())
        }

        /**
         * Booleans count as 1 and 0; any other type, including Double, throws.
         */
        fun big(v: Any?): BigInteger = when (v) { is BigInteger -> v; is Int -> BigInteger.valueOf(v.toLong()); is Long -> BigInteger.valueOf(v); is Boolean -> if (v) BigInteger.ONE else BigInteger.ZERO; else -> throw IllegalArgumentException("not an int: $v") }
    }
}
