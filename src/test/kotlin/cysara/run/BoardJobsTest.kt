/*
 * Runs the board jobs of CysaraJobRunner by calling its private run through reflection, with the
 * tool settings pointing at the scripts under stubs/bin, and checks what those scripts leave in
 * the board folder. Each test stores ToolSettings first, then writes a project folder, then runs
 * jobs in order. BUILD writes build/artifact.json and the bitstream it names, which the
 * programming jobs take after it. Two tests also perform a registered action and poll
 * build/last-run.log for the job's failure line.
 */
package cysara.run

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.Project
import cysara.core.BuildArtifact
import cysara.core.Cancellation
import cysara.core.JsonFiles
import cysara.core.ToolSettings
import cysara.project.CysaraProjectService
import cysara.settings.CysaraToolSettings
import java.lang.reflect.InvocationTargetException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.setPosixFilePermissions
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import javax.swing.SwingUtilities
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir

/**
 * Build, Detect and Program SRAM/Flash as CysaraJobRunner runs them just past LicenseGate.require, on the
 * stand-in tools (stubs/bin) and the stand-in board, which keeps what was programmed in [board].
 */
class BoardJobsTest {
    @TempDir
    lateinit var root: Path

    private val stubs: Path = Path.of("stubs").toAbsolutePath()
    /**
     * A getter, so it follows root. Nothing here creates the folder, which lets the Import
     * Bitstream test take its absence as proof that nothing was programmed.
     */
    private val board get() = root.resolve("board")

    @BeforeEach
    fun host() {
        System.setProperty("cysara.config.dir", root.resolve("config").toString())
        ApplicationManager.setApplication(Application())
    }

    @AfterEach
    fun unscript() {
        System.clearProperty("cysara.host.choose")
        System.clearProperty("cysara.host.answer")
    }

    /** The stand-in board [id] attached, reached through the plug-in's openFPGALoader setting. */
    private fun settings(id: String, probe: ToolSettings.() -> Unit): ToolSettings {
        val loader = root.resolve("openFPGALoader")
        // The wrapper sets CYSARA_STUB_BOARD to id and CYSARA_STUB_BOARD_DIR to the board folder,
        // then replaces itself with stubs/bin/openFPGALoader through exec, passing every argument
        // on unchanged with "$@".
        loader.writeText("#!/bin/sh\nCYSARA_STUB_BOARD=$id CYSARA_STUB_BOARD_DIR='$board' exec '$stubs/bin/openFPGALoader' \"$@\"\n")
        loader.setPosixFilePermissions(java.nio.file.attribute.PosixFilePermissions.fromString("rwxr-xr-x"))
        // For example the final map is nextpnr-himbaechel to stubs/bin/nextpnr-himbaechel,
        // gowin_pack to stubs/bin/gowin_pack, and openFPGALoader to the wrapper at
        // root/openFPGALoader.
        val overrides = listOf("nextpnr-himbaechel", "gowin_pack").associateWith { "$stubs/bin/$it" }
        return ToolSettings(overrides = (overrides + ("openFPGALoader" to loader.toString())).toMutableMap()).apply(probe)
    }

    /** A project folder with [files]; its project file is loaded as the program loads it. */
    private fun project(definition: String, vararg files: Pair<String, String>): Project {
        val folder = Files.createDirectories(root.resolve("project"))
        files.forEach { (name, text) -> folder.resolve(name).writeText(text) }
        folder.resolve("project.cysara.json").writeText(definition)
        return Project(folder)
    }

