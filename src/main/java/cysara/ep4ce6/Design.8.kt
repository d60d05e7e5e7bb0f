package cysara.ep4ce6

import java.math.BigDecimal
import java.math.MathContext
import kotlin.math.abs
import kotlin.math.floor

// Pin-option writers: they fill the settings map for I/O standards, drive strength,
// slew, pull-up and bus-hold, the CRC error pin and the per-bank configuration pins.
class Design(
    private val data: Ep4ce6Db,
    // port -> device pin, plus option entries such as "drive", "slew", "pullup" and "bushold"
    private val pins: Map<String, Any?>,
    // port -> (direction, ...)
    private val ports: LinkedHashMap<String, Pair<String, String>>,
    // port -> oe signal
    private val portOe: LinkedHashMap<String, String>,
    // (flag key, HIO instance, ...)
    private val deviceWide: List<Triple<String, Int, Int>>
) {
    private fun ioOptions(st: MutableMap<String, Any?>, name: String, mode: String, blk: String, inst: Int) {
        val rules = m(Ep4ce6Db.py(data.json("io_rules.json")))
        val sd = m(m(rules["standards"])[stdOf(name)])
        // A port with an oe signal uses the "tri" rule set whatever its mode, and only then gets
        // the PCI diode clamp.
        val role = if (name in portOe) "tri" else mode
        if (role == "tri") st["$blk|MIO_USE_PCI_DIODE_CLAMP|-1|$inst"] = big(1)
        for ((k, v) in m(sd[role])) st["$blk|$k|$inst"] = copyValue(v)
        if (mode == "out") {
            val drive = (pins["drive"] as Map<*, *>?)?.get(name)?.toString() ?: "default"
            val sd2 = l(m(sd["strength"])[drive])
            var pu = i(sd2[0])
            val pd = i(sd2[1])
            // On HIO blocks a pull-up code of 128 or more is shifted up by 80, so 130 becomes 210.
            if (blk == "HIO" && pu >= 128) pu += 80
            st["$blk|MIO_SET_PULLUP_STRENGTH|-1|$inst"] = big(pu)
            st["$blk|MIO_SET_PULLDOWN_STRENGTH|-1|$inst"] = big(pd)
            (pins["slew"] as Map<*, *>?)?.get(name)?.let { st["$blk|MIO_SET_SLEW_RATE|-1|$inst"] = Ep4ce6Db.big(it) }
        }
        if (name in ((pins["pullup"] as List<*>?) ?: emptyList<String>())) st["$blk|MIO_USE_PULL_UP|-1|$inst"] = big(1)
        if (name in ((pins["bushold"] as List<*>?) ?: emptyList<String>())) st["$blk|MIO_USE_BUS_HOLD|-1|$inst"] = big(1)
    }

    private fun crcErrorPin(st: MutableMap<String, Any?>) {
        if (pins["crc_error_checking"] != true) return
        for ((k, v) in listOf(
            "MIO_OE_INVERT|-1" to 1,
            "MIO_DATA_INVERT|0" to 1,
            "MIO_SELECT_IOST_DIRT|-1" to 0,
            "MIO_USE_PULL_UP|-1" to 0,
            "MIO_SET_PULLUP_STRENGTH|-1" to 42,
            "MIO_SET_PULLDOWN_STRENGTH|-1" to 29,
            "MIO_SET_SLEW_RATE|-1" to 2
        )) st["HIO|$k|60"] = big(v)
    }

    private fun deviceWidePins(st: MutableMap<String, Any?>) {
        for ((flag, inst, _) in deviceWide) {
            if (pins[flag] == true) {
                st["HIO|MIO_SELECT_IOST_DIRT|-1|$inst"] = big(0)
                st["HIO|MIO_USE_PULL_UP|-1|$inst"] = big(0)
            }
        }
    }

    private fun configPins(st: MutableMap<String, Any?>) {
        val r = m(Ep4ce6Db.py(data.json("io_rules.json")))
        val banks = m(Ep4ce6Db.py(data.json("io_banks.json")))
        // bank -> distinct vcc values
        val outs = LinkedHashMap<Any?, MutableSet<Double>>()
        val ins = LinkedHashMap<Any?, MutableSet<Double>>()
        for (n in ports.keys) {
            val pin = pins[n] as? String ?: continue
            if (pin !in banks) continue
            // The "2.5 V" standard is fixed at 2.5 without a rule lookup.
            val v = if (stdOf(n) == "2.5 V") 2.5 else s(m(m(r["standards"])[stdOf(n)])["vccio"]).toDouble()
            (if (ports[n]!!.first == "input") ins else outs).getOrPut(banks[pin]) { mutableSetOf() }.add(v)
        }
        val vcc = LinkedHashMap<Any?, String>()
        for (b in outs.keys + ins.keys) {
            // A bank with any outputs takes their highest vccio; an input-only bank takes the
            // lowest, so inputs {3.3, 1.8} give 1.8.
            val vo = if (outs[b].isNullOrEmpty()) ins[b]!!.min() else outs[b]!!.max()
            val s = formatPlain(vo)
            // 2.5 V banks get no entry, so their config pins are never written; whole values gain
            // ".0" (3.0 prints "3", stored as "3.0") to match the config_pins keys.
            if (s != "2.5") vcc[b] = if ('.' in s) s else "$s.0"
        }
        for ((bank, key) in listOf(1 to "HIO|14", 6 to "HIO|62")) {
            // Bank keys are compared numerically, so "1" and 1.0 both match bank 1.
            val b = vcc.keys.firstOrNull { Ep4ce6Db.big(it).toInt() == bank } ?: continue
            if (key == "HIO|62" && pins["nceo_regular_io"] == true) continue
            val v = l(m(m(r["config_pins"])[key])[vcc[b]])
            val n = key.substring(4)
            st["HIO|MIO_SET_PULLUP_STRENGTH|-1|$n"] = copyValue(v[0])
            st["HIO|MIO_SET_PULLDOWN_STRENGTH|-1|$n"] = copyValue(v[1])
            // An optional third entry holds extra setting pairs.
            if (v.size > 2) for ((k, x) in m(v[2])) st["HIO|$k|$n"] = copyValue(x)
        }
    }

    /** Whole values print without a fraction; others are rounded to 6 significant digits in plain notation. */
    private fun formatPlain(v: Double): String {
        // The 1e15 bound keeps toLong exact; 3.3 prints "3.3" after rounding to 6 digits.
        return if (v == floor(v) && abs(v) < 1e15) v.toLong().toString()
        else BigDecimal(v).round(MathContext(6)).stripTrailingZeros().toPlainString()
    }
}
