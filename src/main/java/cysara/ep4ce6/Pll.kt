/*
 * Picks Cyclone IV PLL divider values for a set of output frequency ratios and turns the result
 * into FAST_PLL device-setting rows. choose searches each K, M and N inside the VCO period and PFD
 * windows and keeps only settings where every output divider C is an exact integer. It ranks them
 * by a cost that penalises K = 1, small M*K, excess loop bandwidth and, when asked, phase and duty
 * errors from phaseDuty. The winning Params carries the dividers, loop-filter values and a
 * PhaseDuty plan, which settings expands into keyed integers using vcoPhaseControl and halves.
 */
package cysara.ep4ce6

/**
 * Cyclone IV PLL divider selection and fast-PLL device-setting rows.
 */
object Pll {

    /**
     * Loop-filter rows keyed by an `M*K` range: (min M*K, max M*K, charge pump, loop filter R, loop filter C,
     * bandwidth in MHz, second bandwidth figure). Column 5 is checked against a tenth of the PFD frequency;
     * column 6 is not read here.
     */
    private val BW_TABLE: List<DoubleArray> = listOf(
        doubleArrayOf(2.0, 3.0, 1.0, 30.0, 0.0, 3.25, 2.16),
        doubleArrayOf(4.0, 6.0, 1.0, 28.0, 0.0, 2.97, 1.98),
        doubleArrayOf(7.0, 10.0, 1.0, 28.0, 0.0, 1.7, 1.19),
        doubleArrayOf(11.0, 21.0, 1.0, 27.0, 0.0, 1.97, 1.03),
        doubleArrayOf(22.0, 32.0, 1.0, 27.0, 0.0, 0.98, 0.68),
        doubleArrayOf(33.0, 72.0, 1.0, 24.0, 0.0, 0.98, 0.45),
        doubleArrayOf(73.0, 96.0, 1.0, 20.0, 0.0, 0.59, 0.45),
        doubleArrayOf(97.0, 120.0, 1.0, 19.0, 0.0, 0.56, 0.45),
        doubleArrayOf(121.0, 192.0, 1.0, 16.0, 0.0, 0.54, 0.34),
        doubleArrayOf(193.0, 256.0, 1.0, 8.0, 0.0, 0.39, 0.3),
    )

    /** VCO period range in picoseconds (min, max, centre), per K. */
    private val VCO_PERIOD: Map<Int, IntArray> = mapOf(
        1 to intArrayOf(769, 1666, 769),
        2 to intArrayOf(1538, 3333, 1538),
    )

    /** PFD period window (input period * N) in picoseconds. */
    private const val PFD_MIN = 3076L
    /**
     * choose accepts PFD periods up to 5 ps outside PFD_MIN..PFD_MAX.
     */
    private const val PFD_MAX = 200000L

    /** Return the fast-PLL loop-filter row for an `M*K` product. */
    fun bwRow(mk: Int): DoubleArray? = BW_TABLE.firstOrNull { mk in it[0].toInt()..it[1].toInt() }

    /**
     * One output counter's plan: tap is a 45° VCO tap (0..7), start is the counter preset (at
     * least 1), and hi/lo are the high and low counts, with odd set when the duty needs a
     * half-count step.
     */
    data class Out(val tap: Int, val start: Int, val hi: Int, val lo: Int, val odd: Boolean)

    /**
     * mtap and mstart delay the feedback (M) counter; out holds one Out per CLK, in CLK order.
     */
    data class PhaseDuty(val mtap: Int, val mstart: Int, val out: List<Out>)

    /**
     * vco is K*M/N times the input frequency in MHz. The JvmName is needed because C and c would
     * both compile to a JVM getter named getC.
     */
    data class Params(
        val M: Int,
        val N: Int,
        val K: Int,
        val C: List<Int>,
        val vco: Double = 0.0,
        val cp: Int? = null,
        val r: Int? = null,
        @get:JvmName("getC_2") val c: Int? = null,
        val phase: PhaseDuty? = null,
    )

