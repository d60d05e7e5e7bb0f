/*
 * Saves tool settings through one CysaraToolSettings and reads them through a second one made
 * after it. Both use a temporary config folder set through a system property, which is put back
 * after the test.
 */
package cysara.settings

import cysara.core.ToolSettings
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir

/** The toolchain page's settings are kept in the config folder and read back, blank overrides dropped. */
class CysaraToolSettingsTest {
    @TempDir
    lateinit var config: Path

    /**
     * Read when the test instance is made, before the test sets its own folder.
     */
    private val previous: String? = System.getProperty("cysara.config.dir")

    @AfterEach
    fun restore() {
        if (previous == null) System.clearProperty("cysara.config.dir") else System.setProperty("cysara.config.dir", previous)
    }

    @Test
    fun `saved tool settings come back in a new run`() {
        System.setProperty("cysara.config.dir", config.toString())
        val first = CysaraToolSettings()
        // The uv override is a single space, so it is dropped and only yosys comes back.
        first.update(ToolSettings(suiteDirectory = "/opt/suite", overrides = mutableMapOf("yosys" to "/opt/yosys", "uv" to " ")))
        first.state.lintOnTheFly = false
        assertTrue(Files.isRegularFile(config.resolve("options/cysara-tools.xml")))

        val next = CysaraToolSettings()
        assertEquals("/opt/suite", next.tools.suiteDirectory)
        assertEquals(mapOf("yosys" to "/opt/yosys"), next.tools.overrides)
        assertFalse(next.state.lintOnTheFly)
        assertTrue(next.state.migrated)
    }
}
