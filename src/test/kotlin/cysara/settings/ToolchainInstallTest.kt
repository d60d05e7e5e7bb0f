/*
 * Builds a tar.gz holding suite/bin/yosys and a manifest carrying the archive's sha256. It then
 * calls CysaraToolchainConfigurable's private installPackage(false) with manifest, archive and
 * destination listed in cysara.host.choose in that order. The test polls until installation is
 * null and the page reports changes, applies them, and checks that the suite folder and the tool
 * locator both point at the unpacked package.
 */
package cysara.settings

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import cysara.CysaraBundle
import cysara.core.sha256
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlin.io.path.createDirectories
import kotlin.io.path.setPosixFilePermissions
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir

/** The toolchain page's "install a tool package from a local archive": manifest, archive and folder chosen in turn. */
class ToolchainInstallTest {
    @TempDir
    lateinit var root: Path

    @AfterEach
    fun unscript() {
        System.clearProperty("cysara.host.choose")
    }

    @Test
    fun `a package from a local manifest is installed, saved as the suite folder and found there`() {
        System.setProperty("cysara.config.dir", root.resolve("config").toString())
        ApplicationManager.setApplication(Application())
        val bin = root.resolve("src/suite/bin").createDirectories()
        bin.resolve("yosys").writeText("#!/bin/sh\necho 'Yosys 0.99 (packaged)'\n")
        bin.resolve("yosys").setPosixFilePermissions(java.nio.file.attribute.PosixFilePermissions.fromString("rwxr-xr-x"))
        val archive = root.resolve("suite.tgz")
        // tar must be on the path; -C src makes suite the top entry of the archive.
        assertEquals(0, ProcessBuilder("tar", "-czf", "$archive", "-C", "${root.resolve("src")}", "suite").start().waitFor())
        val manifest = root.resolve("suite.json")
        manifest.writeText("""{"version": "1.0", "platform": "linux-x64", "url": "https://example.invalid/suite.tgz", "sha256": "${sha256(archive)}"}""")
        val destination = root.resolve("tools").createDirectories()
        System.setProperty("cysara.host.choose", "$manifest;$archive;$destination")

        val page = CysaraToolchainConfigurable()
        SwingUtilities.invokeAndWait {
            page.createComponent()
            // The "from a local archive" item of the page's install menu.
            CysaraToolchainConfigurable::class.java.getDeclaredMethod("installPackage", Boolean::class.java)
                .apply { isAccessible = true }.invoke(page, false)
        }
        val deadline = System.currentTimeMillis() + 30_000
        var done = false
        // If 30 s pass without the install ending, the status assertion below fails instead.
        while (!done && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            SwingUtilities.invokeAndWait { done = page.installation.get() == null && page.isModified() }
        }
        SwingUtilities.invokeAndWait {
            assertEquals(CysaraBundle.message("tools.install.done"), page.status.text)
            page.apply()
        }
        // The package unpacks to cysara-tools-<version>/suite under the chosen folder, here
        // cysara-tools-1.0 from the manifest's version 1.0.
        val installed = destination.resolve("cysara-tools-1.0/suite")
        assertEquals(installed.toString(), CysaraToolSettings.getInstance().tools.suiteDirectory)
        val found = CysaraToolSettings.getInstance().locator().candidates("yosys").first()
        assertEquals("OSS CAD Suite", found.source)
        // isSameFile resolves links, so the located path may reach the installed file by another
        // route.
        assertTrue(Files.isSameFile(installed.resolve("bin/yosys"), Path.of(found.path)))
    }
}
