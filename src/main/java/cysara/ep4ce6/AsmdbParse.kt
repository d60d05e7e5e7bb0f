/*
 * Decodes a binary graph of typed objects into PdbObj trees, then turns those trees into nested
 * maps for export. parse gets the type schema from the blob's trailer, builds a reader over the
 * bytes before it, hands it the BODIES table and reads the root ASMDB_DIE pointer. Each decoder
 * takes the fields of its class from the one shared reader in a fixed order, so that order must
 * match the byte layout. export parses again and builds ordered maps: grp handles arch groups, m
 * handles muxes, and the caller's name maps turn numeric type codes into names.
 */
package cysara.ep4ce6

// Class bodies of the .pdb ASMDB_* polymorphic blob, decoded against the
// schema that PdbReader reads from the trailer.
object AsmdbParse {
    /**
     * Only parse uses this, as the trailer argument to PdbReader.schema.
     */
    const val TRAILER = 975

    // One decoder per ASMDB_* class the reader can reach from the root.
    private val BODIES: Map<String, (PdbReader, PdbObj) -> Unit> = mapOf(
        "ASMDB_DIE" to ::die,
        "ASMDB_BLOCK_INFO" to ::blockInfo,
        "ASMDB_ARCH_GROUP_CALC" to ::agCalc,
        "ASMDB_ARCH_GROUP_STD" to ::agStd,
        "ASMDB_ARCH_GROUP_DUMB" to ::agDumb,
        "ASMDB_DEFAULT_MUX_SETTING" to ::defaultMuxSetting,
        "ASMDB_DEFAULT_BIT_CALC" to ::defaultBitCalc,
        "ASMDB_SIMPLE_MUX" to ::mux,
        "ASMDB_ENCODED_MUX" to ::mux,
        "ASMDB_LABELED_SIMPLE_MUX" to ::labeledSimpleMux,
        "ASMDB_MAPPED_SIMPLE_MUX" to ::mappedSimpleMux,
        "ASMDB_MAPPED_ENCODED_MUX" to ::mappedEncodedMux,
        "ASMDB_DECISION_MUX" to ::decisionMux,
        "ASMDB_HETEROGENEOUS_ENCODED_MUX" to ::heterogeneousEncodedMux,
        "ASMDB_ENCODED_BANK_MUX" to ::encodedBankMux,
        "ASMDB_RAM_MUX" to ::ramMux,
    )

    // Count-prefixed vector of pointers to objects of class cls.
    private fun vecPtr(r: PdbReader, cls: String): List<PdbObj?> = r.vec { r.ptr(cls) }

    // Decode the whole blob starting from its ASMDB_DIE root.
    fun parse(raw: ByteArray): PdbObj {
        val (types, body) = PdbReader.schema(raw, TRAILER)
        // copyOf(body) keeps only the first body bytes, so the reader never sees the trailer. For
        // example, a 1000-byte blob with body 800 gives the reader bytes 0 to 799.
        val r = PdbReader(raw.copyOf(body), types, BODIES)
        // A null root pointer makes !! throw, so a blob whose root is absent fails here and is
        // never returned.
        val root = r.ptr("ASMDB_DIE")!!
        // finish runs only after the root and everything reachable from it has been read.
        r.finish()
        return root
    }