    // ---------------------------------------------------------------------------------------------
    // Divider selection.
    // ---------------------------------------------------------------------------------------------

    /**
     * Choose (M,N,K) and output dividers for the requested CLKs. [ratios] are (multiply, divide) per CLK.
     * Phase and duty are only scored while searching when some CLK asks for a non-zero phase or a duty
     * other than 50%.
     */
    fun choose(ratios: List<Pair<Int, Int>>, fin: Double = 50.0, periodPs: Long? = null, phases: List<Int>? = null, duties: List<Int>? = null): Params {
        /**
         * Input period in picoseconds, e.g. 50 MHz gives 1e6/50 = 20000 ps.
         */
        val tIn = periodPs ?: Math.rint(1_000_000.0 / fin).toLong()
        val ph = phases ?: List(ratios.size) { 0 }
        val du = duties ?: List(ratios.size) { 50 }
        /**
         * When trivial, phase and duty are left out of the search cost and planned once after a
         * winner is found.
         */
        val trivial = ph.all { it == 0 } && du.all { it == 50 }

        /**
         * Candidate record; dev is the distance of the period tIn*N/M from the centre period for
         * K, used only to break ties.
         */
        class Best(val cost: Double, val M: Int, val N: Int, val K: Int, val C: List<Int>, val dev: Double, val det: PhaseDuty?)

        var best: Best? = null
        for (k in 1..2) {
            val (vLo, vHi, vCtr) = VCO_PERIOD.getValue(k)
            for (m in 1..512) {
                // st and en bound N so that tIn*N/M falls within the VCO window widened by 1 ps;
                // the negated floorDiv is a ceiling. Example: tIn = 20000, K = 2, m = 6 gives st =
                // ceil(1537*6/20000) = 1 and en = floor(3334*6/20000) = 1.
                var st = maxOf(1L, -Math.floorDiv(-(vLo - 1L) * m, tIn))
                var en = minOf(512L, Math.floorDiv((vHi + 1L) * m, tIn))
                for (nL in st..en) {
                    val n = nL.toInt()
                    val pfd = tIn * n
                    if (pfd < PFD_MIN - 5 || pfd > PFD_MAX + 5) continue
                    var exact = true
                    for (r in ratios) {
                        val num = m.toLong() * r.second
                        val den = n.toLong() * r.first
                        // Each output divider is C = M*divide/(N*multiply), which makes the output
                        // fin*multiply/divide. It must divide exactly and lie in 1..512, or the
                        // whole (M,N) is rejected.
                        if (num % den != 0L || num / den !in 1L..512L) {
                            exact = false; break
                        }
                    }
                    if (!exact) continue
                    val c = ratios.map { (m.toLong() * it.second / (n.toLong() * it.first)).toInt() }
                    var s = 0.0
                    if (k == 1) s += 128.0
                    if (m * k < 4) s += 5.0
                    // For the example above, M*K = 12 selects the 11..21 row. Its 1.97 MHz
                    // bandwidth is below the limit of 1e12/(1*10*20000) Hz = 5 MHz, so no penalty
                    // is added.
                    val bw = bwRow(m * k)
                    val lim = 1e12 / (n * 10.0 * tIn)
                    // The 8388608 base makes any bandwidth violation outweigh every other penalty;
                    // the excess in MHz then orders violating candidates among themselves.
                    if (bw != null && bw[5] * 1e6 > lim) s += 8_388_608.0 + Math.abs(bw[5] * 1e6 - lim) / 1e6 * 131_072.0
                    var det: PhaseDuty? = null
                    if (!trivial) {
                        val pd = phaseDuty(m, n, c, tIn, ph, du)
                        det = pd.second
                        s += pd.first
                    }
                    val dev = Math.abs(tIn.toDouble() * n / m - vCtr)
                    val bb = best
                    if (bb != null) {
                        // A lower cost always wins. On equal cost, the candidate must have N no
                        // larger, must not move M above 40 when the best is at most 40, and must
                        // have a strictly smaller dev. An even M gets a 200 ps allowance over an
                        // odd best, and an odd M must beat an even best by 200 ps.
                        if (s > bb.cost) continue
                        if (s == bb.cost) {
                            if (n > bb.N) continue
                            if (m > 40 && bb.M <= 40) continue
                            val adj = if (m % 2 == 0 && bb.M % 2 != 0) 200 else if (m % 2 != 0 && bb.M % 2 == 0) -200 else 0
                            if (!(dev < bb.dev + adj)) continue
                        }
                    }
                    best = Best(s, m, n, k, c, dev, det)
                }
            }
        }
        /**
         * The exception is thrown when no K, M, N passes the window and exact-divider checks.
         */
        val b = best ?: throw IllegalArgumentException("no PLL setting for $ratios at $fin MHz")
        val pd = b.det ?: phaseDuty(b.M, b.N, b.C, tIn, ph, du).second
        val bw = bwRow(b.M * b.K)
        /**
         * The vco argument becomes 600 for the example (1e6*2*6/(20000*1)). If M*K has no table
         * row, cp, r and c fall back to 1, 27 and 0.
         */
        return Params(b.M, b.N, b.K, b.C, 1e6 * b.K.toDouble() * b.M / (tIn * b.N),
            bw?.get(2)?.toInt() ?: 1, bw?.get(3)?.toInt() ?: 27, bw?.get(4)?.toInt() ?: 0, pd)
    }

