package cysara.ep4ce6

/** Hold check for M9K-fed connections: sums the routed hop delays of each connection driven
 *  by a register and reports those that arrive sooner than the hold budget. */
class HoldCheck(val data: Ep4ce6Db) {
    val model by lazy { TimingModel(data, 0, "fdi") }
    data class Violation(val net: String, val xy: Pair<Int, Int>, val pin: String, val delay: Long, val need: Long, val lastPip: String?)
    fun check(f: Design, needOverride: Double? = null): List<Violation> {
        val conns = f.m9kConns
        if (conns.isNullOrEmpty()) return emptyList()
        val m = model
        // Budget: explicit override, then EP4_HOLD_NEED, then a LUT3-based default capped at 650 ps
        val need = needOverride
            ?: System.getenv("EP4_HOLD_NEED")?.toDouble()
            ?: minOf(497.70000000000005 + m.lut[3], 650.0)
        val regs = f.les.mapNotNull { (it["ff"] as Map<*, *>?)?.get("q")?.toString() }.toSet()
        val bad = mutableListOf<Violation>()
        for (cn in conns) {
            val net = cn[0].toString()
            val c = cn[3] as List<Int>
            // Only connections whose net is some LE's register output are checked; every other net
            // is skipped.
            if (net !in regs || c.size < 2) continue
            // Sums hop delays over consecutive node pairs; a connection of n nodes gives n-1 hops,
            // so fewer than two nodes is skipped above.
            val d = (0 until c.size - 1).sumOf { i -> m.hop(c[i], c[i + 1]) }
            // Delay and budget are rounded to whole picoseconds only for the report; the
            // comparison uses the unrounded values.
            if (d < need) bad += Violation(net, cn[1] as Pair<Int, Int>, cn[2].toString(), Math.rint(d).toLong(), Math.rint(need).toLong(), lastPip(f, net, c))
        }
        return bad
    }
    companion object {
        const val M9K_SKEW_PS = 474
        // routing is ';'-separated triples; returns the pip of the first triple whose wire ends at the last node of c
        fun lastPip(f: Design, net: String, c: List<Int>): String? {
            // Throws if the net has no routing entry.
            val t = f.routing[net]!!.split(';'); var i = 0
            // Stops before a trailing partial triple, and triples with an empty pip are passed
            // over.
            while (i <= t.size - 3) { val w = t[i]; val p = t[i + 1]; if (p.isNotEmpty() && w.endsWith("/n${c.last()}")) return p; i += 3 }
            return null
        }
    }
}
