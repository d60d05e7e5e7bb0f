/*
 * Rewrites a flattened yosys JSON netlist module, held as nested mutable maps and lists, into the
 * cell set that NpFlow writes out for placement. toCells is the entry point. foldOneInputLuts
 * normalises LUT truth tables and pulls one-input buffers and inverters into the cells they feed,
 * and linkArith trims and chains the arithmetic cells. Each remaining cell is then rebuilt as
 * LUT4, DFF, MAC, PLL or M9K, and toCellsIo adds the I/O buffers and packs registers. Nets are
 * compared by value: BigInteger ids or the constant strings 0, 1 and x. Most passes mutate the
 * module in place, and toCells and toCellsIo share the net remap for a cells map through remaps.
 */
package cysara.ep4ce6

import java.math.BigInteger
import java.util.IdentityHashMap
import java.util.TreeMap
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Every map and list access below goes through these unchecked casts, so a null or a value of
 * another shape fails here with an exception rather than being skipped.
 */
@Suppress("UNCHECKED_CAST") private fun Any?.asMutableMap(): MutableMap<String, Any?> = this as MutableMap<String, Any?>
@Suppress("UNCHECKED_CAST") private fun Any?.asMutableList(): MutableList<Any?> = this as MutableList<Any?>

// The short names the class calls: m (map), l (list), i (Int), s (String).
@JvmName("asMutableMapOf") private fun asMutableMap(x: Any?) = x.asMutableMap()
@JvmName("asMutableListOf") private fun asMutableList(x: Any?) = x.asMutableList()
private fun m(x: Any?) = x.asMutableMap()
private fun l(x: Any?) = x.asMutableList()
private fun i(x: Any?): Int = Ep4ce6Db.big(x).toInt()
private fun s(x: Any?): String = x.toString()
@JvmName("mOf") private fun Any?.m() = asMutableMap()
@JvmName("lOf") private fun Any?.l() = asMutableList()

/**
 * Holds two lazily loaded pin tables and the per-cells-map net remaps. NpFlow uses one instance
 * for packagePins, toCells and clkPins.
 */
@Suppress("UNCHECKED_CAST")
class NpCells(val data: Ep4ce6Db) {

	// Pins from io_pins.json plus the package's pseudo pins.
	private val io: MutableMap<String, Any?> by lazy {
		// Read on first use. The pseudo entries are put after io_pins.json, so a pseudo pin with
		// the same name replaces the io entry. toCellsIo reads each entry's in_node and out_node
		// lists and takes the first two numbers as the X and Y of the buffer BEL.
		val map = Ep4ce6Db.py(data.json("io_pins.json")).m()
		map.putAll(Ep4ce6Db.py(data.json("package_e22.json")).m()["pseudo"].m())
		map
	}

	// Keyed by pin name. toCellsIo takes elements 1 and 2 of an entry's clk_buffer list as the
	// input-buffer BEL coordinates, and NpFlow passes all five elements as the parts of an idx
	// key.
	val clkPins: MutableMap<String, Any?> by lazy {
		Ep4ce6Db.py(data.json("clock_pins.json")).m()
	}

    // Keyed by object identity because a LinkedHashMap's hashCode follows its contents: an
    // equality-keyed map would lose the entry once cells are added. remapOf hands toCells and
    // toCellsIo the same remap for one cells map.
    private val remaps = IdentityHashMap<Any, MutableMap<Any?, Any?>>()


	// Normalise every LUT cell: fold constant inputs, merge duplicate inputs
	// and drop inputs the function does not depend on.
	fun normalizeLuts(mod: MutableMap<String, Any?>) {
		// Each step rewrites init, ins and w together, so the table always has 2^w entries indexed
		// by the input bits in list order. Because the table is an Int, it holds at most 32
		// entries, so WIDTH must not exceed 5.
		for (c0 in mod["cells"].m().values) {
			val c = c0.m()
			if (c["type"] != "\$lut") continue
			val par = c["parameters"].m()
			val conn = c["connections"].m()
			var w = Companion.v(par["WIDTH"])
			var init = Companion.v(par["LUT"])
			var ins = conn["A"].l().toMutableList()

			// (1) fold constant inputs into the truth table; remove the input
			val constInputs = ArrayList<Int>()
			// Inputs tied to 0, 1 or x are collected first. They are removed from the highest
			// index down, so the indices still to be handled stay valid.
			for (i in ins.indices) if (isConst(ins[i])) {
				constInputs.add(i)
			}
			for (i in constInputs.reversed()) {
				// An x input is folded as 0.
				val v = if (ins[i] == "1") 1 else 0
				var ni = 0
				// Each new entry k takes the old entry whose index is k with bit v inserted at
				// position i, the bits above i moving up one. Example: AND of two inputs (init
				// 0b1000) with input 1 tied to 1 gives k=0 -> old 2 -> 0 and k=1 -> old 3 -> 1, so
				// init becomes 0b10, a one-input buffer.
				for (k in 0 until (1 shl (w - 1))) ni = ni or ((bit(init, ((k shr i) shl (i + 1)) or (v shl i) or (k and ((1 shl i) - 1)))) shl k)
				init = ni
				ins.removeAt(i)
				w -= 1
			}

			// (2) merge duplicate nets
			if (ins.toSet().size < ins.size) {
				// u keeps first-seen order. For each entry k over the distinct nets, s rebuilds
				// the old index by giving every original position the bit of k that belongs to its
				// net. Example: ins [a, b, a] with k = 0b01 (a=1, b=0) gives s = 0b101. Step 1 has
				// already removed constants, so only real nets are merged here.
				val u = LinkedHashSet(ins).toList()
				var ni = 0
				for (k in 0 until (1 shl u.size)) {
					var s = 0
					var i = 0
					for (b in ins) {
						s = s or (bit(k, u.indexOf(b)) shl i)
						i++
					}
					ni = ni or (bit(init, s) shl k)
				}
				init = ni
				ins = u.toMutableList()
				w = u.size
			}

			// (3) drop inputs the function doesn't depend on
			val dep =
				(0 until w).filter { i -> (0 until (1 shl w)).any { k -> bit(init, k) != bit(init, k xor (1 shl i))}}
			// An input counts when flipping its bit changes the output for at least one entry. The
			// kept inputs' bits are spread back to their old positions with the dropped ones at 0,
			// which is equivalent because the output ignores them. Example: init 0b1100 on two
			// inputs depends only on input 1; k=0 -> s=0 -> 0 and k=1 -> s=0b10 -> 1, giving init
			// 0b10 on ins[1]. A constant table leaves dep empty and sets WIDTH to 0.
			if (dep.size < w) {
				var ni = 0
				for (k in 0 until (1 shl dep.size)) {
					var s = 0
					var i = 0
					for (j in dep) {
						s = s or (bit(k, i) shl j)
						i++
					}
					ni = ni or (bit(init, s) shl k)
				}
				init = ni
				ins = dep.map { ins[it] }.toMutableList()
				w = dep.size
			}

			par["WIDTH"] = BigInteger.valueOf(w.toLong())
			par["LUT"] = BigInteger.valueOf(init.toLong())
			conn["A"] = ins
		}
	}

	// Replace every occurrence of net `old' by `o' in the module.
	fun subst(mod: MutableMap<String, Any?>, old: Any?, o: Any?) {
		// Builds a new list for every connection, port and netname, so a list fetched before the
		// call still holds the old net. Comparison uses equals, so BigInteger ids and the constant
		// strings match by value. Each call scans the whole module.
		for (c in mod["cells"].m().values) {
			val conn = c.m()["connections"].m()
			for (k in conn.keys.toList()) {
				conn[k] = conn[k].l().map { if (it == old) o else it }.toMutableList()
			}
		}
		for (p in mod["ports"].m().values) {
			p.m()["bits"] = p.m()["bits"].l().map { if (it == old) o else it }.toMutableList()
		}
		for (n in mod["netnames"].m().values) {
			n.m()["bits"] = n.m()["bits"].l().map { if (it == old) o else it }.toMutableList()
		}
	}

	// Drop pointless LUTs (WIDTH=0 constant cells, identity LUTs) by rewiring
	// their consumers and flip-flops fed by constants, iterating to a fixpoint.
	fun cleanLuts(mod: MutableMap<String, Any?>) {
		// normalizeLuts runs at the start of every round because the constants substituted in the
		// previous round have become constant LUT inputs that need folding.
		while (true) {
			normalizeLuts(mod)
			val cells = mod["cells"].m()
			val gone = cells.filter { (_, v) ->
				if (v.m()["type"] != "\$lut") return@filter false
				val p = v.m()["parameters"].m()
				// WIDTH 0 is a constant. WIDTH 1 with low bits 0b10 passes its input through
				// unchanged. After normalizeLuts a one-input LUT always depends on its input, so
				// its low bits are 0b01 or 0b10.
				Companion.v(p["WIDTH"]) == 0 || (Companion.v(p["WIDTH"]) == 1 && (Companion.v(p["LUT"]) and 3) == 2)
			}.keys.toList()
			val zero = cells.filter { (_, c) ->
				if (!FF_TYPES.containsKey(c.m()["type"])) return@filter false
				val d = c.m()["connections"].m()["D"].l()[0]
				// A flip-flop whose D is 0 or x is removed below, and its Q net is replaced by the
				// constant 0 whatever its other ports carry.
				d == "0" || d == "x"
			}.keys.toList()
			for (n in zero) subst(mod, cells.remove(n).m()["connections"].m()["Q"].l()[0], "0")
			// The loop ends only when a round finds neither kind, so substitutions that create new
			// constant or identity LUTs are handled in later rounds.
			if (gone.isEmpty() && zero.isEmpty()) break
			for (n in gone) {
				val c = cells.remove(n).m()
				val p = c["parameters"].m()
				// An identity LUT hands its readers its input net. A WIDTH 0 LUT hands them 0 or
				// 1, taken from table bit 0.
				val src: Any? = if (Companion.v(p["WIDTH"]) != 0) c["connections"].m()["A"].l()[0] else (Companion.v(p["LUT"]) and 1).toString()
				subst(mod, c["connections"].m()["Y"].l()[0], src)
			}
		}
	}

	// Returns a filtered copy: removing an entry from it leaves mod untouched, which is why
	// foldOneInputLuts removes a merged LUT from both maps.
	private fun luts(mod: MutableMap<String, Any?>): MutableMap<String, Any?> {
		return mod["cells"].m().filter { (_, c) -> c.m()["type"] == "\$lut" }.toMutableMap()
	}

