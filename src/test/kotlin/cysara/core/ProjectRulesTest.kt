/*
 * Checks how ProjectContext.load and validate reject bad project files, that the bundled
 * BoardCatalog agrees with its id index, and how ToolLocator chooses between a suite folder and an
 * override. Each test writes into the JUnit temporary folder, and load always writes to the same
 * p.cysara.json, so each call replaces the previous definition.
 */
package cysara.core

import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

/** Project definitions, the board catalog and tool locating, which every job starts from. */
class ProjectRulesTest {
    @TempDir
    lateinit var root: Path

    /**
     * Only the id tangnano4k resolves in this catalog, so a definition naming nope fails with the
     * missing-board message built from that id.
     */
    private val boards = BoardCatalog(mapOf("tangnano4k" to BoardDefinition()))

    private fun load(json: String): ProjectContext {
        val file = root.resolve("p.cysara.json")
        file.writeText(json)
        return ProjectContext.load(file, boards)
    }

    @Test
    fun `loading refuses a bad schema, board id, unknown board and malformed JSON`() {
        assertFailsWith<InvalidDataException> { load("""{"schemaVersion": 2}""") }
        // A board id containing a path is rejected just as an id that isn't in the catalog is, but
        // only the second case has its message checked.
        assertFailsWith<InvalidDataException> { load("""{"boardId": "../x"}""") }
        val missing = assertFailsWith<InvalidDataException> { load("""{"boardId": "nope"}""") }
        assertEquals(cysara.CysaraBundle.message("core.project.board.missing", "nope"), missing.message)
        assertFailsWith<InvalidDataException> { load("{") }
    }

    @Test
    fun `validation names the faulty part of a definition`() {
        root.resolve("top.v").writeText("module top; endmodule\n")
        // Each definition here loads, and only validate rejects it: a top name that starts with a
        // digit, a missing source (a NoSuchFileException, not an InvalidDataException), an empty
        // testbench list when simulation is requested, a zero timeout and an unknown compiler
        // name.
        assertFailsWith<InvalidDataException> { load("""{"top": "1top", "sources": ["top.v"]}""").validate() }
        assertFailsWith<NoSuchFileException> { load("""{"sources": ["gone.v"]}""").validate() }
        assertFailsWith<InvalidDataException> { load("""{"sources": ["top.v"], "testbenchSources": []}""").validate(simulation = true) }
        assertFailsWith<InvalidDataException> { load("""{"sources": ["top.v"], "simulationTimeoutSeconds": 0}""").validate() }
        assertFailsWith<InvalidDataException> { load("""{"sources": ["top.v"], "cycloneCompiler": "other"}""").validate() }
        // The same source with every other field left out passes, so the defaults satisfy
        // validate.
        load("""{"sources": ["top.v"]}""").validate()
    }

    @Test
    fun `bundled catalog loads every indexed board and resolves the old alias`() {
        val all = BoardCatalog.bundled.getAll()
        // The number of loaded boards must equal the size of the id index, and spirit-v4 must
        // resolve to the board whose id is know-n3010.
        assertEquals(BoardCatalog.ids.size, all.size)
        assertEquals("know-n3010", BoardCatalog.bundled["spirit-v4"]?.id)
        assertNull(BoardCatalog.bundled["no-such-board"])
    }

    @Test
    fun `a tool override is final and the suite's bin folder comes first`() {
        val suite = root.resolve("suite").createDirectories()
        val bin = suite.resolve("bin").createDirectories()
        bin.resolve("yosys").writeText("#!/bin/sh\n")
        suite.resolve("yosys").writeText("#!/bin/sh\n")
        val located = ToolLocator(ToolSettings(suiteDirectory = suite.toString()))
        // Both bin/yosys and a yosys at the top of the suite exist, and find returns the one under
        // bin.
        assertEquals(bin.resolve("yosys").toString(), located.find("yosys"))
        val broken = ToolLocator(ToolSettings(suiteDirectory = suite.toString(), overrides = mutableMapOf("yosys" to root.resolve("none").toString())))
        // An override that points at a missing file makes find return null instead of falling back
        // to the suite's copy.
        assertNull(broken.find("yosys"))
    }
}
