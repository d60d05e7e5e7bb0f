/*
 * Renders an agent conversation as a vertical stack of Swing blocks in a scroll pane: user
 * bubbles, streaming markdown replies, notes, tool call cards, live terminal panes and a card
 * listing the turn's file changes. A chunk of the same kind extends the open reply (`reply` and
 * `replyKind`), and any other block closes it, flushing a MarkdownView first. Tool call cards are
 * kept by id so later updates change the same card, and terminal panes are cached by terminal id
 * and fed from the terminal's output listener on the EDT. Each block joins the stack through
 * `add`, which scrolls to the end once layout settles; `clear` resets all of this state.
 */
package cysara.agent

import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.comparison.ComparisonManager
import com.intellij.diff.comparison.ComparisonPolicy
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.progress.DumbProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Condition
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.JBColor
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.nio.file.Paths
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollBar
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities
import kotlin.io.path.name
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import cysara.CysaraBundle

/**
 * Wrapping, selectable, non-editable text.
 *
 * @param text the text to display
 */
fun wrapping(text: String): JBTextArea = JBTextArea(text).apply {
    isEditable = false
    lineWrap = true
    wrapStyleWord = true
    // Not opaque, so the parent's background shows through and the text reads like a label.
    isOpaque = false
    font = JBUI.Fonts.label()
}

/**
 * `terminals` is read only when a terminal pane is first built, and it may return null; that pane
 * then shows the "gone" message.
 */
class AgentTranscript(private val project: Project, private val terminals: () -> AgentTerminals?) {

