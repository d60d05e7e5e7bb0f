package cysara.ep4ce6

import kotlin.math.max

class TimingModel(
    val data: Ep4ce6Db,
    val temp: Int = 85,
    source: String? = null,
    edge: String? = null,
    nlspc: NlspcHopSource? = null,
) {
    val source: String = (source ?: System.getenv("EP4CE6_ROUTE_MODEL") ?: "nlspc")
    val edge: String = (edge ?: System.getenv("EP4CE6_ROUTE_EDGE") ?: "max")
    /**
     * Index 0 and 1 are the rise and fall values; any edge setting other than "max" averages them.
     */
    val pick: (DoubleArray) -> Double =
        if (this.edge == "max") ({ rf -> max(rf[0], rf[1]) }) else ({ rf -> 0.5 * (rf[0] + rf[1]) })

    val fdi = Fdi.load(data, temp)

    private val nl: NlspcHopSource?     // null => FDI fallback
    private val lineModel: Boolean = (System.getenv("EP4CE6_LINE_MODEL") ?: "1") == "1"

    var pinOff: DoubleArray = Companion.PIN_OFF.copyOf()
        private set                     // LAB line pin offsets
    var pinBase: Double = Companion.PIN_OFF.min()
        private set                     // smallest pin offset

    private val types: Array<String>
    private val kIdx: IntArray          // node index within its type

    val lut: LongArray
    val cinCout: Long
    val cinComb: Long
    val regFb: Long
    val tco: Long
    val setup: Map<String, Long>
    val hold: Map<String, Long>
    val ibuf: Long
    val obuf: Long

    init {
        require(this.source == "fdi" || this.source == "nlspc") {
            "unknown routing model source '${this.source}'"
        }
        // The NLSPC source is used only at 85 degrees; other temperatures silently fall back to
        // FDI even when 'nlspc' is requested.
        nl = if (this.source == "nlspc" && temp == 85) {
            requireNotNull(nlspc) {
                "routing model source 'nlspc' needs an NLSPC hop source (NlspcHops); use source 'fdi'"
            }
        } else null

        val g = data.graph
        types = Array(g.size) { data.typeOf(it) }
        val cnt = HashMap<String, Int>()
        // Numbers each node by order of appearance within its own type, so the first LAB_LINE gets
        // 0 even when it is node 500.
        kIdx = IntArray(g.size) { i ->
            val t = types[i]; val k = cnt[t] ?: 0; cnt[t] = k + 1; k
        }

        if (nl != null && lineModel) {
            pinOff = nl.lineOffsets(pick)
            pinBase = pinOff.min()
        }

        val d = Dmf.load(data, temp)

        lut = LongArray(4) { q ->
            d.p2p("LE_COMB", "DATA${"ABCD"[q]}", "COMBOUT")
        }
        cinCout = d.p2p("LE_COMB", "CIN", "COUT")
        cinComb = d.p2p("LE_COMB", "CIN", "COMBOUT")
        regFb = d.long(
            "MICRO", listOf("REG_FEEDBACK_C_TO_COMBOUT"),
            listOf("DERATE_MULT", "LE_COMB"),
        )
        tco = flipFlopDelay(d, "TCO")
        val tsu = flipFlopDelay(d, "TSU")
        val th = flipFlopDelay(d, "TH")
        val pins = listOf("D" to "DATAIN", "EN" to "ENA", "SCLR" to "SCLR", "AS" to "SDATA")
        setup = pins.associate { (k, a) -> k to pinDelay(d, a) + tsu }
        // Hold is clamped at zero: a pin delay larger than TH leaves no hold requirement.
        hold = pins.associate { (k, a) -> k to max(0L, th - pinDelay(d, a)) }

        // I/O buffer delays: the worse of the RC_RISE/RC_FALL samples of the input and output standards
        ibuf = listOf("RC_RISE", "RC_FALL").maxOf { o ->
            ioDelay(d, listOf("2_5", "INPUT"),
                listOf("IO", "HPAD", "INPUT_STANDARD", "RC_RISE", o))
        }
        obuf = listOf("RC_RISE", "RC_FALL").maxOf { o ->
            ioDelay(d, listOf("2_5", "EIGHT"),
                listOf("IO", "HPAD", "OUTPUT_STANDARD", "RC_RISE", o))
        }
    }

    fun type(n: Int) = types[n]
    fun index(n: Int) = kIdx[n]

    fun wire(n: Int): Double {                 // max of rise/fall wire delay, ps
        val w = fdi.wireDelay(types[n], kIdx[n])
        return max(w[0], w[1]) * 1e12
    }

    fun hop(a: Int, b: Int): Double {
        val ta = type(a); val tb = type(b)
        var v: Double? = null
        if (nl != null) {
            // LAB_LINE sinks: the per-sink line cycles averaged; other hops: the stage cycle
            v = if (tb == "LAB_LINE" && lineModel) {
                // An empty per-sink map is treated as unresolved so the average never divides by
                // zero.
                nl.lineRf(a, b)?.takeIf { it.isNotEmpty() }
                    ?.let { NlspcModel.pySum(it.values.map(pick)) / it.size }
            } else {
                nl.stageRf(a, b)?.let(pick)
            }
        }
        // hops the NLSPC source cannot resolve fall back to the FDI delay model
        if (v == null) {
            val s = fdi.switchDelay(ta, tb, kIdx[a], kIdx[b])
            val w = fdi.wireDelay(tb, kIdx[b])
            // Switch and wire delays are summed per edge (rise with rise, fall with fall) before
            // pick, then scaled from seconds to ps.
            v = pick(doubleArrayOf(s[0] + w[0], s[1] + w[1])) * 1e12
        }
        // The line offset is split: hop adds only the smallest pin offset when entering a LAB line
        // and removes it when leaving, so pin-specific extra comes from labLineToMux.
        if (tb == "LAB_LINE") v += pinBase       // base offset; the mux pin offset is
        if (ta == "LAB_LINE") v -= pinBase       // added by labLineToMux
        return v
    }

    /** Hop from [a] to [b] plus the offset of mux pin [p]. */
    fun lineTotal(a: Int, b: Int, p: Int) = hop(a, b) + labLineToMux(p)
    /**
     * Never negative, since pinBase is the minimum of pinOff; with the defaults, pin 0 gives 15 -
     * (-35) = 50.
     */
    fun labLineToMux(p: Int) = pinOff[p] - pinBase
    fun labLineOther() = -pinBase

    fun muxToLut(p: Int): Long = lut[p]

    /** Register feedback delay relative to the DATAC-to-COMBOUT LUT delay. */
    fun regFeedback(): Long = regFb - lut[2]

    companion object {
        const val Q = 5
        /** Default LAB line pin offsets, used unless the NLSPC line model supplies them. */
        val PIN_OFF = doubleArrayOf(15.0, 30.0, -30.0, -35.0)
        /**
         * Rounds to the nearest 5, clamping negatives to 0; 12.6 gives "D15", -3.0 gives "D0".
         */
        fun qcls(d: Double): String = "D" + max(0, Math.rint(d / Q).toInt()) * Q

        private fun flipFlopDelay(d: Dmf, k: String) =
            d.long("FF", listOf("FF", k), listOf("DERATE_MULT", "LE_FF"))

        private fun pinDelay(d: Dmf, a: String): Long =
            listOf("RC_RISE", "RC_FALL").maxOf {
                d.p2p("LE_FF", a, "FF", null, listOf(it, it), "IN_BUR")
            }

        private fun ioDelay(d: Dmf, key: List<String>, path: List<String>): Long =
            d.long("IO_STANDARD", key, path)
    }
}