    // Summary of the parsed tree, with block and arch group types replaced
    // by their names from the given name maps.
    fun export(raw: ByteArray, names: Map<String, Map<String, String>>): LinkedHashMap<String, Any?> {
        // Both name maps must be present or !! throws. A code missing from a map only gives a null
        // name, except for block_info_map keys further down.
        val bt = names["block_type"]!!
        val at = names["arch_group_type"]!!
        val root = parse(raw)
        // Classes ending in MUX_SETTING are taken as mux settings. Anything else is treated as a
        // bit default and must carry block_info.
        val defaults = (root["default_group_list"] as List<PdbObj>).map { o ->
            if (o.cls.endsWith("MUX_SETTING")) {
                val ag = o["arch_group"] as PdbObj
                linkedMapOf(
                    "kind" to "mux_setting",
                    "type" to at[ag["type"].toString()],
                    "block" to bt[ag["block_type"].toString()],
                    "index" to ag["group_index"],
                    "setting" to o["mux_setting"],
                )
            } else {
                val bi = o["block_info"] as PdbObj
                linkedMapOf(
                    "kind" to "bit",
                    "block" to bt[bi["block_type"].toString()],
                    "bit" to o["bit"],
                    "value" to o["arch_value"],
                )
            }
        }
        val blocks = LinkedHashMap<String, Any?>()
        for ((k, b) in root["block_info_map"] as Map<Long, PdbObj>) {
            // Unlike the other lookups, an unknown block type key makes !! throw instead of giving
            // a null name.
            val blockName = bt[k.toString()]!!
            blocks[blockName] = linkedMapOf(
                "block_lists" to (b["block_lists"] as Map<Long, Any?>).entries.associate { (ak, av) ->
                    ak.toString() to av
                },
                "num_ram_cols" to b["num_ram_cols"],
            )
        }
        return linkedMapOf(
            "num_bits" to root["num_bits"],
            "num_option_reg_bits" to root["num_option_reg_bits"],
            "arch_groups" to (root["arch_group_list"] as List<PdbObj>).map { grp(at, bt, it) },
            "defaults" to defaults,
            "default_bit_list" to root["default_bit_list"],
            "forced_bit_list" to root["forced_bit_list"],
            "blocks" to blocks,
        )
    }

    private fun die(r: PdbReader, o: PdbObj) {
        val c = "ASMDB_DIE"
        o["arch_value"] = r.u8()
        for (f in listOf("num_bits", "num_cff_bits", "num_unvm_bits", "num_option_reg_bits")) {
            o[f] = r.d(c, f)
        }
        for (f in listOf("summary_block_rba_version", "mcf_sch_version", "rba_version", "bvp_version")) {
            o[f] = r.string()
        }
        // u32 count + n*(u32 key, ^ASMDB_BLOCK_INFO)
        val map = LinkedHashMap<Long, PdbObj?>()
        // Each entry is a u32 key followed by a pointer. A repeated key overwrites the earlier
        // value but keeps its first insertion position in the LinkedHashMap.
        r.vec { map[r.u32()] = r.ptr("ASMDB_BLOCK_INFO") }
        o["block_info_map"] = map
        o["arch_group_list"] = vecPtr(r, "ASMDB_ARCH_GROUP_BASE")
        o["default_group_list"] = vecPtr(r, "ASMDB_DEFAULT_GROUP")
        // The count argument r.u32() is evaluated before dvec runs, so the count is read ahead of
        // the elements.
        o["default_bit_list"] = r.dvec(c, "default_bit_list", r.u32())
        o["forced_bit_list"] = r.dvec(c, "forced_bit_list", r.u32())
        o["labeled_simple_mux_list"] = vecPtr(r, "ASMDB_LABELED_SIMPLE_MUX")
        o["local_default_group_list"] = vecPtr(r, "ASMDB_DEFAULT_GROUP")
        o["local_arch_group_list"] = vecPtr(r, "ASMDB_ARCH_GROUP_BASE")
        // u32 count + n*(string, a, b)
        for (f in listOf("hc_base_nodes", "hc_fringe_nodes")) {
            // Each node becomes a three-element list: its name string, then a and b.
            o[f] = r.vec { listOf(r.string(), r.d("ASMDB_HC_NODE_DATA", "a"), r.d("ASMDB_HC_NODE_DATA", "b")) }
        }
        // Each wire becomes a flat ten-element list in stream order, with the destination fields
        // before the source fields.
        o["hc_wires"] = r.vec {
            val wc = "ASMDB_HC_WIRE_DATA"
            listOf(
                r.string(), r.d(wc, "dest_uid"), r.u32(), r.string(),
                r.d(wc, "dest_portindex", 'h'), r.string(), r.d(wc, "source_uid"), r.u32(),
                r.string(), r.d(wc, "source_portindex", 'h'),
            )
        }
    }