	// These accessors take the first bit of single-bit ports and read WIDTH and LUT through v, so
	// a parameter may be a binary string or a number.
	private fun outputOf(c: Any?): Any? { return c.m()["connections"].m()["Y"].l()[0] }

	private fun width(c: Any?): Int { return Companion.v(c.m()["parameters"].m()["WIDTH"]) }

	private fun lutValue(c: Any?): Int { return Companion.v(c.m()["parameters"].m()["LUT"]) }

	private fun inputA(c: Any?): Any? { return c.m()["connections"].m()["A"].l()[0] }

	private fun invSet(c: MutableMap<String, Any?>, inv: String): MutableSet<Any?> {
		// Set stored under `inv', created empty when absent.
		return c.getOrPut(inv) { mutableSetOf<Any?>() } as MutableSet<Any?>
	}


    // Runs on the top module before linkArith. It merges and absorbs one-input LUTs and turns
    // inverters into flags on flip-flop, arithmetic, multiplier and RAM cells, then drops LUTs
    // nothing reads. Flip-flops keep their flags in the inv set and the other cells in _inv, and
    // toCells reads both later. Returns mod itself.
    fun foldOneInputLuts(mod: MutableMap<String, Any?>): MutableMap<String, Any?> {
        normalizeLuts(mod)
        // merge duplicate one-input LUTs (same source, same function)
        var luts = luts(mod)
        run {
            val seen = LinkedHashMap<Pair<Any?, Int>, Any?>()
            // Iterates a snapshot so entries can be removed from luts inside the loop.
            for ((name, c) in luts.toList()) {
                if (width(c) != 1) continue
                // Two one-input LUTs match when they read the same net with the same function. The
                // later one's readers move to the first one's output, and the later one is removed
                // from mod and from luts.
                val key = inputA(c) to (lutValue(c) and 3)
                if (seen.containsKey(key)) {
                    subst(mod, outputOf(c), seen[key])
                    asMutableMap(mod["cells"]).remove(name)
                    luts.remove(name)
                } else {
                    seen[key] = outputOf(c)
                }
            }
        }
        // absorb one-input buffers and inverters into the LUTs they feed
        run {
            for ((name, c) in luts) {
                if (width(c) != 1) continue
                val a = inputA(c)
                val y = outputOf(c)
                val f = lutValue(c) and 3
                // Only buffers (0b10) and inverters (0b01) qualify. The one-input LUT itself
                // stays, and the dead-LUT sweep at the end removes it if nothing else reads it.
                if (f != 1 && f != 2) continue
                for ((oname, o) in luts) {
                    if (oname == name) continue
                    val ia = asMutableList(asMutableMap(asMutableMap(o)["connections"])["A"])
                    if (!ia.contains(y)) continue
                    val w = width(o)
                    val ins = asMutableList(asMutableMap(asMutableMap(o)["connections"])["A"])
                    var init = lutValue(o)
                    // ins is the connection list itself, so ins[i] = a rewires o in place. For an
                    // inverter the table is rebuilt with input i flipped: an AND of two inputs
                    // (0b1000) with input 0 behind an inverter becomes 0b0100. If a was already an
                    // input of o, normalizeLuts inside cleanLuts later merges the duplicate.
                    for (i in 0..<ins.size) {
                        if (ins[i] != y) continue
                        if (f == 1) { // invert this input bit of o's LUT
                            var ni = 0
                            for (k in 0..<(1 shl w)) ni = ni or (bit(init, k xor (1 shl i)) shl k)
                            init = ni
                        }
                        ins[i] = a
                    }
                    asMutableMap(asMutableMap(o)["parameters"])["LUT"] = BigInteger.valueOf(init.toLong())
                }
            }
        }
        // bits of the input and inout ports
        val pinArgs = ArrayList<Any?>()
        for (p in asMutableMap(mod["ports"]).values) if (
            asMutableMap(p)["direction"] == "input" ||
            asMutableMap(p)["direction"] == "inout") pinArgs.add(p)
        val allBits = ArrayList<Any?>()
        for (p in pinArgs) allBits.addAll(asMutableList(asMutableMap(p)["bits"]))
        // Bits on input and inout ports. Enable, reset and RAM-enable inverters are absorbed only
        // when they invert one of these pin bits.
        val pinBits = allBits.toSet()
        // invert FF clock enable / sync-rst / clock via LUT feeding them
        for (c0 in asMutableMap(mod["cells"]).values) {
            val c = asMutableMap(c0)
            if (!(c["type"] in FF_TYPES)) continue
            // For E, R and C, an inverter driving the port is bypassed and the port name is added
            // to the cell's inv set. Clock inverters qualify whatever drives them; E and R only
            // when the inverter reads a pin bit. A missing port gives b null, which no LUT output
            // matches, and only the first LUT driving b is examined.
            for (port in listOf("E", "R", "C")) {
                val cn = asMutableMap(c["connections"])
                val o = cn[port]
                val b = o?.let { asMutableList(it)[0] }
                val lut = luts.values.firstOrNull() { outputOf(it) == b }
                if (lut != null) {
                    if (width(lut) == 1 && lutValue(lut) and 3 == 1 &&
                        (inputA(lut) in pinBits || port == "C")) {
                        asMutableMap(c["connections"])[port] = arrayListOf(inputA(lut))
                        invSet(c, "inv").add(port)
                    }
                }
            }
        }
        // invert arithmetic cell inputs via LUT feeding them
        for (c0 in asMutableMap(mod["cells"]).values) {
            val c = asMutableMap(c0)
            // Arithmetic operands A and B take any one-input inverter, whatever drives it.
            // arithCell later folds the recorded inversion into the LUT4 table.
            if (c["type"] != "EP4_ARITH") continue
            for (port in listOf("A", "B")) {
                val b = asMutableList(asMutableMap(c["connections"])[port])[0]
                val lut = inverterOf(luts, b) ?: continue
                asMutableMap(c["connections"])[port] = arrayListOf(inputA(lut))
                invSet(c, "_inv").add(port)
            }
        }
        // invert multiplier inputs via LUT feeding them
        for (c0 in asMutableMap(mod["cells"]).values) {
            val c = asMutableMap(c0)
            if (c["type"] != "EP4_MUL18") continue
            // Each multiplier bit is checked on its own and recorded as a (port, bit index) pair.
            // The EP4_MUL18 branch of toCells turns these pairs into ROWINV rows.
            for (port in listOf("A", "B")) {
                val bits = asMutableList(asMutableMap(c["connections"])[port])
                for (i in 0..<bits.size) {
                    val b = bits[i]
                    val lut = inverterOf(luts, b) ?: continue
                    bits[i] = inputA(lut)
                    invSet(c, "_inv").add(port to i)
                }
            }
        }
        // invert RAM write/read enable inputs via LUT feeding them
        for (c0 in asMutableMap(mod["cells"]).values) {
            val c = asMutableMap(c0)
            if (c["type"] != "EP4_M9K") continue
            for (port in listOf("WE", "WEB", "RE")) {
                // An absent port is read as x, which no LUT drives, so that port is skipped.
                val b = if (asMutableMap(c["connections"])[port] == null) "x" else
                    (asMutableList(asMutableMap(c["connections"])[port])[0] ?: "x")
                val lut = inverterOf(luts, b) ?: continue
                if (!(inputA(lut) in pinBits)) continue
                asMutableMap(c["connections"])[port] = arrayListOf(inputA(lut))
                invSet(c, "_inv").add(port)
            }
        }
        // cleanLuts renormalises the rewritten tables and merges any duplicate inputs the
        // absorption step created.
        cleanLuts(mod)
        // remove LUTs whose outputs are no longer read, until none are left
        while (true) {
            // Any port other than Y and Q counts as a read, as does any output-port bit. Removing
            // LUTs can leave their own inputs unread, so the sweep repeats until a round finds
            // nothing, refreshing luts each time.
            val used = HashSet<Any?>()
            for (c in asMutableMap(mod["cells"]).values) {
                for ((k, vv) in asMutableMap(asMutableMap(c)["connections"])) {
                    if (k != "Y" && k != "Q") used.addAll(asMutableList(vv))
                }
            }
            for (p in asMutableMap(mod["ports"]).values) {
                if (asMutableMap(p)["direction"] == "output") used.addAll(asMutableList(asMutableMap(p)["bits"]))
            }
            val dead = asMutableMap(mod["cells"]).filter { (_, c) ->
                asMutableMap(c)["type"] == "\$lut" && outputOf(c) !in used }.keys.toList()
            if (dead.isEmpty()) return mod
            for (n in dead) asMutableMap(mod["cells"]).remove(n)
            luts = luts(mod)
        }
    }

    // Inputs come first in conn's order, then the listed outputs in the order of outputs, skipping
    // any that conn lacks. Example: conn keys F, AA, CIN, COUT with outputs {F, COUT} give AA and
    // CIN as inputs, then F and COUT as outputs.
    private fun portDirs(conn: Map<String, Any?>, outputs: Set<String>): LinkedHashMap<String, Any?> {
        val pd = LinkedHashMap<String, Any?>()
        for (k in conn.keys) if (k !in outputs) pd[k] = "input"
        for (k in outputs) if (k in conn) pd[k] = "output"
        return pd
    }

