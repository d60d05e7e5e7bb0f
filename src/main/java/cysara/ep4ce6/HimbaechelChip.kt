/*
 * Builds an in-memory model of a tile grid and packs it into one binary blob: interned strings,
 * tile types with bels, wires and pips, node shapes, cell timing, pip classes and package pads.
 * Call readConstids first, then create tile types and place them with setTileType before addNode,
 * since addNode finds each wire through the tile type at its coordinates. All names become ints
 * through the shared strs table. serialise writes inner arrays first and keeps their positions,
 * then writes the tables that point at them, and ends with the chip_info record.
 */
package cysara.ep4ce6

import java.nio.file.Files
import java.nio.file.Path

class HimbaechelChip(val uarch: String, val name: String, val width: Int, val height: Int) {
    /**
     * Each distinct string maps to its insertion order, so ids are dense; the empty string is
     * pre-seeded as 0, so the first real string gets 1.
     */
    val strs = LinkedHashMap<String, Int>().apply { this[""] = 0 }
    /**
     * Ids below this value come from the constids file; ids from here up are written as extra
     * strings in serialise.
     */
    var knownIds = 1

    /**
     * Returns the existing id, or assigns the current size; e.g. with {"":0,"A":1}, a new "B" gets
     * 2.
     */
    fun id(s: String): Int = strs.getOrPut(s) { strs.size }

    /**
     * Each X(name) line must intern to exactly the next id from 1, so file order must match and
     * every name must be new, or the check fails. After three entries knownIds is 4.
     */
    fun readConstids(file: Path) {
        var expected = 1
        for (line in Files.readAllLines(file, Charsets.UTF_8)) {
            val l = line.trim()
            if (l.startsWith("X("))
                // "X( LUT )" becomes " LUT )" after substring(2), then " LUT ", then "LUT".
                check(id(l.substring(2).removeSuffix(")").trim()) == expected++)
        }
        knownIds = expected
    }

    val tileTypes = ArrayList<TileType>()
    private val tileTypeIdx = HashMap<String, Int>()

    /**
     * Tile type index per grid cell in row-major order (y * width + x); -1 until setTileType
     * assigns one.
     */
    private val tileType = IntArray(width * height) { -1 }
    /**
     * Per grid cell, three ints per tile wire index: a filler triple, a root entry holding the
     * node shape index, or an offset back to the root plus the root's wire index.
     */
    private val wireToNode = Array(width * height) { IntList() }

    /**
     * Wire names resolve to local indices through wire2idx, so wires must exist before pips or bel
     * pins that name them, or the !! lookups throw.
     */
    inner class TileType(val typeName: Int) {
        val bels = ArrayList<Bel>()
        val wires = ArrayList<Wire>()

        val wire2idx = HashMap<Int, Int>()
        /**
         * Flat triples (src wire index, dst wire index, pip class index); pip p occupies entries
         * 3p to 3p+2.
         */
        val pips = IntList()

        fun createWire(name: String, type: String = "") {
            val wire = Wire(id(name), id(type)).also{ id("") }
            wire2idx[wire.name] = wires.size
            wires.add(wire)
        }
        fun createPip(src: String, dst: String, timingClass: String) {
            val s = wire2idx[id(src)]!!
            val d = wire2idx[id(dst)]!!
            // The pip index is the number of triples so far; after 2 pips n is 6, so p is 2.
            val p = pips.n / 3
            pips.add(s); pips.add(d); pips.add(pipClassIdx(timingClass))
            wires[s].down.add(p)
            wires[d].up.add(p)
        }
        fun createBel(name: String, type: String, z: Int): Bel =
            Bel(bels.size, id(name), id(type), z).also { bels.add(it) }

        /**
         * The bel gets (pin id, wire index, dir), and the wire gets the pair (bel index, pin id),
         * so belPins holds two ints per pin.
         */
        fun addBelPin(bel: Bel, pin: String, wire: String, dir: Int) {
            val p = id(pin)
            val w = wire2idx[id(wire)]!!
            bel.pins.add(intArrayOf(p, w, dir))
            wires[w].belPins.add(bel.index)
            wires[w].belPins.add(p)
        }
    }
    class Wire(val name: Int, val type: Int) {
        val up = IntList(); val down = IntList(); val belPins = IntList()
    }
    class Bel(val index: Int, val name: Int, val type: Int, val z: Int) {
        val pins = ArrayList<IntArray>()
    }
    // growable int array; n is the number of used entries in a
    class IntList {
        var a = IntArray(4)
        var n = 0