    /** The code execute calls right after its licence check. */
    private fun pastTheGate(project: Project, job: CysaraJob, bitstream: Path? = null): List<String> {
        // Looks run up by its exact parameter types, so a change to run's signature makes this
        // throw NoSuchMethodException; Function1 is how the (String) -> Unit output parameter
        // appears to reflection.
        val run = CysaraJobRunner::class.java.getDeclaredMethod(
            "run", Project::class.java, CysaraJob::class.java, cysara.core.ProjectContext::class.java,
            Function1::class.java, Cancellation::class.java, Path::class.java,
        ).apply { isAccessible = true }
        val lines = mutableListOf<String>()
        val context = CysaraProjectService.getInstance(project).current()
        try {
            // CysaraJobRunner is an object, so its single instance is the receiver; bitstream
            // stays null except for PROGRAM_FILE.
            run.invoke(CysaraJobRunner, project, job, context, { line: String -> synchronized(lines) { lines += line } }, Cancellation.NONE, bitstream)
        } catch (e: InvocationTargetException) {
            // Unwraps the reflection wrapper so callers can assertFailsWith the exception run
            // threw, such as IllegalStateException or UnsupportedOperationException.
            throw e.targetException
        }
        return lines
    }

    /** Performs the action [id] and waits for [job]'s failure (the licence gate's refusal) in the run's log. */
    private fun refusedByTheGate(project: Project, id: String, job: CysaraJob): Boolean {
        val action = ActionManager.getInstance().getAction(id)!!
        SwingUtilities.invokeAndWait {
            action.actionPerformed(AnActionEvent(SimpleDataContext.getProjectContext(project), action.templatePresentation.clone(), "test"))
        }
        val log = project.basePath!!.let(Path::of).resolve("build/last-run.log")
        // The bundle's job.failed text for this job's title with an empty second argument; the log
        // counts as a refusal once it contains that text.
        val failed = cysara.CysaraBundle.message("job.failed", job.title, "")
        val deadline = System.currentTimeMillis() + 30_000
        // Polls every 100 ms for up to 30 s; the check is repeated after the loop, so running out
        // of time gives false rather than throwing.
        while (!(Files.isRegularFile(log) && failed in log.readText()) && System.currentTimeMillis() < deadline) Thread.sleep(100)
        return Files.isRegularFile(log) && failed in log.readText()
    }

    private val blink = "module top(input clk, output reg led = 0);\n  always @(posedge clk) led <= ~led;\nendmodule\n"

    @Test
    fun `a Gowin build writes its receipt, and Detect and Program SRAM and Flash reach the board`() {
        CysaraToolSettings.getInstance().update(settings("tangnano4k") { probeSerial = "STANDIN4K" })
        val project = project(
            """{"name": "gw", "boardId": "tangnano4k", "sources": ["top.v"], "constraints": "pins.cst"}""",
            "top.v" to blink, "pins.cst" to "IO_LOC \"clk\" 45;\nIO_LOC \"led\" 10;\n",
        )
        val build = project.basePath!!.let(Path::of).resolve("build")

        // BUILD comes first: the programming jobs take the bitstream named in build/artifact.json,
        // and the last check in this test relies on that receipt.
        pastTheGate(project, CysaraJob.BUILD)
        val artifact = JsonFiles.read<BuildArtifact>(build.resolve("artifact.json"))
        assertEquals("design.fs", artifact.bitstream)
        assertTrue(build.resolve("design.fs").readText().startsWith("//CYSARA stand-in bitstream"))
        assertTrue(Files.isRegularFile(build.resolve("timing.json")))

        assertTrue(pastTheGate(project, CysaraJob.DETECT).any { "GW1NSR-4C" in it })
        pastTheGate(project, CysaraJob.PROGRAM_SRAM)
        pastTheGate(project, CysaraJob.PROGRAM_FLASH)
        // PROGRAM_SRAM fills sram.fs and PROGRAM_FLASH fills flash.fs in the board folder, and
        // both must hold the text of build/design.fs.
        for (slot in listOf("sram.fs", "flash.fs")) assertEquals(build.resolve("design.fs").readText(), board.resolve(slot).readText())

        // A source edited after the build: the receipt no longer verifies, and nothing is programmed.
        project.basePath!!.let(Path::of).resolve("top.v").writeText(blink.replace("~led", "!led"))
        assertFailsWith<IllegalStateException> { pastTheGate(project, CysaraJob.PROGRAM_SRAM) }
    }