    // Builds an arithmetic-mode LUT4 for one EP4_ARITH cell. The 16-entry table uses index bit 0
    // for operand A, bit 1 for B and bit 2 for carry-in; bit 3 set selects the sum and bit 3 clear
    // selects the carry. A constant operand or carry-in is written into the table and its port is
    // left out. An operand listed in _inv is inverted in the table.
    fun arithCell(c: MutableMap<String, Any?>, mod: MutableMap<String, Any?>): MutableMap<String, Any?> {
        val cn = asMutableMap(c["connections"])
        val inv = c["_inv"] as Set<Any?>? ?: emptySet<Any?>()
        val (a, av, ai) = arithCellSrc(cn, inv, "A")
        val (b, bv, bi) = arithCellSrc(cn, inv, "B")
        val ci = asMutableList(cn["CI"])[0]
        // Only 0 and 1 count as a constant carry-in; anything else stays a CIN connection.
        val c0 = if (ci == "0" || ci == "1") (ci as String).toInt() else null
        var init = 0
        for (k in 0..<16) {
            var x = k and 1
            var y = (k shr 1) and 1
            var z = (k shr 2) and 1
            val d = (k shr 3) and 1
            x = av ?: (x xor (if (ai) 1 else 0))
            y = bv ?: (y xor (if (bi) 1 else 0))
            z = c0 ?: z
            // Example with A tied to 1, B a net and carry-in 0: entries with bit 3 clear give the
            // carry, which equals B, and entries with bit 3 set give the sum, which is the inverse
            // of B.
            val o = if (d != 0) x xor y xor z else if (x + y + z >= 2) 1 else 0
            init = init or (o shl k)
        }
        val sb = asMutableList(cn["S"])[0]
        // S drives F only if something outside the arithmetic outputs reads it: a cell port other
        // than Y, Q, S or CO, or an output port.
        val arithMid = setOf("Y", "Q", "S", "CO")
        var used = asMutableMap(mod["cells"]).values.any() { o ->
            asMutableMap(asMutableMap(o)["connections"]).entries.any() { (k, vv) ->
                k !in arithMid && sb in asMutableList(vv) } }
        used = used || asMutableMap(mod["ports"]).values.any() { it ->
            asMutableMap(it)["direction"] == "output" && sb in asMutableList(asMutableMap(it)["bits"]) }
        val conn = LinkedHashMap<String, Any?>()
        if (used) conn["F"] = cn["S"]
        if (a != null) conn["AA"] = arrayListOf(a)
        if (b != null) conn["AB"] = arrayListOf(b)
        if (c0 == null) conn["CIN"] = arrayListOf(ci)
        // COUT appears only when linkArith has set _cout, the net that continues the carry chain.
        if (c["_cout"] != null) conn["COUT"] = arrayListOf(c["_cout"])
        return linkedMapOf(
            "type" to "LUT4",
            "parameters" to linkedMapOf("INIT" to bin(init, 16), "ARITH" to "1"),
            "attributes" to LinkedHashMap<String, Any?>(),
            "port_directions" to portDirs(conn, setOf("F", "COUT")),
            "connections" to conn)
    }

    // Trims constant arithmetic cells and converts memory cells into M9K cells.
    fun trimArith(mod: MutableMap<String, Any?>) {
        // Repeats full passes until one changes nothing, because each substitution can make
        // another cell's operands constant. In the third case the cell stays, but the substitution
        // turns its own CO into a constant, so that case cannot fire twice and the loop ends.
        var done: Boolean
        do {
            done = true
            val cells = m(mod["cells"])
            for ((n, c0) in cells.entries.toList()) {
                val c = m(c0)
                if (c["type"] != "EP4_ARITH" || n !in cells) continue
                val cn = m(c["connections"])
                val a = l(cn["A"])[0]; val b = l(cn["B"])[0]; val ci = l(cn["CI"])[0]
                // If B equals the carry-in and both are 0 or both are 1, the sum equals A and the
                // carry equals B: A+0+0 = A, and A+1+1 = A with carry 1. The cell is removed.
                if ((b == "0" || b == "1") && b == ci) {
                    subst(mod, l(cn["S"])[0], a); subst(mod, l(cn["CO"])[0], b); cells.remove(n); done = false
                } else if (isConst01(a) && isConst01(b) && isConst01(ci)) {
                    val ia = (a as String).toInt(); val ib = (b as String).toInt(); val ic = (ci as String).toInt()
                    subst(mod, l(cn["S"])[0], (ia xor ib xor ic).toString())
                    subst(mod, l(cn["CO"])[0], if (ia + ib + ic >= 2) "1" else "0")
                    cells.remove(n); done = false
                } else if (isConst01(a) && a == b && !isConst01(l(cn["CO"])[0])) {
                    // equal constant inputs fix the carry out
                    subst(mod, l(cn["CO"])[0], a); done = false
                }
            }
        } while (!done)
    }
    // Unlike isConst, x does not count here.
    private fun isConst01(b: Any?) = b == "0" || b == "1"

    /** Converts a memory cell into an M9K cell, trimming unused address bits and widening narrow data. */
    @Suppress("UNCHECKED_CAST")
    fun m9kCell(c0: MutableMap<String, Any?>): MutableMap<String, Any?> {
        // c and cn are replaced by copies before anything changes, so the caller's maps are not
        // modified. lw is floor(log2 WIDTH), and a = 13 - lw is the number of address positions
        // read, starting at index lw of WADDR and RADDR.
        var c = c0
        val par0 = m(c["parameters"])
        var w = v(par0["WIDTH"])
        var lw = Integer.toBinaryString(w).length - 1
        var a = 13 - lw
        var cn = m(c["connections"])
        val conn = LinkedHashMap<String, Any?>()
        val pm = TreeMap<String, String>()
        // address bits that are not tied to a constant
        val rom = par0["_ROM"]
        // && binds tighter than ||. A position is used if its read bit is a net, or if its write
        // bit is a net and the cell is not a ROM. toCells tied a ROM's write address to the ground
        // net, so _ROM keeps those bits from counting.
        val used = (0 until a).filter { j ->
            !isConst(l(cn["WADDR"])[j + lw]) && rom == null || !isConst(l(cn["RADDR"])[j + lw])
        }
        // n is one past the highest used position, and ld = 2^n is the number of addresses that
        // hold data.
        val n = if (used.isNotEmpty()) used.max() + 1 else 0 // used address bits
        var lwidth = w; var ld = 1 shl n
        // Infix and binds tighter than ==, so this tests that WIDTH is a power of two. Each
        // doubling costs one address position, and the loop stops before fewer than n would remain
        // or at 32 bits (16 for true dual port). Example: WIDTH 8 with n 6 grows to 16, then 32.
        // WIDTH 1 with n 10 grows to 8, because 16 would leave 9 positions, fewer than 10.
        if (m9kCellPv0(par0, "BEW") == 0 && w and w - 1 == 0)            // widen while the used address bits still fit
            while (w < (if (m9kCellPv0(par0, "TDP") != 0) 16 else 32) && 13 - Integer.toBinaryString(w).length >= n) w *= 2
        if (w != lwidth) { // repack INIT for the widened data width
            val old = if (par0["INIT"] is String) par0["INIT"] as String else
                Ep4ce6Db.big(par0["INIT"]).toString(2).padStart(8192, '0')
            val bits = old.reversed()
            val nb = CharArray(8192) { '0' }
            // INIT is handled as characters, with index 0 the least significant bit. Each old word
            // moves to the start of its wider slot, and the added bits stay 0. Example: widening 8
            // bits to 32 moves address 3 bit 5 from index 29 to 101.
            for (ad in 0 until ld) for (b in 0 until lwidth) nb[ad * w + b] = bits[ad * lwidth + b]
            val wl = Integer.toBinaryString(w).length
            cn = LinkedHashMap(cn)
            // Both address lists are rebuilt to 13 entries: wl - 1 placeholder zeros, then the
            // original bits from the old lw onward. The widening loop kept at least n positions,
            // so any bit cut off here lies at or above n and is unused.
            cn["WADDR"] = (MutableList(wl - 1) { "0" } + l(cn["WADDR"]).subList(lw, minOf(l(cn["WADDR"]).size, lw + 14 - wl))).toMutableList()
            cn["RADDR"] = (MutableList(wl - 1) { "0" } + l(cn["RADDR"]).subList(lw, minOf(l(cn["RADDR"]).size, lw + 14 - wl))).toMutableList()
            // The new data bits are x on both sides, so m9kCellPut leaves them unconnected; only
            // the original lwidth bits are routed below.
            cn["DIN"] = (l(cn["DIN"]) + List(w - lwidth) { "x" }).toMutableList()
            cn["DOUT"] = (l(cn["DOUT"]) + List(w - lwidth) { "x" }).toMutableList()
            if (m9kCellPv0(par0, "TDP") != 0) {
                cn["DINB"] = (l(cn["DINB"]) + List(w - lwidth) { "x" }).toMutableList()
                cn["DOUTA"] = (l(cn["DOUTA"]) + List(w - lwidth) { "x" }).toMutableList()
            }
            val npar = LinkedHashMap(par0); npar["INIT"] = String(nb).reversed()
            c = LinkedHashMap(c); c["parameters"] = npar; c["connections"] = cn
            lw = wl - 1; a = 13 - lw
        }
        // The top eight address positions go to WA0 to WA7 and RA0 to RA7, and the rest go to
        // WA12, RA10 to RA12 and D pins. Example with a = 13: write positions 12..5 map to
        // WA7..WA0, 4 to WA12 and 0..3 to D12..D15. Read positions 2..4 map to RA10..RA12, 1 to
        // D35 and 0 to D26. A position is connected only if its net is not constant.
        for (j in 0 until a) { // route address bits to pins
            val wa = l(cn["WADDR"])[j + lw]; val ra = l(cn["RADDR"])[j + lw]
            m9kCellPut(conn, pm, if (j >= a - 8) "WA${j - (a - 8)}" else if (j == a - 9) "WA12" else "D${j + 25 - a}", wa, "PORTAADDR[$j]")
            m9kCellPut(conn, pm, if (j >= a - 8) "RA${j - (a - 8)}" else if (j >= a - 11) "RA${j + 21 - a}" else "D${35 - 9 * (a - 12 - j)}", ra, "PORTBADDR[$j]")
        }
        val par = m(c["parameters"])
        val bew = m9kCellPv(par, "BEW")
        for (i in 0 until lwidth) { // data bits
            // With byte enables, each data bit skips one pin after every eight, so bit 8 goes to
            // D9. A bit on pin p is read out on DO p+18 when p is below 18 and on DO p-18
            // otherwise, for example D3 to DO21 and D20 to DO2. Constant outputs are not
            // connected.
            val p = if (bew != 0) i + i / 8 else i
            m9kCellPut(conn, pm, "D$p", l(cn["DIN"])[i], "PORTADATAIN[$i]")
            if (!isConst(l(cn["DOUT"])[i])) { val o = if (p < 18) p + 18 else p - 18; conn["DO$o"] = mutableListOf(l(cn["DOUT"])[i]); pm["DO$o"] = "PORTBDATAOUT[$i]" }
        }
        m9kCellPut(conn, pm, "WE", l(cn["WE"])[0], "PORTAWE")
        m9kCellPut(conn, pm, "CLK", l(cn["CLK"])[0], "CLK0")
        // An absent RE is taken as 1, a constant, so no RE pin is connected.
        m9kCellPut(conn, pm, "RE", l(cn["RE"] ?: mutableListOf("1"))[0], "PORTBRE")
        val clkr = l(cn["CLKR"] ?: mutableListOf("x"))
        // A separate read clock is used only if it is a net and differs from the write clock list;
        // in that case WE also drives ENA0.
        if (!isConst(clkr[0]) && clkr != cn["CLK"]) {
            m9kCellPut(conn, pm, "CLKR", clkr[0], "CLK1")
            m9kCellPut(conn, pm, "ENA0", l(cn["WE"])[0], "ENA0")
        }
        for (i in 0 until m9kCellPv(par, "BEW")) m9kCellPut(conn, pm, "BE$i", l(cn["BE"])[i], "PORTABYTEENAMASKS[$i]")
        val tdp = m9kCellPv(par, "TDP")
        if (tdp != 0) {
            for (i in 0 until lwidth) {
                m9kCellPut(conn, pm, "D${18 + i}", l(cn["DINB"])[i], "PORTBDATAIN[$i]")
                if (!isConst(l(cn["DOUTA"])[i])) { conn["DO$i"] = mutableListOf(l(cn["DOUTA"])[i]); pm["DO$i"] = "PORTADATAOUT[$i]" }
            }
            m9kCellPut(conn, pm, "WEB", l(cn["WEB"])[0], "PORTBWE")
        }
        // The INIT written out is the repacked string when the data was widened, otherwise the
        // original value as an 8192-character binary string.
        val initStr = if (par["INIT"] is String) par["INIT"] as String else
            Ep4ce6Db.big(par["INIT"]).toString(2).padStart(8192, '0')
        val inv = c["_inv"] as Set<String>? ?: emptySet()
        val params = linkedMapOf<String, Any?>("WIDTH" to BigInteger.valueOf(w.toLong()), "INIT" to initStr)
        for ((k, p) in listOf("WE1" to "WE", "WEB1" to "WEB")) {
            // WE1 and WEB1 record an enable tied to 1, because m9kCellPut connected nothing for a
            // constant.
            if (l(cn[p] ?: mutableListOf("x"))[0] == "1") params[k] = BigInteger.ONE
        }
        if ("WE" in inv) params["WEINV"] = BigInteger.ONE
        if ("WEB" in inv) params["WEBINV"] = BigInteger.ONE
        if ("RE" in inv) params["REINV"] = BigInteger.ONE
        // LW and LD carry the original width and the used depth ld when the data was widened.
        if (w != lwidth) { params["LW"] = BigInteger.valueOf(lwidth.toLong()); params["LD"] = BigInteger.valueOf(ld.toLong()) }
        if (tdp != 0) { params["TDP"] = BigInteger.ONE; params["NEW"] = BigInteger.valueOf(m9kCellPv(par, "NEWA").toLong()) }
        if (bew != 0) params["BEW"] = BigInteger.valueOf(bew.toLong())
        val pd = LinkedHashMap<String, String>()
        // Only DO pins are outputs. The PORTMAP attribute lists the connected pins in sorted order
        // as pin=port pairs separated by semicolons, and toCellsIo parses it to find the data-out
        // pins for register packing.
        for (k in conn.keys) pd[k] = if (k.startsWith("DO")) "output" else "input"
        return linkedMapOf(
            "type" to "M9K", "parameters" to params,
            "attributes" to linkedMapOf("PORTMAP" to pm.entries.joinToString(";") { "${it.key}=${it.value}" }),
            "port_directions" to pd, "connections" to conn,
        )
    }


