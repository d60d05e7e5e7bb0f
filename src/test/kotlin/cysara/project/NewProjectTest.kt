/*
 * Runs the plug-in's directory project generator the way the host's New Project would, and checks
 * the result. The generator is taken from the extensions registered under
 * com.intellij.directoryProjectGenerator, and its peer supplies the default settings.
 * generateProject then fills an empty folder found through the local file system. Finally
 * CysaraProjectService loads the new project, so its definition and board can be checked.
 */
package cysara.project

import com.intellij.idea.PluginXml
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** The host's New Project fills an empty folder from the plug-in's template with the default `blink` example. */
class NewProjectTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `a new project from the blink example is a CYSARA project`() {
        System.setProperty("cysara.config.dir", dir.resolve("config").toString())
        ApplicationManager.setApplication(Application())
        // single() fails unless exactly one registered extension is a CysaraProjectGenerator.
        val template = PluginXml.extensions<Any>("com.intellij.directoryProjectGenerator").filterIsInstance<CysaraProjectGenerator>().single()
        val peer = template.createPeer()
        assertEquals("blink", peer.getSettings().example)
        val root = Files.createDirectories(dir.resolve("first"))
        val project = Project(root)
        // The !! fails the test if the local file system cannot resolve the new folder; an empty
        // anonymous Module is enough for the call.
        template.generateProject(project, LocalFileSystem.getInstance().findFileByNioFile(root)!!, peer.getSettings(), object : Module {})

        assertTrue(listOf("blink.cysara.json", "top.v", "tb.sv", "pins.qsf").all { Files.isRegularFile(root.resolve(it)) })
        val context = CysaraProjectService.getInstance(project).current()
        assertEquals("top", context.definition.top)
        assertEquals("know-n3010", context.board.id)
        // The N3010 boards build with the open flow in a new project.
        assertEquals("open", context.definition.cycloneCompiler)
    }
}
