package cysara.ep4ce6

import java.math.BigInteger
import java.util.IdentityHashMap

class NpCells(val data: Ep4ce6Db) {

	// Pins from io_pins.json plus the package's pseudo pins.
	private val io: MutableMap<String, Any?> by lazy {
		val map = Ep4ce6Db.py(data.json("io_pins.json")).m()
		map.putAll(Ep4ce6Db.py(data.json("package_e22.json")).m()["pseudo"].m())
		map
	}

	val clkPins: MutableMap<String, Any?> by lazy {
		Ep4ce6Db.py(data.json("clock_pins.json")).m()
	}

	private val remaps = IdentityHashMap<Any, Map<Any, Any?>>()

	// Normalise every LUT cell: fold constant inputs, merge duplicate inputs
	// and drop inputs the function does not depend on.
	fun normalizeLuts(mod: MutableMap<String, Any?>) {
		for (c0 in mod["cells"].m().values) {
			val c = c0.m()
			if (c["type"] != "\$lut") continue
			val par = c["parameters"].m()
			val conn = c["connections"].m()
			var w = Companion.v(par["WIDTH"])
			var init = Companion.v(par["LUT"])
			var ins = conn["A"].l().toMutableList()

			// (1) fold constant inputs into the truth table; remove the input
			val destination = ArrayList<Int>()
			for (i in ins.indices) if (isConst(ins[i])) {
				destination.add(i)
			}
			// Reversed so that removing an input never shifts the index of one still to be folded.
			for (i in destination.reversed()) {
				// Both "0" and "x" fold as 0; only "1" folds as 1.
				val v = if (ins[i] == "1") 1 else 0
				var ni = 0
				// Keeps input i fixed to v: bits below i stay, bits from i up shift left by one.
				// Example: w=3, i=1, v=1, k=2 (0b10) reads init bit 0b110.
				for (k in 0 until (1 shl (w - 1))) ni = ni or ((bit(init, ((k shr i) shl (i + 1)) or (v shl i) or (k and ((1 shl i) - 1)))) shl k)
				init = ni
				ins.removeAt(i)
				w -= 1
			}

			// (2) merge duplicate nets
			if (ins.toSet().size < ins.size) {
				// LinkedHashSet keeps first-seen order, so the surviving inputs stay in their
				// original relative order.
				val u = LinkedHashSet(ins).toList()
				var ni = 0
				for (k in 0 until (1 shl u.size)) {
					var s = 0
					var i = 0
					for (b in ins) {
						// Each original position takes the value of its first occurrence in u, so
						// duplicates always read the same bit.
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
			if (dep.size < w) {
				var ni = 0
				for (k in 0 until (1 shl dep.size)) {
					var s = 0
					var i = 0
					for (j in dep) {
						// Spreads bit i of the reduced index to position j; the dropped inputs
						// read as 0, which is harmless because they don't affect the output.
						s = s or (bit(k, i) shl j)
						i++
					}
					ni = ni or (bit(init, s) shl k)
				}
				init = ni
				// Runs after dep is computed from the old ins, so indices still refer to the
				// pre-drop list.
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
		for (c in mod["cells"].m().values) {
			val conn = c.m()["connections"].m()
			for (k in conn.keys.toList()) {
				val map = conn
				map[k] = conn[k].l().map { if (it == old) o else it }.toMutableList()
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
		while (true) {
			normalizeLuts(mod)
			val cells = mod["cells"].m()
			val gone = cells.filter { (_, v) ->
				if (v.m()["type"] != "\$lut") return@filter false
				val p = v.m()["parameters"].m()
				// WIDTH=1 with low bits 0b10 is the identity, Y = A.
				Companion.v(p["WIDTH"]) == 0 || (Companion.v(p["WIDTH"]) == 1 && (Companion.v(p["LUT"]) and 3) == 2)
			}.keys.toList()
			val zero = cells.filter { (_, c) ->
				if (!FF_TYPES.containsKey(c.m()["type"])) return@filter false
				val d = c.m()["connections"].m()["D"].l()[0]
				d == "0" || d == "x"
			}.keys.toList()
			// Flip-flops fed 0 or x are replaced by constant 0 on their Q net.
			for (n in zero) subst(mod, cells.remove(n).m()["connections"].m()["Q"].l()[0], "0")
			// Stops only when a pass removes nothing; each removal can expose new constants or
			// identities, so normalizeLuts runs again first.
			if (gone.isEmpty() && zero.isEmpty()) break
			for (n in gone) {
				val c = cells.remove(n).m()
				val p = c["parameters"].m()
				// A WIDTH=0 cell drives the constant held in LUT bit 0.
				val src: Any? = if (Companion.v(p["WIDTH"]) != 0) c["connections"].m()["A"].l()[0] else (Companion.v(p["LUT"]) and 1).toString()
				subst(mod, c["connections"].m()["Y"].l()[0], src)
			}
		}
	}

	private fun luts(mod: MutableMap<String, Any?>): MutableMap<String, Any?> {
		return mod["cells"].m().filter { (_, c) -> c.m()["type"] == "\$lut" }.toMutableMap()
	}

	private fun y(c: Any?): Any? { return c.m()["connections"].m()["Y"].l()[0] }

	private fun width(c: Any?): Int { return Companion.v(c.m()["parameters"].m()["WIDTH"]) }

	private fun lutv(c: Any?): Int { return Companion.v(c.m()["parameters"].m()["LUT"]) }

	private fun a0(c: Any?): Any? { return c.m()["connections"].m()["A"].l()[0] }

	private fun invSet(c: MutableMap<String, Any?>, inv: String): MutableSet<Any?> {
		// Set stored under `inv', created empty when absent.
		return c.getOrPut(inv) { mutableSetOf<Any?>() } as MutableSet<Any?>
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

		fun isConst(bit: Any?): Boolean {
			return bit in CONSTS
		}

		fun bit(v: Int, i: Int): Int {
			return (v shr i) and 1
		}

		/**
		 * Unparseable, missing or non-numeric values read as 0; Long is truncated to Int.
		 */
		fun v(any: Any?): Int {
			return when (any) {
				null      -> 0
				is Int    -> any
				is Long   -> any.toInt()
				is String -> any.toIntOrNull() ?: 0
				else      -> any.toString().toIntOrNull() ?: 0
			}
		}
	}

}