    /**
     * Links `EP4_ARITH` carry chains: a carry-out used outside the chain is routed through a
     * LUT4 on a fresh net, and a carry-in not driven by another arith cell gets a feeding LUT4.
     **/
    fun linkArith(mod: MutableMap<String, Any?>, new: () -> BigInteger) {
        // new must return an unused net id on each call; toCells passes nextBit.
        trimArith(mod)
        val ar = m(mod["cells"]).filter { ct -> m(ct.value)["type"] == "EP4_ARITH" }
        // Maps each carry-in net to a cell that reads it; if several cells read the same net, the
        // last one wins.
        val byCi = HashMap<Any?, String>()
        for ((n, c) in ar)
            byCi[(l(m(m(c)["connections"])["CI"]))[0]] = n
        for ((n, c0) in ar) {
            val c = m(c0)
            val co = (l(m(c["connections"])["CO"]))[0]
            if (!isConst(co)) {
                // A carry counts as read outside the chain when a cell port other than Y, Q, S, CO
                // or an arithmetic CI holds it, or when an output port does.
                val outside = (m(mod["cells"]).values.any { o: Any? ->
                    m(m(o)["connections"]).any { (k, vv) ->
                        (k !in setOf("Y", "Q", "S", "CO") &&
                                !(m(o)["type"] == "EP4_ARITH" && k == "CI") &&
                                l(vv).contains(co))
                    }
                } ||
                        m(mod["ports"]).values.any { p: Any? ->
                            (m(p)["direction"] == "output" &&
                                    (l(m(p)["bits"]).contains(co)))
                        })
                // The chain then continues on a fresh link net, and an extra LUT4 from link to the
                // original CO net brings the carry out. toCells adds the _extra cells right after
                // the rebuilt arithmetic cell.
                if (outside) {
                    val link = new()
                    c["_cout"] = link
                    val cell = linkedMapOf<String, Any?>(
                        "type" to "LUT4",
                        "parameters" to linkedMapOf<String, Any?>("INIT" to bin(0xF0F0, 16), "ARITH" to "1"),
                        "attributes" to linkedMapOf<String, Any?>(),
                        "port_directions" to linkedMapOf<String, Any?>("CIN" to "input", "F" to "output"),
                        "connections" to linkedMapOf<String, Any?>("CIN" to mutableListOf<Any?>(link), "F" to mutableListOf(co)),
                    )
                    c["_extra"] = mutableListOf(linkedMapOf("name" to "$n\$cout", "cell" to cell))
                } else if (co in byCi)
                    // A carry read only by another cell's CI keeps its own net as _cout. A carry
                    // that nothing reads gets no _cout, so arithCell leaves COUT off.
                    c["_cout"] = co
            }
        }
        // cos holds the net each cell drives onward. A CO that is read both outside and by a CI is
        // not in cos, because _cout is then the link, so the reading cell gets its own feeding
        // LUT4 below.
        val cos = ar.values.map { cell: Any? -> m(cell)["_cout"] ?: (l(m(m(cell)["connections"])["CO"]))[0] }.toSet()
        for ((n, c0) in ar) {
            val c = m(c0)
            val ci = (l(m(c["connections"])["CI"]))[0]
            if (!isConst01(ci) && ci !in cos) {
                val link = new()
                m(c["connections"])["CI"] = mutableListOf<Any?>(link)
                var init2 = 0
                for (k in 0..7)
                    // Entry k of 0..7 is bit 1 of k, giving 0b11001100, and entries 8..15 are 0.
                    // In the carry half, the output therefore follows index bit 1, the B operand,
                    // which the AB port carries.
                    init2 = init2 or (((k shr 1) and 1) shl k)
                val list = c.getOrPut("_extra") { mutableListOf<Any?>() } as MutableList<Any?>
                list.add(linkedMapOf("name" to "$n\$cin", "cell" to linkedMapOf<String, Any?>(
                    "type" to "LUT4",
                    "parameters" to linkedMapOf<String, Any?>("INIT" to bin(init2, 16), "ARITH" to "1"),
                    "attributes" to linkedMapOf<String, Any?>(),
                    "port_directions" to linkedMapOf<String, Any?>("AB" to "input", "COUT" to "output"),
                    "connections" to linkedMapOf<String, Any?>("AB" to mutableListOf<Any?>(ci), "COUT" to mutableListOf<Any?>(link)))))
            }
        }
    }

    /**
     * Port netname `[i]` indexing: single-bit ports are bare, unless only
     * the indexed `pname[0]` form is present in the pins.
     */
    fun portKey(pins: Map<String, Any?>, pname: String, i: Int, n: Int): String {
        // Example: pname led with n 1 gives led when pins has led or lacks led[0], and gives
        // led[0] when only led[0] is listed. With n 4 and i 2 the result is led[2].
        return (if (n == 1 && (pname in pins || "${pname}[0]" !in pins)) pname else "$pname[$i]")
    }

    /**
     * For E22 devices, translates package pin names to die pads through the package alias table;
     * other devices get the pins unchanged. The reverse map is kept as `_package`.
     */
    fun packagePins(pins: Map<String, Any?>, device: String): LinkedHashMap<String, Any?> {
        // The device name is upper-cased with Locale.ROOT, so any name containing E22 in any case
        // selects the package table. Option keys and keys starting with _ pass through unchanged;
        // every other value must be a key of the alias table, or the call throws.
        val s = device.uppercase(Locale.ROOT)
        return if (!s.contains("E22")) LinkedHashMap(pins) else {
            val alias = m(
                m(Ep4ce6Db.py(data.json("package_e22.json"))
            )["alias"])
            val out = LinkedHashMap<String, Any?>()
            for ((k, vv) in pins) {
                if (k in PIN_OPTIONS || startswith(k, "_")) out[k] = vv
                    else out[k] = (alias["$vv"] ?: throw IllegalArgumentException("$k: pin $vv is not a user I/O of $device"))
            }
            // _package maps each alias result, as text, back to the pin value given in pins.
            out["_package"] = LinkedHashMap<String, Any?>().also { pkg -> for ((k, vv) in pins) if (!(k in PIN_OPTIONS || startswith(k, "_"))) pkg[alias["$vv"].toString()] = vv.toString() }
            out
        }
    }

    private fun startswith(s: String, p: String) = s.startsWith(p)


