package cysara.agent

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.ui.ColorUtil
import com.intellij.ui.EditorTextField
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.HTMLEditorKitBuilder
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Rectangle
import java.awt.datatransfer.StringSelection
import java.nio.file.Paths
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JPanel
import javax.swing.Scrollable
import javax.swing.Timer
import javax.swing.event.HyperlinkEvent
import javax.swing.text.html.StyleSheet
import cysara.CysaraBundle

/**
 * Renders the assistant's markdown as a vertical stack: one [JEditorPane] per prose segment
 * and one [CodeBlock] per fenced snippet. The views are kept across renders and only the
 * segments that changed are touched. Nothing here ever scrolls on its own - [onRendered] is
 * the chat view's hook for that decision.
 */
class MarkdownView(private val project: Project, private val muted: Boolean = false) : JPanel(), Scrollable {
  private var shown: List<MdSegment> = emptyList()
  private val source = StringBuilder()
  /**
   * Non-repeating 80 ms timer: the first append starts it, later appends within the tick only grow
   * source, so a burst of chunks costs one render.
   */
  private val throttle = Timer(80) { render() }.apply { isRepeats = false }

  /** Fired after every render, so callers can follow the reply. */
  var onRendered: () -> Unit = {}

  init {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    isOpaque = false
    border = JBUI.Borders.empty(2, 6)
  }

  /** Appends streamed text, coalescing rapid arrivals into at most one render per tick. */
  fun append(text: String) {
    source.append(text)
    // Starting only when idle keeps the first deadline, so steady streaming still renders every 80
    // ms instead of being pushed back by each chunk.
    if (!throttle.isRunning) throttle.start()
  }

  fun flush() {
    // Renders only if a render is pending; when nothing arrived since the last tick, flush neither
    // re-renders nor fires onRendered.
    if (throttle.isRunning) {
      throttle.stop()
      render()
    }
  }

  private fun render() {
    setText(source.toString())
    onRendered()
  }

  fun setText(text: String) {
    val segments = AgentMarkdown.segments(text)
    // An unchanged segment list returns before onRendered's callers see any layout work, though
    // render still fires onRendered.
    if (segments == shown) return
    // The tail may still be streaming and changing; settled segments above it keep their views.
    var keep = 0
    // A view is reused only while its segment keeps the same kind; the first kind change ends the
    // reusable prefix, so every later view is rebuilt.
    while (keep < minOf(segments.size, shown.size) && segments[keep]::class == shown[keep]::class) {
      val seg = segments[keep]
      // The language is fixed into a CodeBlock's editor file type and header label when it is
      // built, so a changed language cannot be applied in place and forces a rebuild from here on.
      if (seg is MdSegment.Code && seg.language != (shown[keep] as MdSegment.Code).language) break
      keep++
    }
    // Trims from the end so the first keep children stay at indices 0..keep-1 and line up with
    // segments by index.
    while (componentCount > keep) remove(componentCount - 1)
    for ((i, segment) in segments.withIndex()) {
      if (i < keep) {
        // Settled segments compare equal and are skipped; usually only the last reused segment,
        // still streaming, gets new text.
        if (segment != shown[i]) {
          when (val existing = getComponent(i)) {
            is ProsePane -> existing.markdown = (segment as MdSegment.Prose).markdown
            is CodeBlock -> existing.code = (segment as MdSegment.Code).code
          }
        }
        continue
      }
      val component: JComponent = when (segment) {
        is MdSegment.Prose -> ProsePane(muted).apply { markdown = segment.markdown }
        is MdSegment.Code -> CodeBlock(segment.language).apply { code = segment.code }
      }
      component.alignmentX = LEFT_ALIGNMENT
      add(component)
    }
    shown = segments
    revalidate()
    repaint()
  }

  override fun getPreferredScrollableViewportSize(): Dimension = preferredSize
  override fun getScrollableUnitIncrement(r: Rectangle, o: Int, d: Int) = JBUI.scale(16)
  /**
   * A block scroll moves one full visible height.
   */
  override fun getScrollableBlockIncrement(r: Rectangle, o: Int, d: Int) = r.height
  /**
   * Tracking the viewport width lets panes wrap to it instead of widening the view and scrolling
   * sideways.
   */
  override fun getScrollableTracksViewportWidth() = true
  override fun getScrollableTracksViewportHeight() = false

