/*
 * Turns a netlist of cycloneive atom instances into an ordered list of signal names. `parse`
 * collects each instance's type and port connections, and `order` maps each driven signal to its
 * atom. It then walks depth-first back from every module output, adding a signal only after its
 * inputs. Registers, clock controls, RAM, multiplier and PLL atoms end the walk and are queued,
 * and their inputs are walked after all outputs. One shared `seen` set keeps any atom from being
 * visited twice.
 */
package cysara.ep4ce6

object AtomOrder {
    /**
     * Ranks flip-flop ports 0 to 6 in the order listed; ports not listed get rank 99 and sort
     * last.
     */
    private val FFORDER = "clk d asdata sload clrn sclr ena".split(' ').withIndex().associate { it.value to it.index }

    // Collects the cycloneive atom instances: name -> (type, list of (port, signal)).
    private fun parse(v: String): LinkedHashMap<String, Pair<String, List<Pair<String, String>>>> {
        val atoms = LinkedHashMap<String, Pair<String, List<Pair<String, String>>>>()
        // Matches one instance per line, with an optional parameter block; the name is either a
        // backslash-escaped identifier or a plain word.
        val re = Regex("^\\s*(cycloneive_\\w+)\\s*(?:#\\(.*?\\))?\\s*(\\\\\\S+|\\w+)\\s*\\((.*?)\\);\\s*$", RegexOption.MULTILINE)
        // A connection may hold one level of nested parentheses.
        val portRe = Regex("\\.(\\w+)\\(([^()]*(?:\\([^()]*\\))?[^()]*)\\)")
        for (m in re.findAll(v)) {
            val (typ, name, ports) = m.destructured
            val pm = portRe.findAll(ports).map { it.groupValues[1] to it.groupValues[2].trim() }.toList()
            atoms[name] = typ to pm
        }
        return atoms
    }

    // Orders signals by walking their drivers back from the module outputs, then from the inputs of each register.
    fun order(v: String): List<String> {
        val atoms = parse(v)
        val drv = HashMap<String, String>()
        for ((n, tp) in atoms) {
            val (t, pp) = tp
            for ((p, s) in pp) {
                if (p in setOf("q", "combout", "outclk", "cout")) drv[s] = n
                if (p in setOf("portbdataout", "portadataout", "dataout") || (p == "clk" && t == "cycloneive_pll")) {
                    if (t in setOf("cycloneive_ram_block", "cycloneive_mac_out", "cycloneive_mac_mult", "cycloneive_pll")) {
                        // Bus outputs such as {a,b} are split so each element maps to this atom.
                        for (x in s.trim('{', '}').split(',')) drv[x.trim()] = n
                    }
                }
            }
        }
        val assigns = Regex("assign\\s+(\\S+)\\s*=\\s*([^;]+);").findAll(v).associate { it.groupValues[1] to it.groupValues[2] }
        val hdr = Regex("module\\s+\\w+\\s*\\((.*?)\\);", RegexOption.DOT_MATCHES_ALL).find(v)!!.groupValues[1]
        val outs = Regex("(output|input|inout)\\s+(?:wire\\s+)?(?:\\[[^\\]]*\\]\\s*)?(\\w+)").findAll(hdr)
            .filter { it.groupValues[1] == "output" }.map { it.groupValues[2] }.toList()
        val order = ArrayList<String>()
        val seen = HashSet<String>()
        val regs = ArrayList<String>()
        fun inputs(n: String): List<Pair<String, String>> {
            val (t, pp) = atoms[n]!!
            val ins = pp.filter { it.first !in setOf("q", "combout", "outclk", "cout", "portbdataout", "portadataout", "dataout") }
            return when (t) {
                "cycloneive_lcell_comb" -> ins.sortedWith(compareBy({ it.first == "cin" }, { it.first }))
                "cycloneive_ff" -> ins.sortedWith(compareBy { FFORDER[it.first] ?: 99 })
                else -> ins
            }
        }
        fun visit(sig0: String) {
            // Follows one assign alias and drops a leading inversion.
            val s = (assigns[sig0] ?: sig0).trim().trimStart('~')
            if (s.startsWith("{")) {
                for (part in s.trim('{', '}').split(',')) visit(part.trim())
                return
            }
            // Signals with no driving atom, such as inputs, end the walk here.
            var n = drv[s] ?: return
            if (n in seen) return
            seen.add(n)
            val pp = atoms[n]!!.second
            val pm = pp.firstOrNull { it.first in setOf("combout", "q", "outclk") }
            var main = pm?.second ?: s
            if (atoms[n]!!.first in setOf("cycloneive_ff", "cycloneive_clkctrl", "cycloneive_ram_block", "cycloneive_mac_mult", "cycloneive_mac_out", "cycloneive_pll")) {
                order.add(main.trim('{', '}'))
                regs.add(n)
                return
            }
            for ((_, s) in inputs(n)) visit(s)
            order.add(main.trim('{', '}'))
        }
        for (o in outs) visit(o)
        var i = 0
        // An index loop is used because `regs` grows while queued atoms are visited.
        while (i < regs.size) { val o = regs[i]; for ((_, s) in inputs(o)) visit(s); i++ }
        return order
    }
}
