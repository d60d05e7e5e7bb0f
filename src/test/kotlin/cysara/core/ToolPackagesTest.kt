/*
 * Builds a small tar.gz with the system tar command and passes it to ToolPackages.install twice.
 * The first call uses a digest that doesn't match the archive, so it must throw
 * InvalidDataException and leave the target folder absent. The second uses the archive's real
 * SHA-256, and the home it returns must be the archive's top folder under the target.
 */
package cysara.core

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** A tool package is unpacked only when its archive matches the pinned SHA-256. */
class ToolPackagesTest {
    @TempDir
    lateinit var root: Path

    private fun archive(): Path {
        val source = root.resolve("src/tool-1.0/bin").createDirectories()
        source.resolve("tool").writeText("#!/bin/sh\necho tool\n")
        val archive = root.resolve("tool-1.0.tar.gz")
        val tar = ProcessBuilder("tar", "-czf", archive.toString(), "-C", root.resolve("src").toString(), "tool-1.0").inheritIO().start()
        assertEquals(0, tar.waitFor())
        return archive
    }

    @Test
    fun `install checks the SHA-256 and keeps the archive's top folder`() {
        val archive = archive()
        val target = root.resolve("installed")
        val wrong = ToolPackage("1.0", ToolPackages.hostPlatform, "https://example.invalid/tool-1.0.tar.gz", "00".repeat(32))
        assertFailsWith<InvalidDataException> { ToolPackages.install(wrong, archive, target, {}, Cancellation.NONE) }
        assertFalse(target.exists())

        // The archive's real digest, lowercased, replaces the wrong one, and every other field of
        // the package is kept.
        val pkg = wrong.copy(sha256 = sha256(archive).lowercase())
        val home = ToolPackages.install(pkg, archive, target, {}, Cancellation.NONE)
        assertEquals(target.resolve("tool-1.0"), home)
        assertTrue(Files.isRegularFile(home.resolve("bin/tool")))
    }
}