    private fun blockInfo(r: PdbReader, o: PdbObj) {
        val c = "ASMDB_BLOCK_INFO"
        o["bcm_address_space_encoding"] = r.string()
        o["block_version"] = r.string()
        o["icd_block_name"] = r.string()
        // u32 count + n*(u32 key, u8 present [+ bit vector if present])
        val bl = LinkedHashMap<Long, Any?>()
        // The count is a u32 turned into Int. A value above Int.MAX_VALUE becomes negative, and
        // repeat then runs zero times.
        repeat(r.u32().toInt()) {
            val k = r.u32()
            // The schema field name includes the key, so key 7 reads "block_lists_7". A zero
            // presence byte still records the key, with a null value.
            bl[k] = if (r.u8() != 0) r.dvec(c, "block_lists_$k", r.u32(), true) else null
        }
        o["block_lists"] = bl
        o["block_type"] = r.u32()
        o["num_ram_cols"] = r.d(c, "num_ram_cols")
        val sb = LinkedHashMap<Long, Any?>()
        repeat(r.u32().toInt()) {
            val k = r.u32()
            sb[k] = r.d(c, "simple_block_lists")
        }
        o["simple_block_lists"] = sb
        // When the flag byte is zero the key is left out of o entirely rather than set to null.
        if (r.u8() != 0) { // export_port_to_bit_map is optional
            val m = LinkedHashMap<String, Any?>()
            repeat(r.u32().toInt()) {
                val k = r.string()
                m[k] = r.d(c, "export")
            }
            o["export_port_to_bit_map"] = m
        }
        if (r.u8() != 0) { // block_bit_to_avalon is optional
            val m = LinkedHashMap<Long, List<Any?>>()
            repeat(r.u32().toInt()) {
                // The map key is itself read through d, before its name string and address.
                val k = r.d(c, "avk")
                m[k] = listOf(r.string(), r.d("ASMDB_AVALON_ADDRESS", "lin"))
            }
            o["block_bit_to_avalon"] = m
        }
        // string name -> size
        val avs = LinkedHashMap<String, Any?>()
        repeat(r.u32().toInt()) {
            val k = r.string()
            avs[k] = r.d(c, "avsize")
        }
        o["avalon_name_to_size"] = avs
    }

    // Fields shared by every ASMDB_ARCH_GROUP_* class.
    private fun agBase(r: PdbReader, o: PdbObj) {
        val c = "ASMDB_ARCH_GROUP_BASE"
        // Every arch group decoder calls this first, so these three values always open the group's
        // body.
        o["group_index"] = r.d(c, "group_index")
        o["type"] = r.u32()
        o["block_type"] = r.u32()
    }

    /**
     * let makes agBase finish reading before the STD fields are read.
     */
    private fun agStd(r: PdbReader, o: PdbObj) = agBase(r, o).let {
        // mux_paths: vector of vectors of ^ASMDB_MUX
        o["mux_paths"] = r.vec { r.vec { r.ptr("ASMDB_MUX") } }
        // mux_data: vector of (u8 arch_value, two ^ASMDB_MUX)
        o["mux_data"] = r.vec {
            // linkedMapOf evaluates its pairs left to right, so the byte is read before the two
            // pointers, matching the stream.
            linkedMapOf("arch_value" to r.u8(), "aux_mux" to r.ptr("ASMDB_MUX"), "next" to r.ptr("ASMDB_MUX"))
        }
    }

    private fun agCalc(r: PdbReader, o: PdbObj) {
        // A CALC group's layout is the full STD layout followed by three pointers.
        agStd(r, o)
        o["block_info"] = r.ptr("ASMDB_BLOCK_INFO")
        o["group_index_map"] = r.ptr("ASMDB_LABELED_SIMPLE_MUX")
        o["offset_index_map"] = r.ptr("ASMDB_LABELED_SIMPLE_MUX")
    }

    private fun agDumb(r: PdbReader, o: PdbObj) {
        val c = "ASMDB_ARCH_GROUP_DUMB"
        agBase(r, o)
        o["arch_value"] = r.u8()
        o["bits"] = r.dvec(c, "bits", r.u32())
    }

    private fun mux(r: PdbReader, o: PdbObj) {
        // Every mux class starts with this bit vector. Subclass decoders call mux first and then
        // read their own fields.
        o["bits"] = r.dvec("ASMDB_MUX", "mux_bits", r.u32())
    }

