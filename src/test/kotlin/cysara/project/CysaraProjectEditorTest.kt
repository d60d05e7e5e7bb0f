/*
 * Opens the blink example's project JSON in the project editor, which pairs a text editor with a
 * form preview, on copies of the example files in a temporary folder. It edits the form's name
 * field and checks that, with no licence, the document stays unchanged. It then reads the form by
 * reflection and performs the write the editor would make once writing is allowed. That write
 * renders the edited project into the current text, and only the name value may differ in the
 * saved file.
 */
package cysara.project

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.TextEditorWithPreview
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.components.JBTextField
import cysara.license.LicenseGate
import java.awt.Component
import java.awt.Container
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import org.junit.jupiter.api.io.TempDir

/** A project folder's `*.cysara.json` opens as its JSON beside the form; a form edit is refused behind the licence gate and, past the check, rewrites the file. */
class CysaraProjectEditorTest {
    @TempDir
    lateinit var dir: Path

    private fun Component.all(): List<Component> = listOf(this) + ((this as? Container)?.components.orEmpty().flatMap { it.all() })

    @Test
    fun `a change in the form rewrites the project file, keeping its layout`() {
        System.setProperty("cysara.config.dir", dir.resolve("config").toString())
        ApplicationManager.setApplication(Application())
        val root = Files.createDirectories(dir.resolve("blink"))
        for (name in listOf("blink.cysara.json", "top.v", "tb.sv", "pins.qsf")) {
            // Copies each example file from the classpath into the project folder; !! fails if a
            // resource is missing.
            javaClass.getResourceAsStream("/cysara/examples/blink/$name")!!.use { Files.copy(it, root.resolve(name)) }
        }
        val json = root.resolve("blink.cysara.json")
        val before = json.readText()
        val project = Project(root)
        val file = LocalFileSystem.getInstance().findFileByNioFile(json)!!
        lateinit var editor: TextEditorWithPreview
        SwingUtilities.invokeAndWait { editor = CysaraProjectEditorProvider().createEditor(project, file) as TextEditorWithPreview }
        val document = editor.textEditor.editor.document
        // On opening, the text side shows the file exactly as it is on disk.
        assertEquals(before, document.text)
        // The name field is the one text field whose text is blink.
        val name = editor.previewEditor.component.all().filterIsInstance<JBTextField>().single { it.text == "blink" }

        // The form's edit waits 400 ms, then asks the host for writing: the gate refuses it.
        SwingUtilities.invokeAndWait { name.text = "blinky" }
        // A full second covers the form's delay plus the refused write; the empty Swing task
        // afterwards drains whatever that attempt queued.
        Thread.sleep(1_000)
        SwingUtilities.invokeAndWait {}
        assertFalse(LicenseGate.allowed())
        assertEquals(before, document.text)

        // Just past the check: the write the editor makes from the form once writing is allowed.
        val form = CysaraProjectEditor::class.java.getDeclaredField("form").apply { isAccessible = true }
            .get(editor.previewEditor) as CysaraProjectForm
        SwingUtilities.invokeAndWait {
            // render receives both the edited project and the current text, which lets the output
            // keep that text's layout.
            val rendered = ProjectJson.render(form.edited()!!, document.text)
            // The change goes through a write command and is then saved, so the file on disk holds
            // it.
            WriteCommandAction.runWriteCommandAction(project, "Update project", null, { document.setText(rendered) })
            FileDocumentManager.getInstance().saveDocument(document)
        }
        // The expected file is the original with only the name value replaced, which shows that
        // the rest of the layout was kept.
        assertEquals(before.replace("\"name\": \"blink\"", "\"name\": \"blinky\""), json.readText())
    }
}
