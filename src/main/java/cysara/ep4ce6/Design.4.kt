package cysara.ep4ce6

// Part 3 of 10 of the class Design. This excerpt holds the private method that prunes duplicate
// control entries from the parent maps. The other parts hold the rest of the class; a name that
// looks unassigned, unused or undeclared here may be assigned, used or declared there.
// Used here, declared in other parts:
//   val les: List<Map<String, Any?>>
//   val labs: Set<Pair<Int, Int>>
class Design {
    // Control index of each LAB function, keyed by LAB position and function name.
    private val labfn: LinkedHashMap<Triple<Int, Int, String>, Int> = linkedMapOf()

    private fun pruneDuplicateControls(parents: Map<String, Pair<LinkedHashMap<String, String>, String>>, byLoc: Map<Triple<Int, Int, Int>, Map<String, Any?>>) {
        // Source net and inversion of each LAB's enable and clear controls.
        val pol = mutableMapOf<Triple<Int, Int, String>, Pair<String?, Boolean>>()
        for (le in les) {
            val f = m(le["ff"] ?: continue) ?: continue
            for ((key, fname, port) in listOf(Triple("en", "CE", "en"),
                                                    Triple("clr", "CLR", "clrn"))) {
                if (!le.containsKey(key)) continue
                pol[Triple(i(le["x"]), i(le["y"]), fname + i(le[key]))] =
                    Pair(f[port] as String?, (f["inv"] as Set<*>).contains(port))
            }
        }
        for ((keep, drop) in listOf("CE1" to "CE0", "CLR0" to "CLR1")) {
            for ((x, y) in labs) {
                val a = pol[Triple(x, y, keep)]
                val b = pol[Triple(x, y, drop)]
                // Only a drop control with the same source net and the same inversion as its keep
                // twin is redundant; a missing entry means no LE used that control.
                if (a == null || a != b) continue
                val k = labfn[Triple(x, y, drop)]
                // Skip when another function in this LAB shares the drop control's index, since
                // removing the CTRL route would cut that function off too.
                if (labfn.any { (kk, v) ->
                        kk.first == x && kk.second == y && kk.third != drop && k != null && v == k }) continue
                val parent = parents[a.first]!!.first
                val w = "X${x}Y$y/CTRL$k"
                if (!parent.containsKey(w)) continue
                val kids = mutableMapOf<String, MutableSet<String>>()
                // Invert the dest-to-source map so every net hanging below w can be found and
                // removed.
                for ((d, s) in parent) kids.getOrPut(s) { mutableSetOf() }.add(d)
                val gone = mutableSetOf<String>()
                val todo = mutableListOf(w)
                while (todo.isNotEmpty()) {
                    val n = todo.removeLast()
                    gone.add(n)
                    todo.addAll(kids[n] ?: emptySet<String>())
                }
                // Read w's source before removal, because the walk up starts there.
                var n = parent[w]!!
                for (g in gone) parent.remove(g)
                // Walk up through intermediate nets that nothing else refers to any more.
                while (n.matches(Regex(""".*/n\d+$"""))) {
                    // Stop at a net that still feeds some destination.
                    if (parent.values.any { it == n }) break
                    if (!parent.containsKey(n)) break
                    n = parent.remove(n)!!
                }
            }
        }
    }
}
