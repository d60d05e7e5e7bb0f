package cysara.ep4ce6

import java.io.IOException
import java.nio.file.Files

/**
 * Cell and I/O timing from the die's delay-model table (`raw/die1/ddb_cycloneive1-8_1200mv_<temp>c.dmf.ddb.raw`,
 * unpacked from the device package), as TimingModel asks for it: point-to-point delays of a block
 * and the values of a section, in picoseconds.
 *
 * The decoder of that table's layout is not part of this source, so [load] stops with an
 * IOException naming the table; everything built on TimingModel (the chip database,
 * HoldCheck) stops there too.
 */
class Dmf private constructor(val table: String) {

    /**
     * The same lookup with no condition, no edges and an empty mode.
     */
    fun p2p(block: String, from: String, to: String): Long = p2p(block, from, to, null, emptyList(), "")

    fun p2p(block: String, from: String, to: String, condition: String?, edges: List<String>, mode: String): Long =
        throw IOException("$table: no delay $block $from -> $to")

    fun long(section: String, key: List<String>, path: List<String>): Long =
        throw IOException("$table: no value $section $key $path")

    companion object {
        fun load(data: Ep4ce6Db, temp: Int): Dmf {
            val name = "raw/die1/ddb_cycloneive1-8_1200mv_${temp}c.dmf.ddb.raw"
            // A missing table is reported against the data root. This is kept apart from the
            // unreadable-table error that follows.
            if (!Files.isRegularFile(data.root.resolve(name))) throw IOException("${data.root}: no $name")
            // Both outcomes throw IOException, so callers handle one exception type.
            throw IOException("$name: the delay-model table can't be read by this build")
        }
    }
}
