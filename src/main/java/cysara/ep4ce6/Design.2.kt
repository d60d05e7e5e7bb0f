package cysara.ep4ce6

class Design(
    val data: Ep4ce6Db, res: Map<String, Any?>, val pins: Map<String, Any?>,
    val device: String = "EP4CE6",
) {
    private val graph = data.graph
    private val idx = data.idx
    // IO pin table extended with the package's pseudo pins
    val io: Map<String, Any?> = m(Ep4ce6Db.py(data.json("io_pins.json"))).also {
        // Where a pseudo pin shares a name with an io_pins.json entry, putAll replaces the
        // io_pins.json entry.
        it.putAll(m(m(Ep4ce6Db.py(data.json("package_e22.json")))["pseudo"]))
    }
    /**
     * Seeded with the NC name mapped to 0.
     */
    val consts = linkedMapOf("_nc" to 0)
    val ports = LinkedHashMap<String, Pair<String, String>>()
    val inoutIn = LinkedHashMap<String, String>()
    val portOe = LinkedHashMap<String, String>()
    var inReg: LinkedHashMap<String, Int>? = null
    var inRegClk: LinkedHashMap<String, String>? = null
    var outReg: LinkedHashMap<String, Int>? = null
    var outRegClk: LinkedHashMap<String, String>? = null
    var outConst: LinkedHashMap<String, Int>? = null
    var openDrain: LinkedHashSet<String>? = null
    var outInv: LinkedHashSet<String>? = null
    var oeInv: LinkedHashSet<String>? = null
    var oeLine: LinkedHashMap<String, Int>? = null
    val macs = LinkedHashMap<Pair<Int, Int>, MutableMap<String, Any?>>()
    val plls = LinkedHashMap<Pair<Int, Int>, MutableMap<String, Any?>>()
    val m9ks = LinkedHashMap<Pair<Int, Int>, MutableMap<String, Any?>>()
    val routing = LinkedHashMap<String, String>()
    lateinit var les: List<MutableMap<String, Any?>>
    lateinit var labs: Set<Pair<Int, Int>>
    val hops = ArrayList<Pair<Int, Int>>()
    val segs = LinkedHashMap<String, List<Any>>()
    val trees = LinkedHashMap<Any, Int>()
    val labClk = LinkedHashMap<Triple<Int, Int, Int>, Int>()
    var labClkNet: LinkedHashMap<Triple<Int, Int, String>, Int>? = null
    val ctrl = LinkedHashMap<Triple<Int, Int, Int>, Triple<String, Int, Int>>()
    val labfn = LinkedHashMap<Triple<Int, Int, String>, Int>()
    val localKind = LinkedHashMap<Triple<Int, Int, Int>, String>()
    val clocks = LinkedHashMap<String, MutableMap<String, Any?>>()
    var m9kConns: List<List<Any>>? = null
    var routedNets = LinkedHashSet<String>()

    private lateinit var clkbufOut: Set<String>
    var atomRank: Map<String, Int>? = null
    var slotSwap = setOf<Pair<Int, Int>>()

    /**
     * Property initializers run in declaration order, so everything declared below this block,
     * such as deviceWide, is still unset while load runs.
     */
    init {
        load(m(m(res["modules"])["top"]))
    }

    private val deviceWide = listOf(
        Triple("device_wide_reset", 53, 4), Triple("device_wide_oe", 52, 5))

    companion object {
        const val NC = "_nc"
        fun parseWire(w: String): Triple<Int, Int, String> {
            // A wire not in the form X<x>Y<y>/<name> throws. For example, "X12Y7/A/B" gives (12,
            // 7, "A/B"), because the name keeps any later slashes.
            val m = Regex("""^X(\d+)Y(\d+)/(.*)$""").find(w)!!
            return Triple(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3])
        }
    }

    private fun node(t: String, x: Int, y: Int, z: Int, i: Int) = idx[Ep4ce6Db.key(t, x, y, z, i)]
    /**
     * Only "n" or "p" followed by digits counts. For example, "p007" gives 7, and any other string
     * gives null.
     */
    private fun nodeOf(w: String): Int? = if (Regex("""^[np]\d+$""").matches(w)) w.substring(1).toInt() else null
    private fun tIndex(n: Int) = graph.tmpl(n).index
}