    // Exportable view of a mux object; forward references and objects nested
    // deeper than 6 levels give null.
    private fun m(x: Any?, depth: Int = 0): Any? {
        // The depth limit bounds recursion through map_mux and polarity_mux chains: a call at
        // depth 7 returns null.
        if (x !is PdbObj || x.cls == FWD || depth > 6) return null
        val d = LinkedHashMap<String, Any?>()
        d["cls"] = x.cls.substring(6) // strip "ASMDB_" prefix
        for (k in listOf("bits", "bits2", "label", "lower", "upper", "mux_size", "bank_size")) {
            // Only keys the object actually holds are copied, so each mux class exports just its
            // own fields.
            if (k in x) d[k] = x[k]
        }
        for (k in listOf("map_mux", "polarity_mux")) {
            if (x[k] != null) d[k] = m(x[k], depth + 1)
        }
        return d
    }

    // Exportable view of an arch group, with type and block type by name.
    private fun grp(at: Map<String, String>, bt: Map<String, String>, g: PdbObj): LinkedHashMap<String, Any?> {
        val cls = g.cls.substring(6) // strip the "ASMDB_" prefix
        val d = linkedMapOf<String, Any?>(
            "cls" to cls,
            "type" to at[g["type"].toString()],
            "block" to bt[g["block_type"].toString()],
            "index" to g["group_index"],
        )
        // mux_paths is set by agStd, which agCalc also calls, so this branch covers both STD and
        // CALC groups.
        if ("mux_paths" in g) {
            d["paths"] = (g["mux_paths"] as List<List<Any?>>).map { p -> p.map { m(it) } }
            d["data"] = (g["mux_data"] as List<Map<String, Any?>>).map { v ->
                linkedMapOf("arch_value" to v["arch_value"], "aux" to m(v["aux_mux"]),
                    "next" to m(v["next"]))
            }
            // Only agCalc sets these two pointers.
            for (k in listOf("group_index_map", "offset_index_map")) {
                if (g[k] != null) {
                    d[k] = m(g[k])
                }
            }
        }
        // Only agDumb sets both bits and arch_value among the arch group decoders.
        if ("bits" in g) {
            d["bits"] = g["bits"]
            d["arch_value"] = g["arch_value"]
        }
        return d
    }

    private fun defaultMuxSetting(r: PdbReader, o: PdbObj) {
        // export reads this arch group's type, block type and index for each mux-setting default.
        o["arch_group"] = r.ptr("ASMDB_ARCH_GROUP_BASE")
        o["mux_setting"] = r.d("ASMDB_DEFAULT_MUX_SETTING", "s")
    }

    private fun defaultBitCalc(r: PdbReader, o: PdbObj) {
        o["arch_value"] = r.u8()
        o["bit"] = r.d("ASMDB_DEFAULT_BIT_CALC", "bit")
        // export reads block_type from this block info for each bit default.
        o["block_info"] = r.ptr("ASMDB_BLOCK_INFO")
    }

    private fun labeledSimpleMux(r: PdbReader, o: PdbObj) {
        mux(r, o)
        // The label string follows the mux bits.
        o["label"] = r.string()
    }

    /**
     * also keeps the order: the bits are read first, then the map pointer.
     */
    private fun mappedSimpleMux(r: PdbReader, o: PdbObj) = mux(r, o).also { o["map_mux"] = r.ptr("ASMDB_MUX") }
    private fun mappedEncodedMux(r: PdbReader, o: PdbObj) = mux(r, o).also { o["map_mux"] = r.ptr("ASMDB_MUX") }

    private fun decisionMux(r: PdbReader, o: PdbObj) {
        mux(r, o)
        // lower and upper are single bytes, read in that order.
        o["lower"] = r.u8()
        o["upper"] = r.u8()
    }

    private fun heterogeneousEncodedMux(r: PdbReader, o: PdbObj) {
        mux(r, o)
        // The second vector is read with the same schema field name as the first.
        o["bits2"] = r.dvec("ASMDB_MUX", "mux_bits", r.u32())
    }

    private fun encodedBankMux(r: PdbReader, o: PdbObj) {
        mux(r, o)
        // Mux size comes before bank size in the stream.
        o["mux_size"] = r.d("ASMDB_ENCODED_BANK_MUX", "ms")
        o["bank_size"] = r.d("ASMDB_ENCODED_BANK_MUX", "bs")
    }

    /**
     * The polarity pointer follows the bits, and m follows it just as it follows map_mux.
     */
    private fun ramMux(r: PdbReader, o: PdbObj) = mux(r, o).also { o["polarity_mux"] = r.ptr("ASMDB_MUX") }
}
