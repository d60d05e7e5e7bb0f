package cysara.settings

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.ColorUtil
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.HTMLEditorKitBuilder
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JEditorPane
import cysara.CysaraBundle

/**
 * The "What's new" dialog. Lists the given changelog entries in a single window, rendered as
 * HTML with larger accented release headings, smaller subsection headings and spaced lists.
 */
class WhatsNewDialog(project: Project?, heading: String, private val entries: List<Changelog.Entry>) :
    DialogWrapper(project) {

    init {
        title = heading
        setOKButtonText(CysaraBundle.message("whatsnew.ok"))
        // DialogWrapper requires init() to be called once the title and button text are set; it
        // builds the window, including the centre panel, from the current state.
        init()
    }

    // Just "OK" — it is an acknowledgement, not a question.
    override fun createActions(): Array<Action> = arrayOf(okAction)

    override fun createCenterPanel(): JComponent {
        // Colours are read from the current theme each time the panel is built, so headings follow
        // the light or dark look in use when the dialog opens.
        val accent = ColorUtil.toHtmlColor(JBUI.CurrentTheme.Link.Foreground.ENABLED)
        val muted = ColorUtil.toHtmlColor(UIUtil.getContextHelpForeground())
        val pane = JEditorPane().apply {
            // Word-wrapped view so long prose lines wrap instead of forcing a horizontal scroll.
            editorKit = HTMLEditorKitBuilder().withWordWrapViewFactory().build()
                .apply {
                    // Font sizes pass through scaleFontSize so headings and prose stay in
                    // proportion on scaled displays.
                    styleSheet.addRule(
                        "body { font-family: ${UIUtil.getLabelFont().family}; " +
                            "font-size: ${JBUI.scaleFontSize(13f)}pt; margin: 4px 8px; }"
                    )
                    // Version headings dominate; subsection headings are a quieter rung down
                    // in the muted colour.
                    styleSheet.addRule(
                        "h2 { font-size: ${JBUI.scaleFontSize(16f)}pt; margin: 14px 0 4px 0; color: $accent; }"
                    )
                    // The h3 size matches the body size, so subsections stand apart only by colour
                    // and spacing.
                    styleSheet.addRule(
                        "h3 { font-size: ${JBUI.scaleFontSize(13f)}pt; margin: 10px 0 2px 0; color: $muted; }"
                    )
                    styleSheet.addRule("ul { margin-left: 18px; margin-top: 2px; } li { margin-bottom: 6px; } p { margin: 4px 0; }")
                }
            // The stylesheet rules are added before the text is set; the HTML is then laid out
            // with them applied.
            text = "<html><body>${Changelog.html(entries)}</body></html>"
            isEditable = false
            isOpaque = false
            border = JBUI.Borders.empty(8)
            // Resetting the caret to the start keeps the scroll pane at the top instead of
            // wherever the text ended.
            caretPosition = 0
        }
        return JBScrollPane(pane).apply {
            // 560 by 460 is scaled through JBUI, so the window keeps its proportions at any
            // display scale.
            preferredSize = JBUI.size(560, 460)
            border = JBUI.Borders.empty()
        }
    }
}
