package cysara.ep4ce6

import java.io.IOException
import java.nio.file.Path
import java.util.zip.ZipFile

/**
 * A Cyclone IV device package (a `.qdz`, a ZIP) whose die tables live under
 * `quartus/common/devinfo/cycloneive/ddb_*.ddb`.
 */
class Qdz(val path: Path) : AutoCloseable {
    /**
     * The archive stays open for the object's lifetime, so every entry read shares one handle
     * until close.
     */
    private val zip = ZipFile(path.toFile())

    /** Exact `ddb_* -> bytes` for every cycloneive table (incl. the `.dmf`). */
    fun dieFiles(): Map<String, ByteArray> =
        DIE_TABLES.associate { name ->
            "ddb_$name.ddb" to entry("$DEVINFO/ddb_$name.ddb")
        }

    /** Unpacked tables, keyed `<file>.raw`; only files whose header codec is 0 are kept. */
    fun dieTables(): Map<String, ByteArray> =
        dieFiles()
            .filter { (_, ddb) -> Ddb.header(ddb).codec == 0 }
            .map { (name, ddb) -> "$name.raw" to Ddb.unpack(ddb) }
            .toMap()

    /**
     * Takes the full entry path under DEVINFO, not a bare file name; a missing entry throws
     * IOException rather than returning empty bytes.
     */
    fun entry(name: String): ByteArray {
        // getEntry needs the full path under DEVINFO, so a bare file name is reported as missing.
        val e = zip.getEntry(name)
            ?: throw IOException("$path: no $name (not a Cyclone IV device package?)")
        // use closes only this entry's stream; the shared ZipFile stays open for later reads.
        return zip.getInputStream(e).use { it.readBytes() }
    }

    /** True when this archive carries the (entry-path, not basename) `name`. */
    fun has(name: String): Boolean = zip.getEntry(name) != null

    /**
     * After close, entry and has can no longer read the archive, so callers must finish all reads
     * first.
     */
    override fun close() = zip.close()

    companion object {
        // entry, has and problem all build entry paths from this prefix plus `ddb_<table>.ddb`.
        const val DEVINFO = "quartus/common/devinfo/cycloneive"

        /** The die tables read from the package. */
        val DIE_TABLES = listOf(
            "cycloneive1_routing",
            "cycloneive1_asm",
            "cycloneive1_asmdb",
            "cycloneive1-8_1200mv_85c.dmf",
            "cycloneive1-8_1200mv_85c_fdi",
            "cycloneive1-8_1200mv_0c_fdi",
            "cycloneive1_timing",
            "cycloneive-8_1200mv_85c_nlspccache",
            "cycloneive-8_1200mv_85c_nlspcdata",
        )

        /** Checks that every die table is present in the package at `path`.
         *  Returns a human-readable problem, or null when fine. */
        fun problem(path: Path): String? =
            try {
                // Opening the package inside the try means an unreadable or non-ZIP file is
                // reported as a message rather than thrown; use closes the archive on every path,
                // and only the first absent table is named.
                Qdz(path).use { q ->
                    DIE_TABLES
                        .map { "$DEVINFO/ddb_$it.ddb" }
                        .firstOrNull { !q.has(it) }
                        ?.let { "missing $it" }
                }
            } catch (e: Exception) {
                // Some exceptions carry no message, so the exception text stands in to keep the
                // result non-null.
                e.message ?: e.toString()
            }
    }
}
