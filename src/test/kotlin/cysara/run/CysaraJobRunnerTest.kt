package cysara.run

import com.intellij.execution.filters.OpenFileHyperlinkInfo
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import cysara.core.BoardCatalog
import cysara.core.BoardDefinition
import cysara.core.Cancellation
import cysara.core.Diagnostic
import cysara.core.ProjectContext
import cysara.license.LicenseGate
import cysara.license.LicenseRequiredException
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir

/** A Lint job as CysaraJobRunner.execute runs it once past LicenseGate.require, and the gate refusing. */
class CysaraJobRunnerTest {
    @TempDir
    lateinit var root: Path

    @BeforeEach
    fun host() {
        System.setProperty("cysara.config.dir", root.resolve("config").toString())
        ApplicationManager.setApplication(Application())
    }

    /** The code execute calls right after its licence check. */
    private fun pastTheGate(project: Project, job: CysaraJob, context: ProjectContext, output: (String) -> Unit): JobOutcome {
        // Same lookup of run by its parameter types as in BoardJobsTest, here returning the
        // JobOutcome with no bitstream.
        val run = CysaraJobRunner::class.java.getDeclaredMethod(
            "run", Project::class.java, CysaraJob::class.java, ProjectContext::class.java,
            Function1::class.java, Cancellation::class.java, Path::class.java,
        ).apply { isAccessible = true }
        return try {
            run.invoke(CysaraJobRunner, project, job, context, output, Cancellation.NONE, null) as JobOutcome
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }

    @Test
    fun `lint prints the Verilog error and the console filter links it to its line`() {
        root.resolve("top.v").writeText("module top(input a, output b);\n  assign b = a\nendmodule\n")
        val file = root.resolve("demo.cysara.json")
        file.writeText("""{"name": "demo", "sources": ["top.v"]}""")
        // The context is loaded straight from the file with a one-board catalog, without the
        // project service.
        val context = ProjectContext.load(file, BoardCatalog(mapOf("tangnano4k" to BoardDefinition())))
        val project = Project(root)

        val lines = mutableListOf<String>()
        // run ends in IOException here, yet the lines printed before that are kept for the check.
        assertFailsWith<IOException> { pastTheGate(project, CysaraJob.LINT, context) { lines += it } }
        // first throws if no printed line parses as a diagnostic tied to a file.
        val error = lines.first { Diagnostic.parse(it, context.root)?.file != null }

        // 1000 is the entireLength argument of the console Filter interface; only the link's
        // target is checked, not its offsets.
        val link = CysaraConsoleFilter(project, context.root).applyFilter("$error\n", 1000)
        assertNotNull(link, error)
        val target = link.hyperlinkInfo as OpenFileHyperlinkInfo
        assertEquals("top.v", target.file.name)
        assertEquals(2, target.line)
    }

    @Test
    fun `the gate refuses a job without a licence`() {
        assertFailsWith<LicenseRequiredException> { LicenseGate.require(Project(root)) }
    }
}
