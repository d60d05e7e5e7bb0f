/*
 * Opens a real project in a temporary folder, looks up the action registered under its id and runs
 * it, then expects exactly one BrowserFile tab that starts at CysaraBrowser.HOME. The project is
 * closed in a finally block, so a failed assertion still doesn't leave it open for later tests.
 */
package cysara.browser

import com.intellij.ide.impl.OpenProjectTask
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ex.ProjectManagerEx
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class OpenBrowserActionTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `the registered action opens the home page in a browser tab`() {
        val project = ProjectManagerEx.getInstanceEx().openProject(dir, OpenProjectTask {})!!
        try {
            val action = ActionManager.getInstance().getAction("Cysara.OpenBrowser")!!
            // invokeAndWait runs actionPerformed on the Swing event thread and waits for it to
            // return before the open files are read.
            SwingUtilities.invokeAndWait {
                action.actionPerformed(AnActionEvent(SimpleDataContext.getProjectContext(project), action.templatePresentation.clone(), "test"))
            }
            val tab = FileEditorManager.getInstance(project).openFiles.filterIsInstance<BrowserFile>().single()
            assertEquals(CysaraBrowser.HOME, tab.startUrl)
        } finally {
            ProjectManagerEx.getInstanceEx().closeProject(project)
        }
    }
}