    // ---- core mapping -----------------------------------------------------------------------
    fun toCells(nl: Map<String, Any?>, pins: Map<String, Any?>): Map<String, Any> {
        // Only modules.top is read, and synth renames the design top to that name.
        // foldOneInputLuts mutates the module in place and returns it.
        val mod = foldOneInputLuts(nl["modules"].m()["top"].m())
        val cells = LinkedHashMap<String, Any?>()
        // next free net id for helper nets
        var nextId = (mod["netnames"].m().values.flatMap { it.m()["bits"].l() }.filterIsInstance<BigInteger>() + BigInteger.ONE).max() + BigInteger.ONE
        val nextBit = { nextId += BigInteger.ONE; nextId }
        linkArith(mod, nextBit)
        // trimArith inside linkArith can substitute constants onto LUT inputs, so cleanLuts folds
        // them again.
        cleanLuts(mod)
        // shared net used in place of constant-0 memory inputs
        val gnd = Ref.ObjectRef<BigInteger?>()
        // The set of read nets is computed at the first M9K and reused for the later ones.
        var readCache: Set<Any?>? = null
        for ((name, c0) in mod["cells"].m().entries.toList()) {
            var c = c0.m()
            var t = c["type"] as String
            if (t == "altpll") {      // altpll becomes EP4_PLL with its params and ports converted
                c["type"] = "EP4_PLL"; t = "EP4_PLL"
                // a trailing space is dropped from string params
                val ip = c["parameters"].m().mapValues { (_, vv) ->
                    if (vv is String && vv.endsWith(" ")) vv.dropLast(1) else vv
                }
                val par = LinkedHashMap<String, Any>()
                // Each value becomes a 32-character binary string, which the EP4_PLL branch below
                // parses back. Phases are masked to 32 bits so a negative shift survives the round
                // trip: -500 becomes 4294966796 here and -500 again below. Missing values default
                // to multiply 0, which leaves that output unused, divide 1 and duty 50.
                par["INCLK0_INPUT_FREQUENCY"] = iv(ip["inclk0_input_frequency"] ?: "0").toString(2).padStart(32, '0')
                for (k in 0..4) {
                    par["CLK${k}_MUL"] = iv(ip["clk${k}_multiply_by"] ?: "0").toString(2).padStart(32, '0')
                    par["CLK${k}_DIV"] = iv(ip["clk${k}_divide_by"] ?: "1").toString(2).padStart(32, '0')
                    par["CLK${k}_PHASE"] = (iv(ip["clk${k}_phase_shift"] ?: "0") and 0xFFFFFFFFL).toString(2).padStart(32, '0')
                    par["CLK${k}_DUTY"] = iv(ip["clk${k}_duty_cycle"] ?: "50").toString(2).padStart(32, '0')
                }
                val cn = c["connections"].m()
                val nc = LinkedHashMap<String, Any>()
                nc["CLKIN"] = mutableListOf(cn["inclk"].l()[0])
                nc["LOCKED"] = cn["locked"] ?: mutableListOf("x")
                val clk = (cn["clk"] ?: mutableListOf<Any>()).l()
                val min = minOf(5, clk.size)
                // At most five outputs are taken, as C0 to C4.
                for (k in 0 until min) nc["C$k"] = mutableListOf(clk[k])
                // There is no continue here: t is now EP4_PLL, so the same cell goes on to the
                // EP4_PLL branch below.
                c["parameters"] = par; c["connections"] = nc
            }
            if (t == "\$lut") {
                val w = v(c["parameters"].m()["WIDTH"])
                val init = v(c["parameters"].m()["LUT"])
                val ins = c["connections"].m()["A"].l()
                // expand to a 4-input mask, repeating the pattern over the unused inputs
                var full = 0
                // Unused inputs repeat the pattern, so the result ignores them. Example: WIDTH 2
                // with LUT 0b0110 gives 0x6666, and WIDTH 0 fills all 16 bits with LUT bit 0.
                for (k in 0 until 16) full = full or (bit(init, k and ((1 shl w) - 1)) shl k)
                val conn = LinkedHashMap<String, Any?>(); ins.forEachIndexed { i, b -> conn["I$i"] = mutableListOf(b) }
                conn["F"] = c["connections"].m()["Y"]
                val pd = LinkedHashMap<String, Any>(); for (kk in conn.keys) if (kk != "F") pd[kk] = "input"; pd["F"] = "output"
                cells[name] = linkedMapOf("type" to "LUT4", "parameters" to linkedMapOf("INIT" to bin(full, 16)),
                    "attributes" to LinkedHashMap<String, Any>(), "port_directions" to pd, "connections" to conn); continue
            }
            if (t == "\$_TBUF_") continue
            if (t == "EP4_MUL18") {
                val p = c["parameters"].m(); val aw = v(p["A_WIDTH"]); val bw = v(p["B_WIDTH"])
                val sg = v(p["SIGNED"]); val cn = c["connections"].m()
                val conn = LinkedHashMap<String, Any?>()
                // Operands sit at the top of an h-wide row. Bit i of A goes to R(h - aw + i), bit
                // i of B to R(18 + h - bw + i), and product bit j to O(2h - aw - bw + j). Example:
                // two 8-bit operands use h 9, rows R1 to R8 and R19 to R26, with product bit 0 on
                // O2.
                val h = if (aw <= 9 && bw <= 9) 9 else 18                        // half width
                val inv = c["_inv"] as Set<Pair<String, Int>>? ?: emptySet()
                val rowinv = ArrayList<Int>()
                cn["A"].l().forEachIndexed { i, b ->
                    if (!isConst(b)) conn["R${(h - aw) + i}"] = mutableListOf(b)
                    if (("A" to i) in inv) rowinv.add((h - aw) + i)
                }
                cn["B"].l().forEachIndexed { i, b ->
                    if (!isConst(b)) conn["R${18 + (h - bw) + i}"] = mutableListOf(b)
                    if (("B" to i) in inv) rowinv.add(18 + (h - bw) + i)
                }
                cn["P"].l().forEachIndexed { j, b -> conn["O${2*h - aw - bw + j}"] = mutableListOf(b) }
                // AW/BW are operand widths; ROWINV lists the input rows to invert
                val par = linkedMapOf<String, Any>("AW" to aw.toBigInteger(), "BW" to bw.toBigInteger(), "SIGNED" to sg.toBigInteger())
                if (rowinv.isNotEmpty()) par["ROWINV"] = rowinv.joinToString(",")
                val pd = LinkedHashMap<String, Any>(); for (kk in conn.keys) pd[kk] = if (kk[0] == 'O') "output" else "input"
                cells[name] = linkedMapOf("type" to "MAC", "parameters" to par, "attributes" to LinkedHashMap<String, Any>(),
                    "port_directions" to pd, "connections" to conn); continue
            }
            if (t == "EP4_PLL") {
                val par = LinkedHashMap<String, Long>()
                for ((k, vv) in c["parameters"].m())
                    // These strings come from the altpll branch above. A 32-character _PHASE
                    // string with a leading 1 is read as negative.
                    par[k] = if (vv is String) { // string params are 32-bit binary vectors, _PHASE ones signed
                        if (vv.length == 32 && vv[0] == '1' && k.endsWith("_PHASE")) vv.toLong(2) - (1L shl 32)
                        else vv.toLong(2)
                    } else Ep4ce6Db.big(vv).toLong()
                val cn = c["connections"].m()
                // An output counts only when it has a nonzero multiplier and a non-constant net.
                // Phases, duties and ratios list the counted outputs in index order.
                val used = (0..4).filter { k -> (par["CLK${k}_MUL"] ?: 0L) != 0L && !isConst((cn["C$k"] ?: mutableListOf("x")).l()[0]) }
                val phases = used.map { (par["CLK${it}_PHASE"] ?: 0L).toInt() }
                val duties = used.map { (par["CLK${it}_DUTY"] ?: 50L).toInt() }
                // A missing or zero input frequency value falls back to 20000.
                val period = par["INCLK0_INPUT_FREQUENCY"]?.takeIf { it != 0L } ?: 20000L
                val pairs = used.map { par["CLK${it}_MUL"]!!.toInt() to par["CLK${it}_DIV"]!!.toInt() }
                val p = Pll.choose(pairs, periodPs = period, phases = phases, duties = duties)
                // Only the used outputs are connected, and LOCKED only when it is a net.
                val conn = linkedMapOf<String, Any?>("CLKIN" to cn["CLKIN"]); for (k in used) conn["C$k"] = cn["C$k"]
                if (!isConst((cn["LOCKED"] ?: mutableListOf("x")).l()[0])) conn["LOCKED"] = cn["LOCKED"]
                val pd = linkedMapOf<String, Any>("CLKIN" to "input"); for (k in conn.keys) if (k != "CLKIN") pd[k] = "output"
                cells[name] = linkedMapOf("type" to "PLL", "parameters" to linkedMapOf(
                        "M" to p.M.toBigInteger(), "N" to p.N.toBigInteger(), "K" to p.K.toBigInteger(),
                        "USED" to used.joinToString(","), "PERIOD" to period.toBigInteger(),
                        "C" to p.C.joinToString(","), "PHASES" to phases.joinToString(","), "DUTIES" to duties.joinToString(","),
                        "RATIOS" to used.joinToString(";") { "${par["CLK${it}_MUL"]}/${par["CLK${it}_DIV"]}" }),
                    "attributes" to LinkedHashMap<String, Any>(),
                    "port_directions" to pd, "connections" to conn); continue
            }
            if (t == "EP4_M9K") {
                var cn = c["connections"].m()
                // TDP may be a binary string or a number.
                val tdpv = c["parameters"].m()["TDP"]?.let { if (it is String) it.toInt(2) else Ep4ce6Db.big(it).toInt() } ?: 0
                // with no write enable and no true dual port the block is a ROM: its write inputs are tied to ground
                val wev = cn["WE"].l()[0]
                // The write address and data are tied to the ground net rather than left constant.
                // _ROM then tells m9kCell to ignore that write address when it counts used bits.
                if ((wev == "0" || wev == "x") && tdpv == 0) {
                    romGnd(cells, gnd, nextBit)
                    cn["WADDR"] = MutableList(cn["WADDR"].l().size) { gnd.element }
                    cn["DIN"] = MutableList(cn["DIN"].l().size) { gnd.element }
                    c["parameters"].m()["_ROM"] = BigInteger.ONE
                } else if (cn["DIN"].l().contains("0")) { // constant-0 data inputs take the ground net
                    // A 0 data bit would be a constant that m9kCellPut leaves unconnected; the
                    // ground net connects it instead.
                    romGnd(cells, gnd, nextBit)
                    cn["DIN"] = cn["DIN"].l().map { if (it == "0") gnd.element else it }.toMutableList()
                }
                // nets read by some cell input or by an output port
                val read = readCache ?: HashSet<Any?>().apply { for (o in mod["cells"].m().values) for ((kk, vv) in o.m()["connections"].m())
                        if (kk !in setOf("Y","Q","S","CO","DOUT","DOUTA","P")) addAll(vv.l()) }
                    .apply { for (p in mod["ports"].m().values) if (p.m()["direction"] != "input") addAll(p.m()["bits"].l()) }
                readCache = read
                cn = c["connections"].m()
                // data bits read on neither port are cut from DIN/DOUT and cleared in INIT
                val wd = cn["DOUT"].l().size; val douta = (cn["DOUTA"] ?: MutableList(wd) { "x" }).l()
                // A data bit is dead when neither DOUT nor DOUTA reads it. Only a partial set is
                // trimmed; when every bit is dead, nothing changes.
                val dead = (0 until wd).filter { cn["DOUT"].l()[it] !in read && douta[it] !in read }
                if (dead.isNotEmpty() && dead.size < wd) {
                    val ncn = LinkedHashMap(cn); ncn["DIN"] = cn["DIN"].l().mapIndexed { i, b -> if (i in dead) "x" else b }.toMutableList()
                    ncn["DOUT"] = cn["DOUT"].l().mapIndexed { i, b -> if (i in dead) "x" else b }.toMutableList()
                    val ini = c["parameters"].m()["INIT"].let {
                        if (it is String) it else Ep4ce6Db.big(it).toString(2).padStart(8192, '0')
                    }
                    val bits = ini.reversed().toCharArray()      // bit index = address * wd + data bit
                    // INIT holds wd bits per address, so clearing bit i of every word touches
                    // indices i, i + wd, i + 2wd and so on; with wd 8 and bit 2 dead, these are 2,
                    // 10, 18 and onward. The changed connections and parameters go into copies of
                    // the cell.
                    for (ad in 0 until 8192 / wd) for (i in dead) bits[ad * wd + i] = '0'
                    val npar = LinkedHashMap(c["parameters"].m()); npar["INIT"] = String(bits).reversed()
                    c = LinkedHashMap(c).also { it["connections"] = ncn; it["parameters"] = npar }
                }
                // m9kCell receives the possibly trimmed copy, so the cell in mod keeps its
                // original INIT.
                cells[name] = m9kCell(c); continue
            }
            if (t == "EP4_ARITH") {
                cells[name] = arithCell(c, mod)
                // The extra LUT4s from linkArith are added under their own names after the
                // arithmetic cell.
                for (extra in (c["_extra"] ?: mutableListOf<Any>()).l()) cells[extra.m()["name"] as String] = extra.m()["cell"]
                continue
            }
            if (t in FF_TYPES) {
                val cn = c["connections"].m()
                val conn = linkedMapOf<String, Any?>("D" to cn["D"], "CLK" to cn["C"], "Q" to cn["Q"])
                // cleanLuts has already removed flip-flops whose D is 0 or x, so a constant here
                // is 1, and the new LUT4 drives a fresh net with an all-ones table.
                if (isConst(cn["D"].l()[0])) {   // DFF D tied to a constant -> constant LUT4 on a fresh net
                    val k = nextBit(); conn["D"] = mutableListOf(k)
                    cells["$name\$const"] = linkedMapOf("type" to "LUT4", "parameters" to linkedMapOf("INIT" to (if (cn["D"].l()[0] == "1") "1" else "0").repeat(16)),
                        "attributes" to LinkedHashMap<String, Any>(), "port_directions" to linkedMapOf("F" to "output"), "connections" to linkedMapOf("F" to mutableListOf(k)))
                }
                if ("E" in cn) conn["EN"] = cn["E"]
                // R maps to the type's reset port name from FF_TYPES, CLRN or SCLR.
                if ("R" in cn) conn[FF_TYPES[t]!!] = cn["R"]
                val inv = LinkedHashMap<String, Any>(); val invSet = c["inv"] as Set<String>? ?: emptySet()
                // Each port in the inv set becomes a parameter: E gives EN_INV, C gives CLK_INV,
                // and R gives the reset port name plus _INV, such as CLRN_INV.
                for (p in invSet) inv["${mapOf("E" to "EN", "C" to "CLK")[p] ?: FF_TYPES[t]}_INV"] = "1"
                val pd = LinkedHashMap<String, Any>(); for (kk in conn.keys) pd[kk] = "input"; pd["Q"] = "output"
                cells[name] = linkedMapOf("type" to "DFF", "parameters" to inv, "attributes" to LinkedHashMap<String, Any>(),
                    "port_directions" to pd, "connections" to conn); continue
            }
            // Any other type stops the conversion. synth legalises flip-flops to exactly the
            // FF_TYPES keys.
            throw IllegalArgumentException("unsupported cell $name ($t)")
        }
        // toCellsIo rewrites port bits and fills the shared remap, so the names below are built
        // after it runs.
        toCellsIo(mod, cells, pins, nextBit)
        val names = LinkedHashMap<String, Any>()
        val remap = remapOf(cells)
        // Port bits are taken after toCellsIo has replaced output bits with pad nets.
        for ((pn, p0) in mod["ports"].m()) { val p = p0.m(); names[pn] = linkedMapOf("bits" to p["bits"], "hide_name" to BigInteger.ZERO, "attributes" to LinkedHashMap<String, Any>()) }
        // Hidden netnames and names already used by a port are skipped. Remaining bits go through
        // the remap, so an input bit is named by its buffer's output net.
        for ((wn, w) in mod["netnames"].m()) { val hide = w.m()["hide_name"]; if (wn !in names && (hide == null || Ep4ce6Db.big(hide).signum() == 0))
            names[wn] = linkedMapOf("bits" to w.m()["bits"].l().map { remap[it] ?: it }.toMutableList(), "hide_name" to BigInteger.ZERO, "attributes" to LinkedHashMap<String, Any>()) }
        // The top attribute is the 32-character binary form of 1, the same form the other string
        // parameters use.
        return linkedMapOf("creator" to "np_flow", "modules" to linkedMapOf(
            "top" to linkedMapOf("attributes" to linkedMapOf("top" to "00000000000000000000000000000001"), "ports" to mod["ports"], "cells" to cells, "netnames" to names)))
    }

