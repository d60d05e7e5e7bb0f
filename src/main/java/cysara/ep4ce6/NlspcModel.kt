package cysara.ep4ce6

import kotlin.math.abs
import kotlin.math.pow

/**
 * Modèle NLSPC : à partir des caches, évalue la forme d'onde de sortie
 * et le délai d'un tronçon.
 */
class NlspcModel(
    val K: Map<Pair<Int, Int>, NlspcCache>,   // (is_rise, index du modèle) -> cache
    val M: Map<String, SwitchModel>,          // par nom de cellule
) {
    val gts = 1.01

    companion object {
        const val VDD = 1.1
        const val SLV_COEFFICIENT = 0.0086
        const val SLV_THRESHOLD = 0.75
        const val SLV_GUARD_BAND = 0.01

        /** Arrondi en simple précision. */
        fun f32(x: Double): Double = x.toFloat().toDouble()

        /** Somme compensée de Neumaier. */
        fun pySum(x: List<Double>): Double {
            var s = 0.0
            var c = 0.0
            for (v in x) {
                val t = s + v
                // Neumaier compensation collects the rounding error of each addition from
                // whichever operand is larger in magnitude.
                c += if (abs(s) >= abs(v)) (s - t) + v else (v - t) + s
                s = t
            }
            // The correction is added only if it is non-zero and finite.
            return if (c != 0.0 && abs(c) <= Double.MAX_VALUE) s + c else s
        }

        /** Table des types de switch : inverseur (1) ou non (0). */
        // absent de la table ⇒ non-inverseuse
        val INVERTING = mapOf(0 to 1, 1 to 1, 2 to 0, 3 to 1, 4 to 0,
            5 to 0, 6 to 0, 7 to 1, 8 to 0, 9 to 1, 10 to 0, 11 to 1,
            12 to 1, 13 to 0, 14 to 0, 15 to 0, 16 to 0, 17 to 1,
            18 to 1, 19 to 1, 20 to 0, 21 to 0, 22 to 1, 23 to 1,
            24 to 1, 25 to 1, 26 to 1, 27 to 0, 28 to 1, 29 to 1,
            30 to 1, 31 to 1)

        /** Facteur correctif SLV du délai (1 si lNs ≤ seuil). */
        fun slvFactor(lNs: Double): Double =
            if (lNs <= SLV_THRESHOLD) 1.0
            else 1.0 - (SLV_GUARD_BAND - SLV_COEFFICIENT / lNs.pow(0.5))

        /** Première traversée de max|v|/2, ou null s'il n'y en a pas. */
        fun cross(w: Wave): Double? {
            // The threshold is half the largest absolute voltage, not half VDD.
            val vm = w.v.maxOf { abs(it) } / 2.0
            for (i in 0 until w.t.size - 1) {
                val a = w.v[i]; val b = w.v[i + 1]
                // A product ≤ 0 catches both strict crossings and touching the threshold.
                // Requiring a != b avoids dividing by zero on flat segments.
                if ((a - vm) * (b - vm) <= 0.0 && a != b) {
                    return w.t[i] + (vm - a) * (w.t[i + 1] - w.t[i]) / (b - a)
                }
            }
            return null
        }

        /**
         * Forme d'onde à 5 points (0/30/60/80/100 % de VDD) reconstruite
         * à partir des paramètres réduits.
         */
        fun rwToWave(rw: DoubleArray, rise: Boolean): Wave {
            val lv = if (rise) doubleArrayOf(0.0, 0.3, 0.6, 0.8, 1.0)
                     else doubleArrayOf(1.0, 0.7, 0.4, 0.2, 0.0)
            val ts = rw[4]
            val t = doubleArrayOf(ts, ts + rw[0], ts + rw[1], ts + rw[2], ts + rw[3])
            val v = DoubleArray(5) { VDD * lv[it] }
            return Wave(t, v)
        }

        /** Traversée d'un seuil par interpolation linéaire temporelle. */
        private fun tcross(w: Wave, vt: Double): Double {
            for (i in 0 until w.t.size - 1) {
                val a = w.v[i]; val b = w.v[i + 1]
                if ((a - vt) * (b - vt) <= 0.0 && a != b) {
                    return w.t[i] + (vt - a) * (w.t[i + 1] - w.t[i]) / (b - a)
                }
            }
            // extrapolation : point le plus proche (seuil hors plage)
            val last = w.v.last(); val first = w.v[0]
            // When the threshold lies outside the wave, the time of the end whose voltage is
            // closer is returned.
            return if (abs(last - vt) < abs(first - vt)) w.t.last() else w.t[0]
        }

        /**
         * Réduit la forme d'onde du driver à 5 paramètres à partir des
         * traversées des niveaux 10/30/60/80/90 %, corrigées par les
         * traversées aux milieux des segments.
         */
        fun reduce(w: Wave): Pair<DoubleArray, Boolean> {
            val rise = w.v.last() > w.v[0]
            val lv = if (rise) doubleArrayOf(0.10, 0.30, 0.60, 0.80, 0.90)
                     else doubleArrayOf(0.90, 0.70, 0.40, 0.20, 0.10)
            val L = lv.map { it * VDD }.toDoubleArray()    // niveaux en volts
            val T = DoubleArray(5) { i -> tcross(w, L[i]) }
            val d = DoubleArray(4) { L[it + 1] - L[it] }
            val dd = DoubleArray(6) { i -> if (i == 0 || i == 5) 0.0 else d[i - 1] }
            // Weight 4d/(3(2d+dl+dr)) uses the neighbouring segment deltas, with zero padding at
            // both ends. For equal deltas d, end segments get 4d/(9d)=4/9 and inner segments get
            // 4d/(12d)=1/3.
            val wt = DoubleArray(4) { i -> 4 * d[i] / (3 * (2 * d[i] + dd[i] + dd[i + 2])) }
            val e = DoubleArray(4) { i ->
                val tm = tcross(w, (L[i] + L[i + 1]) / 2.0)   // traversée au milieu
                wt[i] * (tm - (T[i] + T[i + 1]) / 2.0)
            }
            val t = DoubleArray(5)
            t[0] = T[0] + e[0]
            for (i in 1..3) t[i] = T[i] + e[i - 1] + e[i]
            t[4] = T[4] + e[3]
            // léger élargissement monotone (évite les dt nuls)
            for (i in 1..4) t[i] = maxOf(t[i], t[i - 1] * (1 + 1e-4))
            // Start time ts is placed half a segment before the 10 % point and the end one full
            // segment after the 90 % point. With t=[1,2,3,4,5], ts=0.5 and te=6.
            val ts = t[0] - 0.5 * (t[1] - t[0])
            val te = t[4] + (t[4] - t[3])
            // rw holds the 30/60/80 % and end times as offsets from ts, then ts itself in rw[4].
            // This is the layout rwToWave reads back.
            val rw = doubleArrayOf(t[1] - ts, t[2] - ts, t[3] - ts, te - ts, ts)
            return rw to rise
        }

        /** Vecteur d'entrée du cache, dans l'ordre de ses paramètres. */
        fun paramsFor(cache: NlspcCache, c: NlspcCircuit, rw: DoubleArray, caps: DoubleArray): DoubleArray {
            val len = c.len
            val out = ArrayList<Double>()
            var ci = 0; var ei = 0
            for (p in cache.params) when (p.iclass) {
                0 -> out.add(len * c.r)
                // A negative meas index, or zero length, gives a relative position of 0.
                1 -> out.add(if (len > 0.0 && c.meas >= 0) c.loads[c.meas].pos / len else 0.0)
                2 -> out.add(if (len > 0.0) c.dpos / len else 0.0)
                3 -> out.add(caps[ci++])
                4 -> out.add(rw[3] - rw[2])
                // Successive class-5 params take the 30 %, 30→60 % and 60→80 % widths in turn.
                5 -> out.add(doubleArrayOf(rw[0], rw[1] - rw[0], rw[2] - rw[1])[ei++])
            }
            return out.toDoubleArray()
        }

        /** Descente kd jusqu'à une feuille, puis contrôle que x est dans la boîte
         *  `minParams[p] ≤ x[p] ≤ maxParams[p]` de la feuille pour p dans [p0, p1]. */
        private fun leaf(root: NlspcKdNode, x: DoubleArray, p0: Int, p1: Int): NlspcKdNode? {
            var n = root
            while (n.left != null || n.right != null) {
                // A negative split dimension counts from the end of x, so -1 is the last
                // parameter.
                val sd = if (n.splitDim < 0) n.splitDim + x.size else n.splitDim   // dim négative → compte à la fin
                // A value equal to splitVal goes to the right child.
                n = if (n.splitVal > x[sd]) n.left!! else n.right!!
            }
            var p = p0
            while (p <= p1) {
                if (n.minParams[p] > x[p] || x[p] > n.maxParams[p]) return null
                p++
            }
            return n
        }

        /** Interpolation dans une grille partielle.
         *  `full=false` : interpolation linéaire depuis le coin de base.
         *  `full=true`  : moyenne pondérée sur les coins de la feuille ; un coin
         *  dont le ratio de poids ne dépasse pas le seuil de la grille
         *  (`0.002` pour la grille 0, `0.0` sinon) est ignoré. */
        private fun interpPg(cache: NlspcCache, pg: Int, node: NlspcKdNode,
                             x: DoubleArray, full: Boolean): DoubleArray {
            val p0 = cache.firstSoftParam[pg]; val p1 = cache.lastSoftParam[pg]
            val mins = node.minParams; val maxs = node.maxParams
            val leaves = node.leaves
            val dims = ArrayList<Pair<Double, Int>>()   // (t, bit)
            var base = 0; var k = 0
            var p = p0
            while (p <= p1) {
                if (cache.params[p].nDatapoints >= 2) {   // les dims à une valeur sont exclues
                    val bit = 1 shl k
                    k++
                    val rng = maxs[p] - mins[p]
                    if (rng <= 0.0) {
                        dims.add(0.0 to bit)
                    } else {
                        // coin de base = côté le plus proche de x ; t = distance relative à ce côté
                        val t: Double
                        // The base corner is the bound nearer to x, so t stays in [0, 0.5] while x
                        // is inside the box. The bit is set when the base is the max side.
                        if (0.5 * (mins[p] + maxs[p]) > x[p]) {
                            t = (x[p] - mins[p]) / rng
                        } else {
                            t = (maxs[p] - x[p]) / rng
                            base = base or bit
                        }
                        dims.add(t to bit)
                    }
                }
                p++
            }
            val f0 = leaves[base]
            if (!full) {
                // Leaves are indexed by a bitmask with one bit per multi-point dimension. Flipping
                // a bit moves to the opposite corner along that dimension.
                return DoubleArray(5) { i -> f0[i] + pySum(dims.map { it.first * (leaves[base xor it.second][i] - f0[i]) }) }
            }
            // Sorting by descending t makes bit j of m refer to the j-th largest t.
            val sorted = dims.sortedBy { -it.first }
            val n = sorted.size
            val dt = if (pg == 0) 0.002 else 0.0
            var wBase = 1.0
            for ((t, _) in sorted) wBase *= 1 - t
            val acc = DoubleArray(5) { wBase * f0[it] }
            var sw = wBase
            for (m in 1 until (1 shl n)) {
                var w = 1.0; var ratio = 1.0; var corner = base
                for ((j, d) in sorted.withIndex()) {
                    val (t, b) = d
                    if ((m shr j and 1) != 0) {
                        w *= t
                        // The ratio is the product of t/(1-t) over the flipped dims. At t=1 it is
                        // forced large, so that corner is never dropped.
                        ratio *= if (t < 1.0) t / (1 - t) else 1e9
                        corner = corner xor b
                    } else {
                        w *= 1 - t
                    }
                }
                // The negated test also keeps a corner whose ratio is NaN. The base corner (m=0)
                // is always included via wBase.
                if (!(ratio <= dt)) {
                    sw += w
                    for (i in 0 until 5) acc[i] += w * leaves[corner][i]
                }
            }
            // Dividing by the sum of kept weights renormalises after corners are dropped. It is 1
            // when none are.
            return DoubleArray(5) { acc[it] / sw }
        }

        fun lookup(cache: NlspcCache, x: DoubleArray): DoubleArray? {
            val nvars = 5; val acc = DoubleArray(nvars)
            for (pg in 0 until 2) {
                val root = cache.roots[pg]!!
                val node = leaf(root, x, cache.firstSoftParam[pg], cache.lastSoftParam[pg])
                    ?: return null   // hors boîte → pas d'évaluation
                val r = interpPg(cache, pg, node, x, full = pg == 0)
                for (i in 0 until nvars) acc[i] += r[i]
            }
            // When the grids are not combined, their sum double-counts xnaught, so it is
            // subtracted once.
            if (cache.useCombinedWaveformCircuitPartgrid == 0)
                for (i in 0 until nvars) acc[i] -= cache.xnaught[i]
            return acc
        }
    }

    /** Capacité d'une charge selon l'état de ses passages, multipliée par [mult]. */
    fun simpleCap(name: String, on: Boolean, rise: Boolean, mult: Double): Double {
        val r = M[name]!!
        val coff = if (rise) r.coffRise else r.coffFall
        val cpara = if (rise) r.cparaRise else r.cparaFall
        val cpad = if (rise) r.cpadRise else r.cpadFall
        val c = if (on && r.rpass1Fall != 0.0) {
            if (r.rpass2Fall != 0.0) coff + cpara + cpad
            else coff + (if (r.rpass2Fall == 0.0) cpad else cpara)
        } else coff
        return c * mult
    }

    /** Capacités aux nœuds du fil découpé en [n] fragments, charges réparties
     *  linéairement sur les deux nœuds voisins ; une seule capacité totale si
     *  le fil n'est pas découpé. */
    fun caps(c: NlspcCircuit, n: Int, wireRise: Boolean): DoubleArray {
        val L = c.len
        val cw = c.c
        if (n != 0 && L != 0.0) {
            val fr = f32(L / n)
            // The two end nodes carry half a fragment of wire cap, and inner nodes a full
            // fragment. Values are rounded to single precision at each step.
            val caps = DoubleArray(n + 1) { f32(fr * cw) }
            caps[0] = f32(fr * cw * 0.5)
            caps[n] = caps[0]
            val loads = c.loads.sortedBy { it.pos }
            var i = 0
            while (i < loads.size) {
                val p = loads[i].pos
                var cl = 0.0
                // Loads at exactly the same position are summed before being split.
                while (i < loads.size && loads[i].pos == p) {
                    val l = loads[i]
                    cl = f32(cl + simpleCap(l.name, l.on, wireRise, l.mult))
                    i++
                }
                var k = 1
                var prev = 0.0
                var nxt = fr
                // k ends at the first fragment whose end is at or beyond p, capped at n. A load
                // past the wire end therefore gets phi > 1.
                while (p > nxt && k < n) {
                    prev = nxt
                    k++
                    nxt = f32(k * fr)
                }
                // Linear share: a load 25 % into fragment k puts 0.75 of its cap on node k-1 and
                // 0.25 on node k.
                val phi = f32((p - prev) / fr)
                caps[k - 1] = f32(caps[k - 1] + (1 - phi) * cl)
                caps[k] = f32(caps[k] + phi * cl)
            }
            return caps
        }
        // With n ≠ 0 but zero length, no wire cap is added; with n = 0 half the wire cap is added.
        // Loads are then summed with compensation.
        val tot = if (n == 0) 0.5 * L * cw else 0.0
        return doubleArrayOf(tot + pySum(c.loads.map { simpleCap(it.name, it.on, wireRise, it.mult) }))
    }

    /**
     * Évaluation NLSPC d'un tronçon : cache, filtres, paramètres,
     * interpolation. Null si hors du domaine du cache.
     */
    fun evaluate(c: NlspcCircuit): NlspcEval? {
        val (rw, rise) = reduce(c.wave)
        val cache = K[(if (rise) 1 else 0) to M[c.drv]!!.index] ?: return null
        // charge au-delà du bout du fil (marge de 1 %) → pas d'évaluation
        if (c.len > 0.0 && c.loads.any { it.pos > 1.01 * c.len }) return null
        val ld = M[c.drv]!!
        // A driver type missing from the table is treated as non-inverting, so the wire edge
        // follows the input edge.
        val inv = INVERTING[ld.type] ?: 0
        val wireRise = rise xor (inv != 0)
        val x = paramsFor(cache, c, rw, caps(c, cache.nWireFrags, wireRise))
        val tout = lookup(cache, x) ?: return null
        // Lookup outputs are reordered into the rw layout: three offsets, the end offset, then the
        // start shifted by the input start rw[4].
        val out = doubleArrayOf(tout[2], tout[3], tout[4], tout[1], tout[0] + rw[4])
        // rejet si les temps ne sont pas strictement croissants
        if (!(out[0] < out[1] && out[1] < out[2] && out[2] < out[3])) return null
        return NlspcEval(rw, rise, wireRise, out, cache.correlationFactor, c.drv)
    }

    /** Instant du passage à 50 % en sortie, interpolé entre les deux premiers points. */
    fun t50Out(ev: NlspcEval): Double {
        val r0 = ev.out[0]
        val r1 = ev.out[1]
        val ts = ev.out[4]
        // 50 % lies 2/3 of the way from the 30 % to the 60 % point, and likewise from 70 % to 40 %
        // on a fall.
        val fr = if (ev.wireRise) 0.6666666666666667 else 0.6666666666666665
        return ts + r0 + (r1 - r0) * fr
    }

    /** Délai entre l'entrée et la sortie, corrigé par les facteurs de corrélation et SLV. */
    fun delay(ev: NlspcEval, c: NlspcCircuit, lNs: Double): Double {
        val m = M[ev.drv]!!
        val mf = if (ev.wireRise) m.correlationRiseCorFactor else m.correlationFallCorFactor
        val tOut = t50Out(ev)
        // The input wave is assumed to cross half its peak; a null crossing throws here.
        val d = (tOut - cross(c.wave)!!) * ev.cf * mf
        return d * gts * slvFactor(lNs)
    }
}