        fun add(v: Int) {
            // Doubles capacity when full (4, 8, 16…); slots at index n and above are unused.
            if (n == a.size) a = a.copyOf(n * 2)
            a[n++] = v
        }
    }
    /**
     * Pins are created on first mention and keep that order in pinData until serialise sorts them.
     */
    inner class CellTiming(val typeVariant: Int) {
        val pinData = LinkedHashMap<String, Pin>()
        private fun pin(p: String) = pinData.getOrPut(p){ Pin(id(p)) }

        fun addCombArc(from: String, to: String, delay: Long) {
            pin(to).comb.add(longArrayOf(id(from).toLong(), delay))
        }
        fun addSetupHold(clock: String, input: String, setup: Long, hold: Long) {
            pin(input).reg.add(longArrayOf(id(clock).toLong(), setup, hold, 0))
            // Bit 0 of flags marks a pin used as a clock by a setup/hold or clock-to-output arc.
            pin(clock).flags = pin(clock).flags or 1
        }
        fun addClockOut(clock: String, output: String, delay: Long) {
            // Clock-to-output arcs reuse the reg layout with setup and hold zero; setup/hold arcs
            // leave clkToQ zero.
            pin(output).reg.add(longArrayOf(id(clock).toLong(), 0, 0, delay))
            pin(clock).flags = pin(clock).flags or 1
        }
        inner class Pin(val pin: Int){
            var flags = 0
            val comb = ArrayList<LongArray>()  // (pin, delay)
            val reg = ArrayList<LongArray>()   // (clock_pin, setup, hold, clkToQ)
        }
    }
    private val pipDelay = HashMap<Int, Long>()
    private var gradeName = 0

    /**
     * The empty name maps to -1; other names get dense indices in first-use order.
     */
    fun pipClassIdx(name: String): Int =
        if (name == "") -1 else pipClasses.getOrPut(name){ pipClasses.size }

    fun setPipClass(name: String, delay: Long) { pipDelay[pipClassIdx(name)] = delay }
    fun setSpeedGrade(name: String){ gradeName = id(name) }

    fun setTileType(x: Int, y: Int, name: String) { tileType[y * width + x] = tileTypeIdx[name]!! }

    fun createTileType(name: String): TileType {
        val tt = TileType(id(name))
        tileTypeIdx[name] = tileTypes.size
        tileTypes.add(tt)
        return tt
    }

    /**
     * The first (x, y, wire name) entry is the root. The shape stores each wire's offset from the
     * root and its tile-local index; a root at (2,3) and a wire at (4,3) give offsets (0,0) and
     * (2,0). Identical shapes share one index.
     */
    fun addNode(wires: List<Triple<Int, Int, String>>) {
        val x0 = wires[0].first
        val y0 = wires[0].second
        val shape = IntArray(3 * wires.size)
        for ((i, w) in wires.withIndex()) {
            shape[3*i] = w.first - x0
            shape[3*i+1] = w.second - y0
            shape[3*i+2] = tileTypes[tileType[w.second * width + w.first]].wire2idx[id(w.third)]!!
        }
        val idx = nodeShapeIdx.getOrPut(shape.asList()) {
            nodeShapes.add(shape); nodeShapes.size - 1
        }

        for ((i, w) in wires.withIndex()) {
            val t = wireToNode[w.second * width + w.first]
            val wi = shape[3*i+2]
            // Pads the table with filler triples up to this wire's slot, so wires never joined to
            // a node stay MODE_TILE_WIRE.
            while (3 * wi >= t.n) {
                t.add(MODE_TILE_WIRE); t.add(0); t.add(0)
            }
            // A wire can belong to only one node.
            check(t.a[3 * wi] == MODE_TILE_WIRE) { "attempting to add wire to multiple nodes!" }
            if (i == 0) {
                t.a[3 * wi] = MODE_IS_ROOT
                // The shape index is split into 16-bit halves; 70000 becomes 4464 and 1.
                t.a[3 * wi + 1] = idx and 0xFFFF
                t.a[3 * wi + 2] = (idx shr 16) and 0xFFFF
            } else {
                // Non-root wires store the negated shape offset, which points back to the root,
                // plus the root's local wire index (shape[2]).
                t.a[3 * wi] = x0 - w.first
                t.a[3 * wi + 1] = y0 - w.second
                t.a[3 * wi + 2] = shape[2]
            }
        }
    }