    private fun remapOf(cells: Any): MutableMap<Any?, Any?> = remaps.getOrPut(cells) { LinkedHashMap() }


    /**
     * Adds the I/O buffer cells for the module's ports, packs flip-flops into MAC, M9K and
     * output buffer registers, drops LUTs whose output nobody reads and places the PLLs.
     */
    private fun toCellsIo(
        mod: Map<String, Any?>,
        cells: LinkedHashMap<String, Any?>,
        pins: Map<String, Any?>,
        newNet: () -> BigInteger,
    ) {
        // For each input or inout port bit, remap records the fresh net its buffer drives. Readers
        // are moved onto that net below, while the buffer's PAD stays on the port bit.
        val remap = remapOf(cells)
        // Maps each tri-state output net to its (data, enable) pair for the output pass below.
        val tbuf = LinkedHashMap<Any?, Pair<Any?, Any?>>()
        for (c in m(mod["cells"]).values) {
            val cm = m(c)
            if (cm["type"] == "\$_TBUF_") {
                val conn = m(cm["connections"])
                tbuf[l(conn["Y"])[0]] = l(conn["A"])[0] to l(conn["E"])[0]
            }
        }
        val ports = m(mod["ports"])
        // Inout bits get an input buffer here. Their output side is built in the output pass, and
        // only if a tri-state buffer drives them.
        for ((pname, p) in ports) {
            val pm = m(p)
            if (pm["direction"] != "inout") continue
            val bits = l(pm["bits"])
            for (i in bits.indices) {
                val b = bits[i]
                val key = portKey(pins, pname, i, bits.size)
                val pin = pins[key].toString()
                val nb = newNet()
                remap[b] = nb
                val node = l(m(io[pin])["in_node"])
                toCellsIoIbuf(cells, key, pin, b, Ep4ce6Db.big(node[0]).toInt(), Ep4ce6Db.big(node[1]).toInt(), nb)
            }
        }
        // The pin lookup comes before the direction test, so every port bit of any direction needs
        // a pin entry, or this throws.
        for ((pname, p) in ports) {
            val pm = m(p)
            val bits = l(pm["bits"])
            for (i in bits.indices) {
                val b = bits[i]
                val key = portKey(pins, pname, i, bits.size)
                val pin = pins[key]?.toString() ?: throw IllegalArgumentException("no pin for port $key")
                if (pm["direction"] != "input") continue
                if (!clkPins.containsKey(pin)) {
                    require(io[pin]?.let { m(it)["in_node"] } != null) { "pin $pin cannot be an input" }
                }
                val nb = newNet()
                remap[b] = nb
                val xy: List<Any?>;
                // A clock-capable pin is buffered at its clk_buffer coordinates; any other input
                // pin must have an in_node.
                if (pin in clkPins) {
                    xy = l(m(clkPins[pin])["clk_buffer"]).subList(1, 3)
                } else xy = l(m(io[pin])["in_node"]).subList(0, 2)
                toCellsIoIbuf(cells, key, pin, b, Ep4ce6Db.big(xy[0]).toInt(), Ep4ce6Db.big(xy[1]).toInt(), nb)
            }
        }
        // Only the rebuilt cell types are remapped. IBUF is left out so that each buffer's PAD
        // keeps the port bit.
        for (c in cells.values) {
            val cm = m(c)
            if (cm["type"] !in setOf("LUT4", "DFF", "M9K", "PLL", "MAC")) continue
            val conn = m(cm["connections"])
            for (k in conn.keys.toList()) conn[k] = l(conn[k]).map { remap[it] ?: it }.toMutableList()
        }
        val macs = cells.values.filter { m(it)["type"] == "MAC" }.map { m(it) }
        // A multiplier takes input registers when every row is the Q of a plain flip-flop, all on
        // one clock, and no other cell reads any row net. The rows then read the flip-flops' D
        // nets, and the flip-flops are removed.
        for (mc in macs) {
            val conn = m(mc["connections"])
            val rows = conn.filterKeys { it[0] == 'R' }.mapValues { l(it.value)[0] }
            val ffq = rows.mapValues { (_, net) ->
                cells.filter { (_, c) ->
                    toCellsIoPlain(c) && l(m(m(c)["connections"])["Q"]) == listOf(net)
                }.keys.toList()
            }
            val clks = ffq.values.filter { it.isNotEmpty() }
                .map { l(m(m(cells[it[0]])["connections"])["CLK"])[0] }.toSet()
            if (rows.isNotEmpty() && ffq.values.all { it.isNotEmpty() } && clks.size == 1
                && rows.values.all { toCellsIoUses(cells, mod, it).size == 1 }
            ) {
                val clk = clks.first()
                for (n in rows.keys) conn[n] =
                    m(m(cells.remove(ffq.getValue(n)[0]))["connections"])["D"]
                conn["CLK"] = mutableListOf(clk)
                m(mc["port_directions"])["CLK"] = "input"
                m(mc["parameters"])["IREG"] = BigInteger.ONE
            }
            // Output registers need every product bit to feed exactly one D of a plain flip-flop,
            // all on one clock that matches CLK if input registers were packed. The outputs then
            // drive the flip-flops' Q nets directly, and the flip-flops are removed.
            val outs = conn.filterKeys { it[0] == 'O' }.mapValues { l(it.value)[0] }
            val ffd = outs.mapValues { (_, net) -> toCellsIoUses(cells, mod, net) }
            fun ok() = ffd.values.all { u ->
                u.size == 1 && u[0].first != null && u[0].second == "D"
                    && toCellsIoPlain(cells[u[0].first!!])
            }
            val oclk = if (!ok()) emptySet<Any>() else ffd.values.map {
                l(m(m(cells[it[0].first!!])["connections"])["CLK"])[0]
            }.toSet()
            if (outs.isNotEmpty() && ok() && oclk.size == 1 && (conn["CLK"] ?: oclk.toMutableList()) as List<*> == oclk.toList()) {
                for ((n, u) in ffd) conn[n] = m(m(cells.remove(u[0].first!!))["connections"])["Q"]
                conn["CLK"] = oclk.toMutableList()
                m(mc["port_directions"])["CLK"] = "input"
                m(mc["parameters"])["OREG"] = BigInteger.ONE
            }
        }
        // Only memories with a CLK pin can take output registers.
        val m9ks = cells.values.filter {
            m(it)["type"] == "M9K" && m(m(it)["connections"]).containsKey("CLK")
        }.map { m(it) }
        for (mc in m9ks) {
            val pmap = LinkedHashMap<String, String>()
            // PORTMAP is parsed back into pin-to-port pairs to find which DO pins belong to each
            // side.
            val portmap = m(mc["attributes"])["PORTMAP"] as String;
            portmap.split(";").filter { it.isNotEmpty() }.forEach { kv ->
                val parts = kv.split("=")
                pmap[parts[0]] = parts[1]
            }
            for ((side, pre) in listOf("B" to "PORTBDATAOUT", "A" to "PORTADATAOUT")) {
                val outs = pmap
                    .filter { it.value.startsWith(pre) }
                    .keys
                    .associateWith { l(m(mc["connections"])[it])[0] }
                if (outs.isEmpty()) continue
                val ffd = outs.mapValues { (_, net) -> toCellsIoUses(cells, mod, net) }
                // Each side is packed on its own, and only when every data-out net on that side
                // feeds a single plain flip-flop D clocked by the memory's CLK net.
                val ok = ffd.values.all { u ->
                    u.size == 1 && u[0].first != null && u[0].second == "D"
                        && toCellsIoPlain(cells[u[0].first!!])
                        && m(m(cells[u[0].first!!])["connections"])["CLK"] == m(mc["connections"])["CLK"]
                }
                if (!ok) continue
                for ((
                    k,
                    u
                ) in ffd) m(mc["connections"])[k] =
                    m(m(cells.remove(u[0].first!!))["connections"])["Q"];
                (m(mc["parameters"]))["OREG_$side"] = BigInteger.ONE
            }
        }
        // Each fast_input_register key must name an input whose ibuf cell's output has exactly one
        // reader: the D of a flip-flop without EN, CLRN or SCLR. That flip-flop moves into the
        // buffer as Q and CLK, and IREG is set.
        for (key in (pins["fast_input_register"] as List<*>? ?: emptyList<Any?>()).map { it.toString() }) {
            val ib = m(cells["ibuf_$key"])
            val o = l(m(ib["connections"])["O"])[0]
            val users = mutableListOf<Pair<String, String>>()
            for ((n, c) in cells)
                for ((k, vv) in m(m(c)["connections"]))
                    if (k !in setOf("Q", "F", "O", "PAD") && l(vv).contains(o)) users.add(n to k)
            if (users.size != 1 || users[0].second != "D" || m(m(cells[users[0].first])["connections"]).keys.any { it in setOf("EN", "CLRN", "SCLR") }) throw IllegalArgumentException(
                "fast_input_register $key: the input must feed only one plain FF"
            )
            val ff = m(cells.remove(users[0].first))
            m(ib["connections"]).remove("O")
            m(ib["port_directions"]).remove("O")
            m(ib["connections"])["Q"] = m(ff["connections"])["Q"]
            m(ib["connections"])["CLK"] = m(ff["connections"])["CLK"]
            m(ib["port_directions"])["Q"] = "output"
            m(ib["port_directions"])["CLK"] = "input"
            m(ib["parameters"])["IREG"] = "1"
        }
        val oeInv = LinkedHashSet<String>();
        for ((pname, p) in ports) {
            val pm = m(p)
            // Outputs, and inout bits driven by a tri-state buffer, get an OBUF placed at the
            // pin's out_node.
            if (pm["direction"] != "output" && pm["direction"] != "inout") continue
            val bits = l(pm["bits"])
            for (i in bits.indices) {
                val b = bits[i]
                if (pm["direction"] == "inout" && b !in tbuf) continue
                val key = portKey(pins, pname, i, bits.size)
                val pin = pins[key].toString()
                val outNode = io[pin]?.let { m(it)["out_node"] }
                    ?: throw IllegalArgumentException("pin $pin cannot be an output");
                val on = l(outNode)
                val ox = Ep4ce6Db.big(on[0]).toInt()
                val oy = Ep4ce6Db.big(on[1]).toInt()
                var oe: Any? = null
                var od = false
                var src: Any?
                val tb = tbuf[b]
                // A tri-state buffer with data 0 becomes open drain. OD is set, and the input of
                // an inverter driving the enable becomes the buffer's I; that inverter is removed
                // if nothing else reads its output. Without such an inverter, a new odinv_ LUT4
                // reading the enable drives I.
                if (tb != null && tb.first == "0") {
                    val e = remap[tb.second] ?: tb.second;
                    od = true;
                    val drv = toCellsIoInverterLut(cells, e)
                    if (drv != null) {
                        src = toCellsIoLutInput(cells[drv])
                        val dc = cells[drv]
                        if (cells.values.none { c -> c !== dc && m(m(c)["connections"]).any { (k, vv) -> k !in setOf("F", "Q", "O", "PAD") && l(vv).contains(e) } } &&
                            ports.values.none { q -> m(q)["direction"] == "output" && e in l(m(q)["bits"]) }) {
                            cells.remove(drv)
                        }
                    } else {
                        src = newNet()
                        cells["odinv_$key"] = linkedMapOf<String, Any?>(
                            "type" to "LUT4",
                            "parameters" to linkedMapOf("INIT" to bin(21845, 16)),
                            "attributes" to LinkedHashMap<String, Any?>(),
                            "port_directions" to linkedMapOf("I0" to "input", "F" to "output"),
                            "connections" to linkedMapOf(
                                "I0" to mutableListOf(e),
                                "F" to mutableListOf(src)
                            )
                        )
                    }
                } else if (tb != null) {
                    src = remap[tb.first] ?: tb.first;
                    oe = remap[tb.second] ?: tb.second
                    val s = toCellsIoInverterLut(cells, oe)
                    if (s != null) {
                        oe = toCellsIoLutInput(cells[s]); oeInv.add(key)
                    }
                } else src = remap[b] ?: b
                // A plain output drives a fresh pad net, which replaces the port bit. An inout
                // keeps its bit as the pad, because the input buffer's PAD is already on it.
                val pad = if (pm["direction"] != "inout") newNet() else b
                var inv = false;
                if (isConst(src) && oe == null && !od) {
                    if (pm["direction"] != "inout") bits[i] = pad
                    val par = linkedMapOf("CONST" to if (src == "1") "1" else "0")
                    if (src != "1") par["INV"] = "1"
                    cells["obuf_$key"] = linkedMapOf(
                        "type" to "OBUF",
                        "parameters" to par,
                        "attributes" to linkedMapOf("BEL" to "X${ox}Y${oy}/OUT_$pin"),
                        "port_directions" to linkedMapOf("PAD" to "output"),
                        "connections" to linkedMapOf("PAD" to mutableListOf(pad))
                    )
                    continue
                }
                // An inverter on the data is bypassed and INV is set. The inverter is removed only
                // when no other cell port or output port reads its output and this bit appears
                // once in the port.
                val drv = toCellsIoInverterLut(cells, src)
                if (drv != null && !od) {
                    val lut = cells[drv];
                    src = toCellsIoLutInput(lut);
                    inv = true
                    val f = l(m(m(lut)["connections"])["F"])[0]
                    val others = cells.entries.count { (n, c) -> n != drv && m(m(c)["connections"]).any { (k, vv) -> k !in setOf("F", "Q", "O", "PAD") && l(vv).contains(f) } } +
                            ports.values.count { q -> m(q)["direction"] == "output" && f in l(m(q)["bits"]) && q !== p }
                    if (others == 0 && bits.count { it == b } == 1) cells.remove(drv)
                }
                if (pm["direction"] != "inout") bits[i] = pad;
                var oreg: Any? = null
                // A fast_output_register pin without inversion, open drain or enable takes the
                // plain flip-flop whose Q is the data net; any other reader of that net makes this
                // throw. The flip-flop is removed, and its D and CLK feed the buffer.
                if (key in (pins["fast_output_register"] as List<*>? ?: emptyList<Any?>()).map { it.toString() } && !inv && !od && oe == null) {
                    val ff = cells.filter { (_, c) ->
                        m(c)["type"] == "DFF" && m(m(c)["connections"])["Q"] == mutableListOf(
                            src
                        ) && m(m(c)["connections"]).keys.none { it in setOf(
                            "EN",
                            "CLRN",
                            "SCLR"
                        ) } && m(m(c)["connections"]).containsKey("D")
                    }.keys.toList()
                    val users = cells.values.sumOf { c ->
                        m(m(c)["connections"]).count { (k, vv) ->
                            k !in setOf("Q", "F", "O", "PAD") && l(vv).contains(
                                src
                            )
                        }
                    } + ports.values.count { q -> m(q)["direction"] == "output" && q !== p && src in l(m(q)["bits"]) }
                    if (ff.isEmpty() || users > 0) throw IllegalArgumentException(
                        "fast_output_register $key: needs a plain FF driving only this pin"
                    )
                    val c = m(cells.remove(ff[0]));
                    src = l(m(c["connections"])["D"])[0]; oreg =
                    l(m(c["connections"])["CLK"])[0]
                }
                val par = LinkedHashMap<String, String>()
                if (inv) par["INV"] = "1";
                if (od) par["OD"] = "1";
                if (key in oeInv) par["OE_INV"] = "1"
                val pd = linkedMapOf("I" to "input", "PAD" to "output")
                if (oe != null) pd["OE"] = "input"
                if (oreg != null) pd["CLK"] = "input"
                val conn = linkedMapOf("I" to mutableListOf(src), "PAD" to mutableListOf(pad))
                if (oe != null) conn["OE"] = mutableListOf(oe)
                if (oreg != null) conn["CLK"] = mutableListOf(oreg)
                cells["obuf_$key"] = linkedMapOf(
                    "type" to "OBUF",
                    "parameters" to par,
                    "attributes" to linkedMapOf("BEL" to "X${ox}Y${oy}/OUT_$pin"),
                    "port_directions" to pd,
                    "connections" to conn
                )
                // OREG goes into the same map the cell already holds, so it still reaches the
                // buffer.
                if (oreg != null) par["OREG"] = "1"
            }
        }
        while (true) {
            val r = HashSet<Any?>()
            for (c in cells.values) {
                for ((k, vv) in m(m(c)["connections"])) {
                    val o1 = m(c)["port_directions"]?.let { m(it)[k] }
                    if (o1 == "input") r.addAll(l(vv))
                }
            }
            val dead = cells.filter { (_, c) ->
                m(c)["type"] == "LUT4" && "ARITH" !in m(m(c)["parameters"]) && m(m(c)["connections"])["F"]?.let {
                    l(it)[0]
                } !in r
            }.keys.toList()
            if (dead.isEmpty()) break
            for (n in dead) cells.remove(n)
        }
        val allCells = cells.values.map { m(it) }
        for (c in allCells) {
            if (c["type"] != "PLL") continue
            // A PLL's CLKIN must be an input buffer's output. That buffer's BEL prefix chooses
            // between the two PLL sites, and GLOBAL_IN is set when another cell input also reads
            // the clock; NpFlow reads this flag to block routes.
            val src = l(m(c["connections"])["CLKIN"])[0]
            val ib = cells.values.firstOrNull {
                m(it)["type"] == "IBUF" && m(m(it)["connections"])["O"]?.let { it1 ->
                    l(
                        it1
                    )[0]
                } == src
            }
                ?: throw IllegalArgumentException("PLL clock input must come from a dedicated clock pin")
            val attrs = m(c["attributes"])
            val bel = m(m(ib)["attributes"])["BEL"] as String
            attrs["BEL"] = if (bel.startsWith("X0Y")) "X0Y1/PLL" else "X34Y23/PLL"
            val glob = cells.values.any { other ->
                other !== c && m(m(other)["connections"]).any { (k, vv) ->
                    m(other)["port_directions"]?.let {
                        m(
                            it
                        )[k]
                    } == "input" && src in l(vv)
                }
            }
            if (glob) m(c["parameters"])["GLOBAL_IN"] = "1"
        }
    }