    // ---------------------------------------------------------------------------------------------
    // Phase / duty planning.
    // ---------------------------------------------------------------------------------------------

    /** Splits a phase in degrees into a 45° VCO tap and a counter start count; returns (tap, start). */
    private fun tapStart(deg: Double, maxStart: Int = 1048576): Pair<Int, Int> {
        val x = minOf(deg, 2147483647.0)
        // mstart counts whole turns of the rounded phase plus one, and mtap rounds the truncated
        // remainder to the nearest 45°. Example: 100° gives start 1, tap (100+22.5)/45 = 2, i.e.
        // 90°. 350° rounds to tap 8, which rolls over to tap 0 at start 2 (360°); at maxStart the
        // tap is held at 7.
        var mstart = minOf(((x + 0.5).toLong() / 360).toInt() + 1, maxStart)
        var mtap = (((x - 360.0 * (mstart - 1)).toLong() + 22.5) / 45).toInt()
        if (mtap > 7) { if (mstart < maxStart) { mtap -= 8; mstart++ } else mtap = 7 }
        return mtap to mstart
    }

    /** Score a (M,N,C) for the post-solve phase/duty pass. */
    fun phaseDuty(M: Int, N: Int, C: List<Int>, tIn: Long, phases: List<Int>, duties: List<Int>): Pair<Double, PhaseDuty> {
        // tc is the period tIn*N/M in picoseconds. Phases are taken in picoseconds and converted
        // to degrees of tc, and err is measured back in picoseconds.
        val tc = tIn * N.toDouble() / M
        val degs = phases.map { it * 360.0 / tc }
        var mtap = 0; var mstart = 1; var mdeg = 0
        // Negative phases are handled by delaying the feedback counter by the most negative one.
        if (degs.isNotEmpty() && degs.min() < 0) {
            val (t, st) = tapStart(-degs.min()); mtap = t; mstart = st
            mdeg = (mtap + 8 * (mstart - 1)) * 45
        }
        var s = 0.0
        val out = ArrayList<Out>()
        // Only the first L outputs are planned when the input lists differ in length.
        val L = minOf(C.size, phases.size, duties.size, degs.size)
        for (i in 0 until L) {
            val c = C[i]; val ph = phases[i]; val du = duties[i]; val d = degs[i]
            val (t2, st2) = tapStart(Math.max(0.0, d + mdeg))
            // ofs is the realised phase in picoseconds after removing the feedback delay mdeg, so
            // that the error compares like units with the requested phase.
            val ofs = ((t2 + 8 * (st2 - 1)) * 45 - mdeg) * tc / 360.0
            val err = Math.abs(ph - ofs)
            if (err > 0.0) s += err
            var hi: Int; var lo: Int; var odd: Boolean; var realDuty: Double
            if (c <= 1) { hi = 1; lo = 0; odd = false; realDuty = 50.0 } else {
                // H is the high time in half-counts rounded to the nearest integer. Example: c = 5
                // and duty 30 give H = 3, so hi = 2, lo = 3 and odd is set. The realised duty is
                // 100*(2-0.5)/5 = 30, with zero cost.
                val H = (2 * c * du.toDouble() / 100.0 + 0.5).toInt()
                hi = (H + 1) / 2; lo = (2 * c - H) / 2; odd = H % 2 == 1
                // Counts are capped at 256; the excess is added to the cost and moved to the other
                // half. A zero half is raised to 1 at the other half's expense.
                if (hi > 256) { s += (hi - 256); lo += hi - 256; hi = 256; odd = true }
                if (lo > 256) { s += (lo - 256); hi += lo - 256; lo = 256; odd = false }
                if (hi == 0) { lo--; odd = false; hi = 1 }
                if (lo == 0) { hi--; odd = true; lo = 1 }
                realDuty = 100.0 * (hi - if (odd) 0.5 else 0.0) / c
            }
            // Duty error is charged at one hundredth per percent, so it weighs far less than
            // picosecond phase error.
            s += Math.abs(du - (realDuty + 0.5).toInt()) / 100.0
            out.add(Out(t2, st2, hi, lo, odd))
        }
        return s to PhaseDuty(mtap, mstart, out)
    }

