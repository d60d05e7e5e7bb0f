package cysara.ep4ce6

import java.math.BigInteger
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.bufferedWriter
import kotlin.io.path.writeText
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Builds `chipdb-ep4ce6.bin` from a vendor device package.
 *
 *  1. unpacks the die files of the package into `raw/die1/`;
 *  2. parses the ASMDB (`ddb_cycloneive1_asmdb.ddb`) into the device database's `asmdb.json`;
 *  3. writes the routing-graph sidecar (`routing_graph/nodes.tsv`, one row per routing node);
 *  4. loads the Node→Node hops and generates `chipdb-ep4ce6.bin` from the database and those hops.
 */
object Ep4ce6Prepare {
    /**
     * All outputs (`raw/`, the database files, the `routing_graph/` sidecar, `chipdb-ep4ce6.bin`) are
     * written under [tree]. [check] is invoked between the steps.
     */
    fun prepare(tree: Path, qdz: Qdz, check: () -> Unit = {}): Unit {
        // 1. unpack the die files
        val die: Path = Files.createDirectories(tree.resolve("raw/die1"))
        // Each die file is written as <name>.raw, overwriting any earlier run's copy.
        for ((name: String, packed: ByteArray) in qdz.dieFiles()) {
            check()
            Files.write(die.resolve("$name.raw"), Ddb.unpack(packed))
        }
        // 2. the device database from the one ASMDB
        check()
        val db: Ep4ce6Db = Ep4ce6Db(tree)
        val enums: Map<String, Map<String, String>> = db.json("asmdb_enums.json").jsonObject.mapValues { (_, e) -> e.jsonObject.mapValues { (_, x) -> x.jsonPrimitive.content } }
        // The enum tables must be loaded before the ASMDB is parsed, since the parser takes them
        // as input; the .ddb file must already be unpacked by step 1.
        db.db.resolve("asmdb.json").writeText(pyJson(AsmdbParse.export(Files.readAllBytes(die.resolve("ddb_cycloneive1_asmdb.ddb.raw")), enums)))
        check()
        val nodesPath: Path = Files.createDirectories(db.db.resolve("routing_graph")).resolve("nodes.tsv")
        exportNodes(db, nodesPath)
        // 3. the Node→Node hops + the chip database
        check()
        // Hops are loaded only after nodes.tsv is written, and chipdb-ep4ce6.bin is written last,
        // so a check() that throws leaves no output file.
        val hops = NlspcHops.load(db, qdz)
        check()
        val outPath: Path = tree.resolve("chipdb-ep4ce6.bin")
        val bs = Ep4ce6Chipdb.generate(db, hops)
        Files.write(outPath, bs)
    }

    /**
     * Routing nodes, one row each: the integer id, the name `TYPE:X<x>Y<y>S<z>I<index>`, then the flat
     * fields type, x, y, z, index, length, direction and metal.
     */
    fun exportNodes(db: Ep4ce6Db, out: Path): Unit {
        val g: RoutingGraph = db.graph
        out.bufferedWriter().use { f ->
            f.write("id\tname\ttype\tx\ty\tz\ti\tlength\tdirection\tmetal\n")
            for (n in 0 until g.size) {
                val t: RoutingGraph.Template = g.tmpl(n)
                val typ: String = db.typeOf(n)
                f.write("$n\t$typ:X${g.x[n]}Y${g.y[n]}S${t.z}I${t.index}\t" + "$typ\t${g.x[n]}\t${g.y[n]}\t${t.z}\t${t.index}\t${t.length}\t${t.direction}\t${t.metal}\n")
            }
        }
    }

    /**
     * Serializes null, booleans, integers, strings, maps and iterables to single-line JSON text with
     * `, ` and `: ` separators; characters outside printable ASCII are written as `\uXXXX`.
     */
    fun pyJson(v: Any?): String {
        val sb: StringBuilder = StringBuilder()
        Ep4ce6Prepare.dump(v, sb)
        return sb.toString()
    }

    private fun dump(v: Any?, s: StringBuilder): Unit {
        when (v) {
            null -> s.append("null")
            is Boolean -> s.append(if (v) "true" else "false")
            is Int, is Long, is BigInteger -> s.append(v.toString())
            is String -> {
                s.append('"')
                for (c in v) {
                    if (c == '"') s.append("\\\"")
                    else if (c == '\\') s.append("\\\\")
                    else if (c == '\n') s.append("\\n")
                    else if (c == '\r') s.append("\\r")
                    else if (c == '\t') s.append("\\t")
                    else if (c == '\b') s.append("\\b")
                    else if (c == '\u000C') s.append("\\f")
                    else if (c < ' ' || c > '~') s.append("\\u%04x".format(c.code))
                    else s.append(c)
                }
                s.append('"')
            }
            is Map<*, *> -> {
                s.append('{')
                var first: Boolean = true
                for ((k, x) in v) {
                    // Separators are ", " and ": " with spaces, and nothing ends in a trailing
                    // comma; an empty map or list yields {} or [].
                    if (!first) s.append(", ")
                    first = false
                    // Keys always go out as JSON strings via toString(), so integer or null keys
                    // become "1" or "null"; two keys with the same text would both be written.
                    dump(k.toString(), s)
                    s.append(": ")
                    dump(x, s)
                }
                s.append('}')
            }
            is Iterable<*> -> {
                s.append('[')
                var first: Boolean = true
                for (x in v) {
                    if (!first) s.append(", ")
                    first = false
                    dump(x, s)
                }
                s.append(']')
            }
            else -> throw IllegalArgumentException("pyJson: ${v::class}")
        }
    }
}