    /**
     * The LUT among [luts] whose output is net [b], if it is a one-input inverter
     * (width 1, low INIT bits 01); otherwise `null`.
     */
    private fun inverterOf(luts: Map<String, Any?>, b: Any?): Map<String, Any?>? {
        val o = luts.values.firstOrNull { outputOf(it) == b }
        return o?.m()?.let { j -> if (width(j) == 1 && lutValue(j) and 3 == 1) j else null }
    }

	companion object {
		// Flip-flop cell type -> name of its reset port (null when it has none).
		private val FF_TYPES: Map<String, String?> = mapOf(
			"\$_DFF_P_" to null,
			"\$_DFFE_PP_" to null,
			"\$_DFF_PN0_" to "CLRN",
			"\$_DFFE_PN0P_" to "CLRN",
			"\$_SDFF_PP0_" to "SCLR",
			"\$_SDFFCE_PP0P_" to "SCLR"
		)

		/**
		 * Keys of the pins map that are settings rather than port names; packagePins copies them
		 * without an alias lookup.
		 */
		private val PIN_OPTIONS: Set<String> = setOf(
			"io33",
			"iostd",
			"drive",
			"pullup",
			"bushold",
			"slew",
			"fast_output_register",
			"fast_input_register",
			"crc_error_checking",
			"device_wide_reset",
			"device_wide_oe",
			"unused_pins",
			"nceo_regular_io"
		)

		private val CONSTS: Set<String> = setOf("0", "1", "x")

		/**
		 * Only the strings 0, 1 and x count; numeric net ids never do.
		 */
		fun isConst(bit: Any?): Boolean {
			return bit in CONSTS
		}

		/**
		 * Example: bit(0b0110, 2) is 1 and bit(0b0110, 0) is 0.
		 */
		fun bit(v: Int, i: Int): Int {
			return (v shr i) and 1
		}

        // Integer value of a parameter; strings are read as binary.
        fun v(x: Any?): Int = if (x is String) BigInteger(x, 2).toInt() else Ep4ce6Db.big(x).toInt()

        /**
         * Zero-pads to w digits without truncating, and a negative x gives 32 digits. Example:
         * bin(5, 4) is 0101.
         */
        fun bin(x: Int, w: Int): String =
            Integer.toBinaryString(x).padStart(w, '0')

        // (source net, constant value, inverted) for one operand port of an arithmetic cell.
        private fun arithCellSrc(cn: Map<String, Any?>, inv: Set<Any?>, port: String): Triple<Any?, Int?, Boolean> {
            val b = cn[port].l()[0]
            // A constant operand has no source net and is never inverted.
            return if (b == "0" || b == "1") Triple(null, (b as String).toInt(), false)
            else Triple(b, null, port in inv)
        }

        /**
         * A missing parameter reads as 0.
         */
        private fun m9kCellPv(par: Map<String, Any?>, k: String) = par[k]?.let { v(it) } ?: 0
        private fun m9kCellPv0(par0: Map<String, Any?>, k: String) = par0[k]?.let { v(it) } ?: 0
        /**
         * Constant nets are left unconnected and get no PORTMAP entry, so a pin is either wired to
         * a net or absent.
         */
        private fun m9kCellPut(conn: LinkedHashMap<String, Any?>, pm: TreeMap<String, String>, pin: String, b: Any?, port: String) {
            if (!isConst(b)) {
                conn[pin] = mutableListOf(b); pm[pin] = port
            }
        }

        // Adds the constant-0 LUT "rom_gnd" once, driving a new net that is kept in gnd.
        private fun romGnd(cells: LinkedHashMap<String, Any?>, gnd: Ref.ObjectRef<BigInteger?>, newNet: () -> BigInteger) {
            if (!cells.containsKey("rom_gnd")) {
                gnd.element = newNet()
                cells["rom_gnd"] = linkedMapOf(
                    "type" to "LUT4", "parameters" to linkedMapOf("INIT" to "0".repeat(16)),
                    "attributes" to linkedMapOf("GND" to "1"),
                    "port_directions" to linkedMapOf("F" to "output"),
                    "connections" to linkedMapOf("F" to mutableListOf(gnd.element))
                )
            }
        }

        // A 32-digit binary string is read in radix 2; anything else as a decimal, blank as 0.
        private fun iv(x: Any?): Long =
            if (x is String && x.length == 32 && x.all { it == '0' || it == '1' }) x.toLong(2)
            else (x?.toString()?.trim()?.ifEmpty { "0" } ?: "0").toLong()

        private fun portMapEntry(entry: Map.Entry<*,*>): String = "${entry.key}=${entry.value}"
        private fun pllRatio(par: LinkedHashMap<String, Any?>, index: Int) =
            "${par["CLK${index}_MUL"]}/${par["CLK${index}_DIV"]}"
        private fun toCellsIoInverterLut(cells: LinkedHashMap<String, Any?>, net: Any?): String? {
            return cells.entries.find {
                val cc = it.value.m()
                cc["type"] == "LUT4" &&
                        cc["connections"].m()["F"] == mutableListOf(net) &&
                        !cc["parameters"].m().containsKey("ARITH") &&
                        cc["connections"].m().keys.count { k -> k.startsWith("I") } == 1 &&
                        (v(cc["parameters"].m()["INIT"]) and 0xFFFF) in setOf(0x5555,0x3333,0x0F0F,0x00FF)
            }?.key
        }

        private fun toCellsIoLutInput(c: Any?) =
            c.m()["connections"].m().entries
                .first { it.key.startsWith("I") }.value.l()[0]

        /**
         * Names the buffer ibuf_ plus the pin key so that fast_input_register can find it; PAD is
         * the port bit and O is the fresh net.
         */
        private fun toCellsIoIbuf(cells: LinkedHashMap<String, Any?>, key: String, pin: String, b: Any?, xx: Int, yy: Int, nb: Any?) {
            cells["ibuf_$key"] = linkedMapOf(
                "type" to "IBUF", "parameters" to linkedMapOf<String,Any?>(),
                "attributes" to linkedMapOf("BEL" to "X${xx}Y${yy}/IN_$pin"),
                "port_directions" to linkedMapOf("PAD" to "input", "O" to "output"),
                "connections" to linkedMapOf("PAD" to mutableListOf(b), "O" to mutableListOf(nb))
            )
        }

        // A DFF with a D input, no EN / CLRN / SCLR connection and no parameters.
        private fun toCellsIoPlain(c: Any?) =
            c.m()["type"] == "DFF" &&
                    c.m()["connections"].m().keys.none { k -> k in setOf("EN", "CLRN", "SCLR") } &&
                    c.m()["connections"].m().containsKey("D") &&
                    c.m()["parameters"].m().isEmpty()

        // A net's consumers: (cell, port) for each cell port on it that is not an output,
        // and (null, null) for each module port carrying it that is not an input.
        private fun toCellsIoUses(cells: LinkedHashMap<String, Any?>, mod: Map<String, Any?>, net: Any?): List<Pair<String?, String?>> {
            val out = mutableListOf<Pair<String?, String?>>()
            // Ports named Q, F, O and PAD are skipped even when port_directions lacks them.
            for ((n, c) in cells) for ((k, v) in c.m()["connections"].m()) if (c.m()["port_directions"]?.m()?.get(k) != "output" && k !in setOf("Q",  "F", "O", "PAD") && net in v.l()) out += n to k
            for (q in mod["ports"].m().values) if (q.m()["direction"] != "input" && net in q.m()["bits"].l()) out += null to null
            return out
        }
	}

}