    // ---------------------------------------------------------------------------------------------
    // Device settings.
    // ---------------------------------------------------------------------------------------------

    /** `PLL_VCO_PHASE_CONTROL` value: tap enable mask in the low byte, per-tap select bits above it. */
    fun vcoPhaseControl(p: Params): Int {
        // Tap 0 is always enabled. Each tap t sets bit t of the low byte and a 2-bit field at
        // 2*(t%4): 1 for taps 0..3, 3 for taps 4..7, OR-ed together. Example: taps {0,2} give
        // 0x1105.
        val taps = sortedSetOf(0, p.phase?.mtap ?: 0)
        p.phase?.out?.forEach { taps.add(it.tap) }
        var a = 0; var pm = 0
        for (t in taps) { a = a or (1 shl t); pm = pm or ((if (t < 4) 1 else 3) shl (2 * (t % 4))) }
        return (pm shl 8) or a
    }

    /**
     * The `FAST_PLL` device-setting rows of a fast-PLL instance as a key to literal map. [used] lists the
     * output counters that feed a CLK (the unused ones keep the 15/15/mult=4 placeholder); [p] is the
     * solved (M,N,K,C,phase).
     */
    fun settings(inst: Int, p: Params, used: List<Int>): LinkedHashMap<String, Int> {
        // Stored cp, r and c are padded to sit at indexes 2..4 like a table row. Without them, M*K
        // must have a table row, or the !! throws.
        val bw = if (p.r != null) intArrayOf(0, 0, p.cp!!, p.r, p.c!!) else bwRow(p.M * p.K)!!.map { it.toInt() }.toIntArray()
        val s = LinkedHashMap<String, Int>()
        // Instance-wide rows use index -1; output counter rows use the counter index 0..4.
        // Insertion order is preserved.
        fun fp(t: String, i: Int, v: Int) { s["FAST_PLL|$t|$i|$inst"] = v }
        fp("PLL_ENABLE_PLL", -1, 1)
        fp("PLL_CHARGE_PUMP_CURRENT", -1, bw[2])
        fp("PLL_LOOP_FILTER_R", -1, bw[3])
        fp("PLL_LOOP_FILTER_C", -1, bw[4])
        fp("PLL_FEEDBACK_SELECT", -1, 3)
        fp("PLL_LOCK_FILTER_COUNTER", -1, 25)
        fp("PLL_UNLOCK_FILTER_COUNTER", -1, 2)
        fp("PLL_VCO_PHASE_CONTROL", -1, vcoPhaseControl(p))
        fp("PLL_M_PRESET", -1, p.phase?.mstart ?: 1)
        fp("PLL_M_TAB_SELECT", -1, p.phase?.mtap ?: 0)
        fp("PLL_CGA_DELAY_CHAIN_COUNTER_M", -1, 15)
        fp("PLL_FB_COMP_DELAY_BITS", -1, 1)
        fp("PLL_LOCK_WINDOW_UI_C", -1, 3)
        fp("PLL_SO_CONTROL_MODE", -1, 0)
        fp("PLL_SO_COUNTER", -1, 1)
        fp("PLL_VCO_DIVIDE_BY_2", -1, if (p.K == 2) 1 else 0)
        // halves splits a count into ceiling and floor halves, and odd counts use mult factor 2.
        // Example: M = 7 gives high 4, low 3, mult 2.
        val mhl = halves(p.M); fp("PLL_M_HIGH_COUNTER", -1, mhl.first); fp("PLL_M_LOW_COUNTER", -1, mhl.second); fp("PLL_M_MULT_FACTOR", -1, if (p.M % 2 != 0) 2 else 1)
        if (p.N == 1) {
            // N = 1: mult factor 0 and only the high count is written.
            fp("PLL_N_MULT_FACTOR", -1, 0); fp("PLL_N_HIGH_COUNTER", -1, 1)
        } else {
            val nhl = halves(p.N); fp("PLL_N_HIGH_COUNTER", -1, nhl.first); fp("PLL_N_LOW_COUNTER", -1, nhl.second); fp("PLL_N_MULT_FACTOR", -1, if (p.N % 2 != 0) 2 else 1)
        }
        val outs = p.phase?.out
        for (i in 0 until 5) {
            val u = i in used
            // C and the phase rows are matched to counter i by its position in used when their
            // sizes equal used's size, otherwise by i itself.
            val ci = if (u) { if (p.C.size == used.size) p.C[used.indexOf(i)] else p.C[i] } else null
            val row = if (u && outs != null) outs[if (outs.size == used.size) used.indexOf(i) else i] else null
            // The duty-planned counts are used only for dividers above 1. A divider of 1 is split
            // by halves into high 1, low 0 with mult factor 2.
            if (ci != null && ci > 1 && row != null) {
                fp("PLL_OUTPUT_COUNTER_HIGH_COUNTER", i, row.hi); fp("PLL_OUTPUT_COUNTER_LOW_COUNTER", i, row.lo); fp("PLL_OUTPUT_COUNTER_MULT_FACTOR", i, if (row.odd) 2 else 1)
            } else if (ci != null) {
                val chl = halves(ci); fp("PLL_OUTPUT_COUNTER_HIGH_COUNTER", i, chl.first); fp("PLL_OUTPUT_COUNTER_LOW_COUNTER", i, chl.second); fp("PLL_OUTPUT_COUNTER_MULT_FACTOR", i, if (ci % 2 != 0) 2 else 1)
            } else {
                fp("PLL_OUTPUT_COUNTER_HIGH_COUNTER", i, 15); fp("PLL_OUTPUT_COUNTER_LOW_COUNTER", i, 15); fp("PLL_OUTPUT_COUNTER_MULT_FACTOR", i, 4)
            }
            if (u) {
                fp("PLL_OUTPUT_COUNTER_PRESET", i, row?.start ?: 1)
                fp("PLL_OUTPUT_COUNTER_PHASE", i, row?.tap ?: 0)
                fp("PLL_COUNTER_INPUT_MUX", i, 5)
            }
        }
        return s
    }

    /**
     * Returns (ceil(n/2), floor(n/2)), e.g. 12 gives (6, 6).
     */
    private fun halves(n: Int) = Pair((n + 1) / 2, n / 2)
}