    @Test
    fun `a Quartus build checks the sof and converts it, SRAM takes the svf and Flash is refused`() {
        val managed = root.resolve("managed")
        // The install script under stubs/quartus fills the managed folder; any exit code but 0
        // stops the test, and inheritIO sends its output to the test's own.
        assertEquals(0, ProcessBuilder("$stubs/quartus/install-stand-ins", managed.toString()).inheritIO().start().waitFor())
        CysaraToolSettings.getInstance().update(settings("know-n3010") { probeBusDevice = "1:7"; managedRoot = managed.toString() })
        // cycloneCompiler is quartus here, where a new project from the template gets open, so
        // this build makes a sof and converts it.
        val project = project(
            """{"name": "cy", "boardId": "know-n3010", "sources": ["top.v"], "constraints": "pins.qsf", "cycloneCompiler": "quartus"}""",
            "top.v" to blink, "pins.qsf" to "set_location_assignment PIN_23 -to clk\nset_location_assignment PIN_87 -to led\n",
        )
        val build = project.basePath!!.let(Path::of).resolve("build")

        pastTheGate(project, CysaraJob.BUILD)
        // The sof stays in build/quartus/output_files, while artifact.json names the converted
        // svf, whose text PROGRAM_SRAM then puts into sram.svf.
        assertTrue(build.resolve("quartus/output_files/top.sof").readText().startsWith("CYSARA stand-in SOF"))
        assertEquals("quartus/output_files/top.svf", JsonFiles.read<BuildArtifact>(build.resolve("artifact.json")).bitstream)

        assertTrue(pastTheGate(project, CysaraJob.DETECT).any { "EP3C6/EP4CE6" in it })
        pastTheGate(project, CysaraJob.PROGRAM_SRAM)
        assertEquals(build.resolve("quartus/output_files/top.svf").readText(), board.resolve("sram.svf").readText())
        val refused = assertFailsWith<UnsupportedOperationException> { pastTheGate(project, CysaraJob.PROGRAM_FLASH) }
        assertEquals(cysara.CysaraBundle.message("core.program.flash.unsupported"), refused.message)
    }

    @Test
    fun `Import Bitstream runs the chosen file as PROGRAM_FILE, refused by the gate, and past it the board takes it`() {
        CysaraToolSettings.getInstance().update(settings("tangnano4k") { probeSerial = "STANDIN4K" })
        val project = project("""{"name": "gw", "boardId": "tangnano4k", "sources": ["top.v"], "constraints": "pins.cst"}""", "top.v" to blink)
        val chosen = root.resolve("external.fs")
        chosen.writeText("//a bitstream from elsewhere\n0101\n1010\n")
        // The action is expected to take external.fs and the ok answer from these properties
        // instead of asking; unscript clears both afterwards.
        System.setProperty("cysara.host.choose", chosen.toString())
        System.setProperty("cysara.host.answer", "ok")

        assertTrue(refusedByTheGate(project, "Cysara.ImportBitstream", CysaraJob.PROGRAM_FILE), "no refusal of the imported bitstream")
        assertTrue(Files.notExists(board))

        // Called directly with chosen as its bitstream, the same job writes the file's text into
        // sram.fs in the board folder.
        pastTheGate(project, CysaraJob.PROGRAM_FILE, chosen)
        assertEquals(chosen.readText(), board.resolve("sram.fs").readText())
    }

    @Test
    fun `Install USB Driver reaches its job, where the gate refuses it`() {
        val project = project("""{"name": "gw", "boardId": "tangnano4k", "sources": ["top.v"], "constraints": "pins.cst"}""", "top.v" to blink)
        assertTrue(refusedByTheGate(project, "Cysara.InstallUsbDriver", CysaraJob.INSTALL_USB_DRIVER), "no refusal of the USB driver job")
    }
}