    val pipClasses = LinkedHashMap<String, Int>()
    val cellTypes = ArrayList<CellTiming>()
    /** Timing data of one cell type, named by its constid. */
    fun addCellVariant(name: String): CellTiming = CellTiming(id(name)).also { cellTypes.add(it) }
    private val nodeShapes = ArrayList<IntArray>()
    /**
     * Maps a shape's contents to its position in nodeShapes, so equal shapes are stored once.
     */
    private val nodeShapeIdx = HashMap<List<Int>, Int>()
    private val pkgName = ArrayList<Int>()
    private val pads = ArrayList<IntArray>()

    fun createPackage(name: String) { pkgName.add(id(name)) }
    fun createPad(pin: String, tile: String, bel: String, function: String, bank: Int) {
        pads.add(intArrayOf(id(pin), id(tile), id(bel), id(function), bank, 0))
    }

    /**
     * Each section's contents are written before the records that point to them, using positions
     * read from o.pos. The ref written first names the chip_info label written last.
     */
    fun serialise(): ByteArray {
        val o = BbaBlob()
        o.ref("chip_info")

        // ---- deduped wire tables ----
        val tileShapes = ArrayList<IntArray>()
        val tileShapeIdx = HashMap<List<Int>, Int>()
        val shapeOf = IntArray(width * height)
        // A cell's used node-table entries form its tile shape, and cells with equal contents
        // share one index in shapeOf.
        for (i in 0 until width * height) {
            val t = wireToNode[i]
            val s = t.a.copyOf(t.n)
            shapeOf[i] = tileShapeIdx.getOrPut(s.asList()) {
                tileShapes.add(s); tileShapes.size - 1
            }
        }

        // ---- write phases, innermost-first ----

        // timing value: the same value written as four u32s
        fun writeTv(v: Long) { repeat(4) { o.u32(v) } }
        // An odd count gets one zero u16 appended, so the data stays a multiple of four bytes.
        fun writeU16s(v: IntArray) { for (x in v) o.u16(x); if (v.size % 2 != 0) o.u16(0) }

        // ---- per tile-type: bels/wires/pips ----
        val ttPos = tileTypes.map { tt ->
            // bel pins: u32 triples (pin, wire, dir)
            val belPins = tt.bels.map { b ->
                if (b.pins.size > 1) b.pins.sortBy { it[0] }
                Pair(o.pos, b.pins).also { for (p in b.pins) { o.u32(p[0]); o.u32(p[1]); o.u32(p[2]) } }
            }
            // wire lists concat
            val wl = tt.wires.map { w ->
                val up = o.pos; for (i in 0 until w.up.n) o.u32(w.up.a[i])
                val dn = o.pos; for (i in 0 until w.down.n) o.u32(w.down.a[i])
                val bp = o.pos; for (i in 0 until w.belPins.n) o.u32(w.belPins.a[i])
                intArrayOf(up, dn, bp)
            }
            // bel tuples
            val bels = o.pos
            for ((i, b) in tt.bels.withIndex()) {
                o.u32(b.name); o.u32(b.type); o.u16(b.z); o.u16(0); o.u32(0); o.u32(0); o.u32(0)
                // The slice count is the number of pins, not the number of u32s.
                o.slice(belPins[i].first, b.pins.size); o.u32(0)
            }
            // wire tuples
            val wires = o.pos
            for ((i, w) in tt.wires.withIndex()) {
                o.u32(w.name); o.u32(w.type); o.u32(0); o.u32(0); o.u32(0); o.u32(-1)
                o.slice(wl[i][0], w.up.n); o.slice(wl[i][1], w.down.n)
                // belPins holds two ints per entry, so the slice counts pairs.
                o.slice(wl[i][2], w.belPins.n / 2)
            }
            // pip tuples (u32 concat, 6 u32 each)
            val pips = o.pos
            for (p in 0 until tt.pips.n / 3) {
                o.u32(tt.pips.a[3 * p]); o.u32(tt.pips.a[3 * p + 1]); o.u32(0)
                o.u32(0); o.u32(tt.pips.a[3 * p + 2]); o.u32(0)
            }
            // The fourth position is taken after the pips and is written with count zero in the
            // tile type record.
            intArrayOf(bels, wires, pips, o.pos)
        }

        // node and tile shapes: u16 data, padded to an even count
        val nsPos = nodeShapes.map { s -> o.pos.also { writeU16s(s) } }
        val tsPos = tileShapes.map { s -> o.pos.also { writeU16s(s) } }

        // pads: six u32 each, followed by a zero
        val padsPos = o.pos
        for (p in pads) { for (v in p) o.u32(v); o.u32(0) }

        // ---- cell types: per-pin timing ----
        if (cellTypes.size > 1) cellTypes.sortBy { it.typeVariant }
        val ctPins = cellTypes.map { ct ->
            val pins = ct.pinData.values.sortedBy { it.pin }
            for (pd in pins) { if (pd.comb.size > 1) pd.comb.sortBy { it[0] }; if (pd.reg.size > 1) pd.reg.sortBy { it[0] } }
            val arcPos = pins.map { pd ->
                val combPos = o.pos
                for (a in pd.comb) { o.u32(a[0]); writeTv(a[1]) }
                val regPos = o.pos
                // Clock id and a zero u32, then setup, hold and clock-to-output as timing values.
                for (a in pd.reg) { o.u32(a[0]); o.u32(0); writeTv(a[1]); writeTv(a[2]); writeTv(a[3]) }
                Pair(combPos, regPos)
            }
            val arr = o.pos
            for ((i, pd) in pins.withIndex()) {
                o.u32(pd.pin); o.u32(pd.flags); o.slice(arcPos[i].first, pd.comb.size); o.slice(arcPos[i].second, pd.reg.size)
            }
            Pair(arr, pins.size)
        }

        // pip classes: delay, two zero timing values, then 1
        val pipClassPos = o.pos.also { for (idx in 0 until pipClasses.size) {
            // Every pip class index needs a delay from setPipClass, or the !! throws.
            writeTv(pipDelay[idx]!!); writeTv(0); writeTv(0); o.u32(1) } }
        val nodeClassPos = o.pos // empty
        val cellTypesPos = o.pos.also { for ((i, ct) in cellTypes.withIndex()) {
            o.u32(ct.typeVariant); o.slice(ctPins[i].first, ctPins[i].second) } }

        // strings beyond the known constids
        val strsPos = o.pos
        // strs iterates in insertion order, which is id order, so extra string k holds id knownIds
        // + k.
        for ((s, v) in strs) if (v >= knownIds) o.str(s)

        // tile types
        val tileTypesPos = o.pos.also { for ((i, tt) in tileTypes.withIndex()) {
            val p = ttPos[i]; o.u32(tt.typeName)
            o.slice(p[0], tt.bels.size); o.slice(p[1], tt.wires.size)
            o.slice(p[2], tt.pips.n / 3); o.slice(p[3], 0); o.u32(0) } }
        val nodeShapesPos = o.pos.also { for ((i, s) in nodeShapes.withIndex()) { o.slice(nsPos[i], s.size / 3); o.u32(-1) } }
        val tileShapesPos = o.pos.also { for ((i, s) in tileShapes.withIndex()) { o.slice(tsPos[i], s.size / 3); o.u32(-1) } }
        val packagesPos = o.pos.also { for (n in pkgName) { o.u32(n); o.slice(padsPos, pads.size); o.u32(0) } }
        val tileInstsPos = o.pos
        // One record per grid cell in row-major order, holding the tile type index (-1 if unset)
        // and the tile shape index between zero words.
        for (t in 0 until width * height) { o.u32(0); o.u32(tileType[t]); o.u32(shapeOf[t]); o.u32(0) }
        val speedGradesPos = o.pos.also { o.u32(gradeName); o.slice(pipClassPos, pipClasses.size); o.slice(nodeClassPos, 0); o.slice(cellTypesPos, cellTypes.size); o.u32(0) }
        val constidsPos = o.pos
        o.u32(knownIds)
        // The count equals the number of strings written in the extra-strings loop.
        o.slice(strsPos, strs.size - knownIds)

        // chip info
        o.label("chip_info")
        o.u32(13270183); o.u32(6)
        o.u32(width); o.u32(height); o.str(uarch); o.str(name); o.str("python_dbgen")
        o.slice(tileTypesPos, tileTypes.size); o.slice(tileInstsPos, width * height)
        o.slice(nodeShapesPos, nodeShapes.size); o.slice(tileShapesPos, tileShapes.size)
        o.slice(packagesPos, pkgName.size)
        o.slice(speedGradesPos, 1) // one speed grade
        o.ref(constidsPos); o.u32(0)

        return o.bytes()
    }

    /**
     * MODE_TILE_WIRE fills unused node-table slots, and MODE_IS_ROOT marks a node's root wire.
     */
    companion object { const val MODE_TILE_WIRE = 0x7000; const val MODE_IS_ROOT = 0x7001
        const val INPUT = 0
        const val OUTPUT = 1

    }
}
