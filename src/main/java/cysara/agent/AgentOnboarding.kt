/*
 * Builds a bordered Swing panel with a bold title and one row per Step, then updates rows through
 * set. Each Row keeps its own state and widgets. set stores the state, picks the icon, fills the
 * detail line and rebuilds the link panel. When an earlier step changes, it re-renders the ASK
 * row, because that row's link depends on the other rows' states. retry and tryQuestion are only
 * invoked from links that set creates.
 */
package cysara.agent

import com.intellij.icons.AllIcons
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.JBColor
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextArea
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Component
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel
import cysara.CysaraBundle

/**
 * A compact first-run step list (Node runtime → sign in to the agent → ask a
 * question). Each row shows a state icon, an optional detail line and an
 * optional action link (retry on failure, or a sample question once the
 * earlier steps are done).
 */
class AgentOnboarding(
    private val kind: AgentKind,
    private val retry: () -> Unit,
    private val tryQuestion: (String) -> Unit,
) {
    /**
     * Declaration order matters: rows are laid out in this order, and set treats the first two
     * entries as the prerequisites for the ASK sample link.
     */
    enum class Step { NODE, SIGN_IN, ASK }

    enum class State { WAITING, RUNNING, DONE, ACTION, FAILED }

    private val rows: Map<Step, Row>
    val component: JComponent

    init {
        // associateWith keeps enum order, so rows.values yields NODE, SIGN_IN, ASK when the panel
        // is filled.
        rows = Step.entries.associateWith { Row(it) }
        component = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
            border = JBUI.Borders.compound(
                JBUI.Borders.customLine(JBColor.border(), 1),
                JBUI.Borders.empty(6, 8),
            )
            add(JBLabel(CysaraBundle.message("agent.onboarding.title", kind)).apply {
                font = JBUI.Fonts.label().asBold()
                alignmentX = Component.LEFT_ALIGNMENT
            })
            for (row in rows.values) {
                row.component.alignmentX = Component.LEFT_ALIGNMENT
                add(row.component)
            }
        }
        // Must run after component is assigned, because set calls revalidate on it; this also
        // gives every row its first icon and the ASK hint.
        Step.entries.forEach { set(it, State.WAITING) }
    }

    /**
     * getValue cannot miss here, since init creates a row for every Step.
     */
    fun state(step: Step): State = rows.getValue(step).state

    fun set(step: Step, state: State, detail: String = "") {
        val row = rows.getValue(step)
        row.state = state
        row.icon.icon = when (state) {
            State.WAITING -> AllIcons.RunConfigurations.TestNotRan
            State.RUNNING -> AnimatedIcon.Default.INSTANCE
            State.DONE -> AllIcons.RunConfigurations.TestPassed
            State.ACTION -> AllIcons.General.Warning
            State.FAILED -> AllIcons.RunConfigurations.TestFailed
        }
        // An explicit detail wins over the hint, so set(ASK, WAITING, "x") shows "x".
        val extraHint = when {
            detail.isNotEmpty() -> detail
            step == Step.ASK && state == State.WAITING -> CysaraBundle.message("agent.onboarding.ask.hint")
            else -> ""
        }
        row.detail.text = extraHint
        row.detail.isVisible = row.detail.text.isNotEmpty()
        // Clearing first means each call leaves at most one link, replacing any earlier retry or
        // sample link.
        row.extra.removeAll()
        when {
            state == State.FAILED -> row.extra.add(
                ActionLink(CysaraBundle.message("agent.onboarding.retry")) { retry() },
                BorderLayout.WEST,
            )
            // Example: with NODE DONE and SIGN_IN RUNNING, no sample link appears; once SIGN_IN
            // becomes DONE, the re-render below adds it. ACTION and DONE states get no link.
            step == Step.ASK && state == State.WAITING &&
                    Step.entries.take(2).all { rows.getValue(it).state == State.DONE } -> {
                val sample = CysaraBundle.message("agent.onboarding.ask.sample")
                row.extra.add(
                    ActionLink(CysaraBundle.message("agent.onboarding.ask.try", sample)) { tryQuestion(sample) },
                    BorderLayout.WEST,
                )
            }
        }
        // Hiding the empty panel stops it from taking space in the row's stack.
        row.extra.isVisible = row.extra.componentCount > 0
        // The ask row's sample link depends on the earlier steps, so a waiting
        // ask row is re-rendered whenever one of them changes.
        if (step != Step.ASK && rows.getValue(Step.ASK).state == State.WAITING) {
            set(Step.ASK, State.WAITING)
        }
        component.revalidate()
        component.repaint()
    }

    /**
     * Inner so it can read kind; the title key comes from the lowercased step name, e.g.
     * agent.onboarding.sign_in.
     */
    private inner class Row(step: Step) {
        val icon = JBLabel().apply { verticalAlignment = JBLabel.TOP }
        val title = JBLabel(CysaraBundle.message("agent.onboarding.${step.name.lowercase()}", kind))
        val detail: JBTextArea = wrapping("").apply { foreground = UIUtil.getContextHelpForeground() }
        val extra = JPanel(BorderLayout()).apply { isOpaque = false }
        /**
         * Starts as WAITING, so the ASK re-render check in set already passes while init is still
         * setting the earlier rows.
         */
        var state: State = State.WAITING
        val component: JPanel = JPanel(BorderLayout(JBUI.scale(6), 0)).apply {
            isOpaque = false
            border = JBUI.Borders.emptyTop(4)
            add(icon, BorderLayout.WEST)
            val stack = JPanel().apply {
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                isOpaque = false
                for (line in listOf(title, detail, extra)) {
                    // All lines share LEFT_ALIGNMENT so BoxLayout keeps title, detail and link
                    // flush left.
                    line.alignmentX = Component.LEFT_ALIGNMENT
                    add(line)
                }
            }
            add(stack, BorderLayout.CENTER)
        }
    }
}