  /** One run of prose, rendered as HTML. */
  private inner class ProsePane(muted: Boolean) : JEditorPane() {
    var markdown: String = ""
      set(value) {
        field = value
        text = "<html><body>${AgentMarkdown.html(value)}</body></html>"
        // Resets the caret to the top so replacing text never scrolls an enclosing viewport toward
        // the end.
        caretPosition = 0
      }

    init {
      isEditable = false
      isOpaque = false
      border = JBUI.Borders.empty(2, 0)
      editorKit = HTMLEditorKitBuilder().withWordWrapViewFactory().withStyleSheet(styleSheet(muted)).build()
      // Render at the label font instead of the L&F's default.
      putClientProperty("JEditorPane.honorDisplayProperties", true)
      font = JBUI.Fonts.label()
      addHyperlinkListener { e ->
        if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) open(e.description ?: e.url?.toString() ?: "")
      }
    }

    /** Wraps at the view's inner width, so the height follows the wrapped text. */
    override fun getPreferredSize(): Dimension {
      val width = this@MarkdownView.width - this@MarkdownView.insets.left - this@MarkdownView.insets.right
      // Fixing the width with an effectively unbounded height makes the HTML view lay out wrapped
      // lines, so super's preferred height is the wrapped height. Before the parent has a width,
      // the unwrapped width is used.
      if (width > 0) setSize(width, Short.MAX_VALUE.toInt())
      val size = super.getPreferredSize()
      return Dimension(if (width > 0) width else size.width, size.height)
    }