    /**
     * Each block is followed by a spacer strut, so the panel holds two components per block.
     */
    private val blocks = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        border = JBUI.Borders.empty(8)
    }
    /**
     * The cast holds because `component` is always built as a JBScrollPane.
     */
    private val scrollBar: JScrollBar get() = (component as JBScrollPane).verticalScrollBar

    /** Vertical scrolling only; the blocks wrap to the viewport's width. */
    val component: JComponent = JBScrollPane(WrappingPanel().apply { add(blocks, BorderLayout.NORTH) }).apply {
        verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
        horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
    }

    /** The block the next chunk of the same kind appends to; cleared when anything else lands. */
    private var reply: JComponent? = null
    /**
     * Only meaningful while `reply` is non-null; a chunk of another kind closes the reply.
     */
    private var replyKind: String = ""
    /**
     * Keyed by toolCallId: the first update for an id creates the card and later updates change it
     * in place.
     */
    private val toolCalls = mutableMapOf<String, ToolCallBlock>()
    /**
     * One pane per terminal id, so a terminal listed again in a later update re-uses its pane and
     * its output listener is registered once.
     */
    private val terminalViews = mutableMapOf<String, JComponent>()

    /**
     * A heading row (fold arrow, status icon, title and kind) above an indented body that holds
     * the tool's content and locations.
     */
    inner class ToolCallBlock : JPanel(BorderLayout(0, JBUI.scale(2))) {
        val body = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
            border = JBUI.Borders.emptyLeft(22)
        }
        private val icon = JBLabel()
        private val heading = wrapping("")
        private val toggle = JBLabel(AllIcons.General.ArrowDown)
        var title = ""
            private set
        // Kept across updates because a partial update may leave the kind out.
        private var kind = ""

        init {
            isOpaque = false
            add(JPanel(BorderLayout(JBUI.scale(4), 0)).apply {
                isOpaque = false
                add(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
                    isOpaque = false
                    add(toggle)
                    add(icon)
                }, BorderLayout.WEST)
                add(heading, BorderLayout.CENTER)
            }, BorderLayout.NORTH)
            toggle.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            toggle.addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) = expand(!body.isVisible)
            })
            add(body, BorderLayout.CENTER)
        }

        // Shows or hides the body and points the arrow to match; the toggle's click flips the
        // current state.
        fun expand(on: Boolean) {
            body.isVisible = on
            toggle.icon = if (on) AllIcons.General.ArrowDown else AllIcons.General.ArrowRight
            revalidate()
        }

        fun update(u: JsonObject) {
            // Only non-empty values overwrite, so an update carrying just a status keeps the
            // earlier title and kind.
            string(u, "title").takeIf { it.isNotEmpty() }?.let { title = it }
            string(u, "kind").takeIf { it.isNotEmpty() }?.let { kind = it }
            // Until a title arrives the heading shows the id; the kind label is appended after "
            // · " only for a known kind.
            heading.text = (title.ifEmpty { string(u, "toolCallId") }) + kindLabel(kind)?.let { "  · $it" }.orEmpty()
            // An empty status gives the pending icon only if none is set yet; an unknown status
            // leaves the icon as it was.
            when (string(u, "status")) {
                "completed" -> icon.icon = AllIcons.RunConfigurations.TestPassed
                "failed" -> icon.icon = AllIcons.RunConfigurations.TestFailed
                "in_progress" -> icon.icon = AllIcons.Process.Step_1
                "pending" -> icon.icon = AllIcons.RunConfigurations.TestNotRan
                "" -> if (icon.icon == null) icon.icon = AllIcons.RunConfigurations.TestNotRan
            }
            // Content and locations replace whatever the body showed before.
            if (u.containsKey("content") || u.containsKey("locations")) {
                body.removeAll()
                // Left alignment keeps BoxLayout from centring children narrower than the body.
                array(u, "content").forEach { body.add(content(it).apply { alignmentX = LEFT_ALIGNMENT }) }
                array(u, "locations").forEach { loc ->
                    body.add(location(string(loc, "path"), int(loc, "line")).apply { alignmentX = LEFT_ALIGNMENT })
                }
                // Reading kinds stay folded unless they carry a diff or terminal; everything else opens.
                expand(kind !in setOf("read", "search", "think", "fetch") ||
                       array(u, "content").any { string(it, "type") != "content" })
            }
            // With an empty body there is nothing to fold, so the arrow is hidden.
            toggle.isVisible = body.componentCount > 0
            revalidate()
        }
    }

    /**
     * `replyKind` is left as is; with `reply` null it is never compared.
     */
    fun clear() {
        blocks.removeAll()
        toolCalls.clear()
        terminalViews.clear()
        reply = null
        blocks.revalidate()
        blocks.repaint()
    }

    /** Close the reply currently open: the next chunk starts a new block. */
    fun endTurn() {
        (reply as? MarkdownView)?.flush()
        reply = null
    }

    /**
     * Every block added to the stack gets the same 6-pixel gap below it and triggers a scroll to
     * the end.
     */
    private fun add(item: JComponent) {
        item.alignmentX = Component.LEFT_ALIGNMENT
        blocks.add(item)
        blocks.add(Box.createVerticalStrut(JBUI.scale(6)))
        blocks.revalidate()
        blocks.repaint()
        scrollToEnd()
    }

    /** After layout settles, so the scrollbar's maximum reflects the block just added. */
    private fun scrollToEnd() = SwingUtilities.invokeLater { scrollBar.value = scrollBar.maximum }

    /**
     * Attachments go on a second line: text "hi" with ["a.kt", "b.kt"] becomes "hi\n📎 a.kt  📎
     * b.kt".
     */
    fun userMessage(text: String, attachments: List<String> = emptyList()) {
        (reply as? MarkdownView)?.flush()
        add(userBubble(if (attachments.isEmpty()) text else text + "\n" + attachments.joinToString("  ") { "📎 $it" }))
        // Cleared so the next chunk starts a new block, even a user_message_chunk, rather than
        // appending to this bubble.
        reply = null
    }

    private fun userBubble(text: String) = wrapping(text).apply {
        border = JBUI.Borders.empty(6)
        isOpaque = true
        // A light and a dark colour, chosen by the IDE theme.
        background = JBColor(0xeaeef4, 0x2b2d30)
    }

    /**
     * Content of an unrecognised type returns before any state changes, so the open reply stays
     * open.
     */
    fun chunk(kind: String, content: JsonObject) {
        val text = when (string(content, "type")) {
            "text" -> string(content, "text")
            "image" -> "[${CysaraBundle.message("agent.image")}]"
            // Linked and embedded resources are shown by name only.
            "resource_link" -> "📎 ${string(content, "name")}"
            "resource" -> "📎 ${obj(content, "resource")?.let { string(it, "uri") }?.substringAfterLast('/').orEmpty()}"
            else -> return
        }
        // On a change of kind the open reply is dropped: a thought followed by an
        // agent_message_chunk flushes the thought's view and starts a new one.
        var current = reply
        if (current != null && replyKind != kind) current = null.also {
            (reply as? MarkdownView)?.flush()
        }
        // The user's own messages read as a bubble, apart from what the agent said back.
        if (kind == "user_message_chunk") {
            // Past the kind check, a non-null `current` is a block of this same kind, so the open
            // bubble is extended.
            val block = current as? JBTextArea ?: userBubble("").also { add(it); reply = it; replyKind = kind }
            block.append(text)
            blocks.revalidate()
            scrollToEnd()
            return
        }
        // Agent messages and thoughts stream into a markdown view.
        (current as? MarkdownView ?: MarkdownView(project, kind != "agent_message_chunk").also {
            // The view calls back after it renders, so the stack is laid out and scrolled again
            // then.
            it.onRendered = { blocks.revalidate(); scrollToEnd() }
            reply = it; replyKind = kind
            add(it)
        }).append(text)
    }

    /** System feedback: shown apart from the agent's reply, coloured by severity, and it
     *  closes the reply it lands in. */
    fun note(text: String, severity: String = "muted") {
        (reply as? MarkdownView)?.flush()
        // An unknown severity falls through to the muted context-help colour.
        add(wrapping(text).apply {
            foreground = when (severity) {
                "error" -> JBColor.RED
                "warning" -> JBColor.namedColor("Label.warningForeground", JBColor(0xB45309, 0xE5A50A))
                "info" -> UIUtil.getLabelForeground()
                else -> UIUtil.getContextHelpForeground()
            }
        })
        // Cleared after the note lands, so the next chunk starts a new block below it.
        reply = null
    }

    // ---- cards -----------------------------------------------------------

    fun card(component: JComponent) {
        (reply as? MarkdownView)?.flush()
        // Closed before the card is added, so no later chunk appends to the reply above the card.
        reply = null
        add(component)
    }

    /**
     * Each entry gets "☑ " when completed, "▶ " when in progress and "☐ " for any other status.
     */
    fun plan(entries: List<JsonObject>) = note(CysaraBundle.message("agent.plan") + "\n" +
        entries.joinToString("\n") { "${when (string(it, "status")) { "completed" -> "☑ "; "in_progress" -> "▶ "; else -> "☐ " }}${string(it, "content")}" }
    )

    fun toolCall(update: JsonObject) {
        val id = string(update, "toolCallId")
        // Only a new id flushes, adds a card and closes the reply; an update to a known card
        // leaves the open reply alone.
        toolCalls.getOrPut(id) {
            (reply as? MarkdownView)?.flush()
            ToolCallBlock().also { add(it); reply = null }
        }.update(update)
        blocks.revalidate()
    }

    /** The title a permission prompt can name an action by; empty for an unknown tool call. */
    fun toolTitle(id: String) = toolCalls[id]?.title.orEmpty()

    /** The agent's declared kind, localised; no label for an empty or unknown kind. */
    private fun kindLabel(kind: String) = when (kind) {
        "read", "edit", "delete", "move", "search", "execute", "think", "fetch" -> CysaraBundle.message("agent.tool.$kind")
        else -> null  // empty | other
    }

    /** A tool's content: a diff, a live terminal pane, or the inner content block. */
    fun content(c: JsonObject): JComponent = when (string(c, "type")) {
        "diff" -> diff(string(c, "path"), (c["oldText"] as? JsonPrimitive)?.contentOrNull, string(c, "newText"))
        "terminal" -> terminal(string(c, "terminalId"))
        else -> {
            // A missing inner object is treated as an empty one, which lands in the placeholder
            // branch.
            val inner = obj(c, "content") ?: JsonObject(emptyMap())
            when (string(inner, "type")) {
                "text" -> wrapping(string(inner, "text")).apply { font = monospace(font) }
                "resource_link" -> location(string(inner, "uri").removePrefix("file://"), null)
                else -> wrapping("[${string(inner, "type")}]")  // image, audio: a placeholder, never the bytes
            }
        }
    }

    /**
     * A null `old` counts as an empty file, so every line of `s` counts as added.
     */
    fun diff(path: String, old: String?, s: String): JComponent {
        val (added, removed) = lineChanges(old.orEmpty(), s)
        return JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(6), 0)).apply {
            isOpaque = false
            // The file name links to the file; the counts and the link to the full diff follow it.
            add(location(path, null))
            add(JBLabel("+$added").apply { foreground = JBColor(0x2e7d32, 0x6bbf59) })
            add(JBLabel("−$removed").apply { foreground = JBColor(0xc62828, 0xe06c75) })
            add(ActionLink(CysaraBundle.message("agent.diff.show")) { showDiff(path, old, s) })
        }
    }

    /** The whole change, before beside after, through the IDE's own two-pane viewer. */
    fun showDiff(path: String, old: String?, s: String) {
        // The type is found from the file name so both panes highlight the text alike.
        val type = FileTypeManager.getInstance().getFileTypeByFileName(Paths.get(path).name)
        val left = DiffContentFactory.getInstance().create(project, old.orEmpty(), type)
        val right = DiffContentFactory.getInstance().create(project, s, type)
        // A null `old` titles the left pane as a new file instead of "before".
        DiffManager.getInstance().showDiff(project, SimpleDiffRequest(
            Paths.get(path).name, left, right,
            CysaraBundle.message(if (old == null) "agent.diff.new" else "agent.diff.before"),
            CysaraBundle.message("agent.diff.after"),
        ))
    }

    /**
     * Built once per id; a later call returns the same pane, with its text and listener intact.
     */
    private fun terminal(id: String): JComponent = terminalViews.getOrPut(id) {
        val area = JBTextArea(1, 40).apply {
            isEditable = false
            lineWrap = true
            font = monospace(font)
            border = JBUI.Borders.empty(4)
        }
        JBScrollPane(area).apply {
            preferredSize = JBUI.size(100, 160)
            maximumSize = JBUI.size(Int.MAX_VALUE, 160)
            // `watch` first replays the output buffered so far, then passes each new chunk on the
            // terminal's reader thread, hence the hop to the EDT, skipped once the project is
            // disposed.
            terminals()?.get(id)?.watch { chunk ->
                ApplicationManager.getApplication().invokeLater({
                    // Trimming waits until the text passes 200,000 characters, then keeps the last
                    // 150,000: at 210,000 the first 60,000 go, so most chunks need no trim.
                    area.append(chunk)
                    // Keep the pane's text bounded by dropping the oldest output.
                    if (area.document.length > 200_000) area.replaceRange("", 0, area.document.length - 150_000)
                    // The caret follows the end so the pane keeps the newest output in view.
                    area.caretPosition = area.document.length
                }, Condition<Any?> { project.isDisposed })
            } ?: area.append(CysaraBundle.message("agent.terminal.gone"))
        }
    }

    /** A link that opens the file at the line. */
    fun location(path: String, line: Int?): JComponent = ActionLink("${runCatching { Paths.get(path).name }.getOrDefault(path)}${line?.let { ":$it" }.orEmpty()}") {
        // Refreshing the file system first finds a file the agent just wrote; a path it cannot
        // find makes the click do nothing.
        LocalFileSystem.getInstance().refreshAndFindFileByPath(path)?.let {
            OpenFileDescriptor(project, it, ((line ?: 1) - 1).coerceAtLeast(0), 0).navigate(true)
        }
    }.apply { toolTipText = path }

    /** Inserted and removed lines as the diff sees them; plain line counts if the comparison fails. */
    private fun lineChanges(old: String, s: String): Pair<Int, Int> = runCatching {
        ComparisonManager.getInstance().compareLines(old, s, ComparisonPolicy.DEFAULT, DumbProgressIndicator.INSTANCE)
            .fold(0 to 0) { (a, r), f -> a + (f.endLine2 - f.startLine2) to r + (f.endLine1 - f.startLine1) }
    }.getOrDefault(s.lines().size to old.lines().size)

    /**
     * Only the family changes; the size follows the component's current font.
     */
    private fun monospace(base: Font) = JBUI.Fonts.create(Font.MONOSPACED, base.size)

    // ---- the turn's changes ----------------------------------------------

    /** The files the turn wrote, each with its diff, and the choice to keep or revert them. */
    fun changes(before: Map<String, String?>, revert: () -> Unit) {
        (reply as? MarkdownView)?.flush()
        reply = null
        // A bordered card: a title with the file count, one diff row per file, then the keep and
        // revert links.
        val card = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
            border = JBUI.Borders.compound(JBUI.Borders.customLine(JBColor.border(), 1), JBUI.Borders.empty(6, 8))
        }
        fun row(c: JComponent) { c.alignmentX = Component.LEFT_ALIGNMENT; card.add(c) }
        row(JBLabel(CysaraBundle.message("agent.changes.title", before.size)).apply { font = JBUI.Fonts.label().asBold() })
        before.forEach { (path, old) ->
            val now = AgentTurnChanges.current(path).orEmpty()
            // The after side is each file as it reads when the card is built; a null from
            // `current` counts as empty text.
            row(diff(path, old, now))
        }
        val result = JBLabel().apply { foreground = UIUtil.getContextHelpForeground() }
        val actions = JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(10), JBUI.scale(4))).apply {
            isOpaque = false
            // Keeping changes no file: the links give way to the result label.
            add(ActionLink(CysaraBundle.message("agent.changes.keep")) {
                // The buttons give way to the outcome.
                removeAll(); result.text = CysaraBundle.message("agent.changes.kept"); add(result)
                revalidate(); repaint()
            })
            add(ActionLink(CysaraBundle.message("agent.changes.revert")) {
                // Anything but Yes returns early and leaves both links in place.
                if (Messages.showYesNoDialog(project, CysaraBundle.message("agent.changes.revert.confirm", before.size),
                        CysaraBundle.message("agent.changes.revert"), null) != Messages.YES) return@ActionLink
                // The label changes only after `revert` returns.
                revert()
                removeAll(); result.text = CysaraBundle.message("agent.changes.reverted"); add(result)
                revalidate(); repaint()
            })
        }
        row(actions)
        // Capping the height at the preferred height stops BoxLayout from stretching the card
        // vertically.
        card.maximumSize = Dimension(Int.MAX_VALUE, card.preferredSize.height)
        add(card)
    }
}
