/*
 * Shows a dialog for one agent tool call and records which permission option the user clicks.
 * createCenterPanel reads the tool call's content array. Each diff entry becomes an embedded diff
 * viewer, and text entries plus the raw command become one monospaced block. createActions turns
 * each option into a button that stores it in chosen and closes the dialog with the OK code. The
 * first option is the default.
 */
package cysara.agent

import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.DiffRequestPanel
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Font
import java.awt.event.ActionEvent
import java.nio.file.Paths
import javax.swing.Action
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel
import kotlin.io.path.name
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import cysara.CysaraBundle

/**
 * Asks the user to pick one of the agent's permission options, previewing diffs and
 * commands. [chosen] stays null if the dialog is closed without a choice.
 */
class PermissionDialog(
    private val project: Project,
    kind: AgentKind,
    private val toolCall: JsonObject,
    title: String,
    options: List<PermissionOption>,
) : DialogWrapper(project, true) {

    private val heading = title
    private val options = options
    /**
     * Only an option button sets this, and no separate cancel button is built, so closing the
     * window any other way leaves it null.
     */
    var chosen: PermissionOption? = null
        private set

    /**
     * init() must run after setTitle and after heading and options are assigned, because it builds
     * the panel and buttons through createCenterPanel and createActions, which read those fields.
     */
    init {
        setTitle(CysaraBundle.message("agent.permission.title", kind))
        init()
    }

    override fun createCenterPanel(): JComponent {
        val panel = JPanel(BorderLayout(0, JBUI.scale(8)))
        panel.add(wrapping(heading).apply { font = font.deriveFont(Font.BOLD) }, BorderLayout.NORTH)

        // Each entry's type field decides how it is previewed, and entries of any other type are
        // ignored.
        val content = array(toolCall, "content")

        // Diff blocks show as a side-by-side preview.
        val diffs = content.filter { string(it, "type") == "diff" }
        // Text content blocks; the raw command is shown too unless a text block already contains it.
        val texts = content.filter { string(it, "type") == "content" }
            .mapNotNull { obj(it, "content")?.takeIf { c -> string(c, "type") == "text" }?.let { c -> string(c, "text") } }
        // Only a primitive command is used; a JSON null or an object or array command yields null.
        val command = obj(toolCall, "rawInput")?.get("command")?.let { (it as? JsonPrimitive)?.contentOrNull }

        val preview = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
        for (diff in diffs) {
            val path = string(diff, "path")
            val fileType = FileTypeManager.getInstance().getFileTypeByFileName(Paths.get(path).name)
            val factory = DiffContentFactory.getInstance()
            // A missing or null oldText means a new file, so the left side is empty and titled
            // with the new-file label instead of the before label.
            val old = (diff["oldText"] as? JsonPrimitive)?.contentOrNull
            val request = SimpleDiffRequest(
                path,
                factory.create(project, old ?: "", fileType),
                factory.create(project, string(diff, "newText"), fileType),
                CysaraBundle.message(if (old == null) "agent.diff.new" else "agent.diff.before"),
                CysaraBundle.message("agent.diff.after"),
            )
            // Passing the dialog's disposable ties the diff viewer's lifetime to the dialog, so it
            // is released when the dialog closes.
            val requestPanel = DiffManager.getInstance().createRequestPanel(project, disposable, null).apply {
                setRequest(request)
            }
            preview.add(JBLabel(path).apply { alignmentX = Component.LEFT_ALIGNMENT; foreground = UIUtil.getContextHelpForeground() })
            preview.add(requestPanel.component.apply { alignmentX = Component.LEFT_ALIGNMENT; preferredSize = JBUI.size(760, 360) })
        }

        // For example, command "ls -la" with a text block "running ls -la" keeps only the text,
        // while with no text blocks the command appears alone; when kept, it comes first.
        val textBlocks = listOfNotNull(command?.takeIf { cmd -> texts.none { it.contains(cmd) } }) + texts
        val text = textBlocks.joinToString("\n\n")
        // With no command and no text blocks, the joined string is empty and no text area is
        // added.
        if (text.isNotEmpty()) {
            val area = wrapping(text).apply {
                font = JBUI.Fonts.create(Font.MONOSPACED, font.size)
            }
            preview.add(JBScrollPane(area).apply {
                alignmentX = Component.LEFT_ALIGNMENT
                // Height grows 18 pixels per line over a 40-pixel base, capped at 240; for
                // example, 3 lines give 94 and 12 lines give 256, so the cap applies.
                preferredSize = JBUI.size(560, minOf(240, 40 + 18 * text.lines().size))
            })
        }
        // Without diffs or text, the center stays empty and only the heading shows.
        if (preview.componentCount > 0) panel.add(preview, BorderLayout.CENTER)
        return panel
    }

    /**
     * One button per option, in list order; an empty options list gives a dialog with no buttons.
     */
    override fun createActions(): Array<Action> = options.mapIndexed { index, option ->
        object : DialogWrapper.DialogWrapperAction(option.name) {
            init {
                // Marking the first option as the default lets Enter pick it.
                if (index == 0) putValue(DEFAULT_ACTION, true)
            }

            override fun doAction(e: ActionEvent?) {
                chosen = option
                // Closing with OK_EXIT_CODE makes the dialog report an OK exit to whoever showed
                // it.
                close(OK_EXIT_CODE)
            }
        }
    }.toTypedArray()
}