    /**
     * Caps height at the preferred height so BoxLayout never stretches a pane vertically to fill
     * spare space.
     */
    override fun getMaximumSize() = Dimension(Int.MAX_VALUE, preferredSize.height)
  }

  /** Resolves `path` and `path#Lline` targets against the open project; browses http/https. */
  private fun open(target: String) {
    if (target.startsWith("http://") || target.startsWith("https://")) {
      BrowserUtil.browse(target)
      return
    }
    val path = target.removePrefix("file://").substringBefore('#')
    // Takes the first "#" or "#L" followed by digits, e.g. "src/A.kt#L42" gives 42, "A.kt#7" gives
    // 7.
    val line = Regex("#L?(\\d+)").find(target)?.groupValues?.get(1)?.toIntOrNull()
    // Without a base path relative targets cannot be resolved, so the link does nothing.
    val basePath = project.basePath ?: return
    val resolved = if (path.startsWith("/")) path else Paths.get(basePath).resolve(path).toString()
    // Refreshes first so a file created after the last VFS scan can still be found; an unknown
    // path does nothing.
    val file = LocalFileSystem.getInstance().refreshAndFindFileByPath(resolved) ?: return
    // Link lines are 1-based and the descriptor is 0-based: #L42 opens line 41 internally; a
    // missing line or #L0 opens the first line.
    OpenFileDescriptor(project, file, ((line ?: 1) - 1).coerceAtLeast(0), 0).navigate(true)
  }

  /**
   * A fenced snippet as an editor instead of `<pre>`: real syntax highlighting, no gutter
   * or folding chrome, soft wrap so a long line never scrolls sideways, and an action to drop
   * the snippet into the file being edited.
   */
  private inner class CodeBlock(language: String) : JPanel(BorderLayout()) {
    private val editor = EditorTextField("", project, AgentMarkdown.fileType(language)).apply {
      setOneLineMode(false)
      setViewer(true)
      setFontInheritedFromLAF(false)
      // Applied whenever the editor is created, so the viewer settings and background survive
      // editor re-creation.
      addSettingsProvider { e ->
        e.settings.isUseSoftWraps = true
        e.settings.isLineNumbersShown = false
        e.settings.isFoldingOutlineShown = false
        e.settings.additionalLinesCount = 0
        e.settings.isCaretRowShown = false
        e.border = JBUI.Borders.empty(6, 8)
        e.setBackgroundColor(codeBackground())
      }
    }

    var code: String = ""
      set(value) {
        field = value
        editor.text = value
      }

    init {
      isOpaque = false
      border = JBUI.Borders.empty(4, 0)
      val header = JPanel(BorderLayout()).apply {
        isOpaque = false
        border = JBUI.Borders.emptyBottom(2)
        add(JBLabel(language.ifEmpty { CysaraBundle.message("agent.code") }).apply {
          foreground = UIUtil.getContextHelpForeground()
          font = JBUI.Fonts.smallFont()
        }, BorderLayout.WEST)
        add(JPanel(FlowLayout(FlowLayout.RIGHT, JBUI.scale(10), 0)).apply {
          isOpaque = false
          // The link is passed so the "no editor" message can be shown beneath it.
          add(ActionLink(CysaraBundle.message("agent.code.insert")) { e -> insertIntoEditor(e.source as JComponent) }.apply {
            font = JBUI.Fonts.smallFont()
            toolTipText = CysaraBundle.message("agent.code.insert.tooltip")
          })
          add(ActionLink(CysaraBundle.message("agent.code.copy")) {
            CopyPasteManager.getInstance().setContents(StringSelection(code))
          }.apply { font = JBUI.Fonts.smallFont() })
        }, BorderLayout.EAST)
      }
      add(header, BorderLayout.NORTH)
      add(editor, BorderLayout.CENTER)
    }

    /**
     * Same cap as ProsePane, so extra space stays below the last segment.
     */
    override fun getMaximumSize() = Dimension(Int.MAX_VALUE, preferredSize.height)

    /** Inserts the snippet into the selected file editor of the target project. */
    private fun insertIntoEditor(link: JComponent) {
      val target = FileEditorManager.getInstance(project).selectedTextEditor
      if (target == null) {
        // No selected text editor means nowhere to insert, so the user is told and nothing
        // changes.
        JBPopupFactory.getInstance().createMessage(CysaraBundle.message("agent.code.insert.none")).showUnderneathOf(link)
        return
      }
      // Focus moves to the editor only when the insertion actually happened.
      if (AgentMarkdown.insert(project, target, code)) {
        IdeFocusManager.getInstance(project).requestFocus(target.contentComponent, true)
      }
    }
  }

  /** The editor scheme's background, used behind code. */
  private fun codeBackground(): Color = EditorColorsManager.getInstance().globalScheme.defaultBackground

  private fun styleSheet(muted: Boolean) = StyleSheet().apply {
    // Muted views draw body text in the context-help colour instead of the label colour.
    val text = ColorUtil.toHtmlColor(if (muted) UIUtil.getContextHelpForeground() else UIUtil.getLabelForeground())
    val link = ColorUtil.toHtmlColor(JBUI.CurrentTheme.Link.Foreground.ENABLED)
    val codeBg = ColorUtil.toHtmlColor(codeBackground())
    val rule = ColorUtil.toHtmlColor(JBUI.CurrentTheme.CustomFrameDecorations.separatorForeground())
    // Sizes below are in points relative to the label font, so headings scale with it: a 13pt
    // label gives 18pt h1 and 16pt h2.
    val size = JBUI.Fonts.label().size
    addRule("body { color: $text; font-size: ${size}pt; margin: 0; }")
    addRule("p { margin: 0 0 ${JBUI.scale(6)}px 0; }")
    addRule("h1 { font-size: ${size + 5}pt; margin: ${JBUI.scale(8)}px 0 ${JBUI.scale(4)}px 0; }")
    addRule("h2 { font-size: ${size + 3}pt; margin: ${JBUI.scale(8)}px 0 ${JBUI.scale(4)}px 0; }")
    addRule("h3, h4, h5, h6 { font-size: ${size + 1}pt; margin: ${JBUI.scale(6)}px 0 ${JBUI.scale(2)}px 0; }")
    addRule("ul, ol { margin: 0 0 ${JBUI.scale(6)}px ${JBUI.scale(18)}px; } li { margin: 0 0 ${JBUI.scale(2)}px 0; }")
    addRule("code { font-family: monospace; background-color: $codeBg; }")
    addRule("a { color: $link; text-decoration: none; }")
    addRule("blockquote { margin: 0 0 ${JBUI.scale(6)}px 0; padding-left: ${JBUI.scale(8)}px; border-left: 2px solid $rule; }")
    addRule("table { border-collapse: collapse; margin: 0 0 ${JBUI.scale(6)}px 0; } th, td { border: 1px solid $rule; padding: 2px ${JBUI.scale(6)}px; }")
  }
}
