/*
 * Checks Qdz.problem on a missing file, a file that isn't a zip, a zip that lacks the first die
 * table and a zip that holds all of them. It also checks that dieFiles of the complete package is
 * keyed by each table's file name without its folder.
 */
package cysara.ep4ce6

import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.outputStream
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class QdzTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Every entry gets the same three bytes, so only the entry names matter to the checks.
     */
    private fun zip(name: String, entries: List<String>): Path {
        val p = dir.resolve(name)
        ZipOutputStream(p.outputStream()).use { z ->
            for (e in entries) { z.putNextEntry(ZipEntry(e)); z.write(byteArrayOf(1, 2, 3)); z.closeEntry() }
        }
        return p
    }

    @Test
    fun problemNamesAMissingOrMalformedPackage() {
        assertNotNull(Qdz.problem(dir.resolve("cyclone-25.1.qdz")))
        val text = dir.resolve("text.qdz").also { it.writeText("not a zip") }
        assertNotNull(Qdz.problem(text))
        val tables = Qdz.DIE_TABLES.map { "${Qdz.DEVINFO}/ddb_$it.ddb" }
        val short = zip("short.qdz", tables.drop(1))
        // Only the first table is dropped, and problem must name exactly that path.
        assertEquals("missing ${tables[0]}", Qdz.problem(short))
        val full = zip("full.qdz", tables)
        assertNull(Qdz.problem(full))
        Qdz(full).use { assertEquals(Qdz.DIE_TABLES.map { "ddb_$it.ddb" }.toSet(), it.dieFiles().keys) }
    }
}
