// Stand-in for the IntelliJ Platform: a dialog as a modal JDialog: the subclass's centre panel above a line
// for validation messages and the buttons of its actions (left-side actions on the left). The JDialog is made
// when the dialog is shown, so a dialog can be built and its actions run where there is no display (tests).
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import java.awt.Color
import java.awt.FlowLayout
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.awt.event.ActionEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.WindowConstants

abstract class DialogWrapper @JvmOverloads constructor(project: Project?, canBeParent: Boolean = true) {
    /** Disposed when the dialog closes. */
    val disposable: Disposable = Disposer.newDisposable()

    /** Holds the centre panel. */
    val contentPanel: JPanel = JPanel(BorderLayout())

    /**
     * The owner is whichever window has focus at construction; project and canBeParent are ignored
     * here, while the platform parents the dialog to the project's window.
     */
    private val owner: Window? = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
    private val dialog: JDialog by lazy {
        JDialog(owner, java.awt.Dialog.ModalityType.APPLICATION_MODAL).apply {
            // Closing the window runs doCancelAction; unlike the platform's dialogs, Escape is not
            // bound to cancel here.
            defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
            addWindowListener(object : WindowAdapter() {
                override fun windowClosing(e: WindowEvent) = doCancelAction()
            })
            title = dialogTitle
            contentPane = root
            rootPane.defaultButton = defaultButton
            pack()
            setLocationRelativeTo(owner)
        }
    }
    private var made = false
    private var dialogTitle: String? = null
    private val root = JPanel(BorderLayout())
    private var defaultButton: JButton? = null
    private val validationLabel = JLabel(" ").apply {
        foreground = Color(0xC7, 0x22, 0x2D)
        border = BorderFactory.createEmptyBorder(4, 8, 0, 8)
    }
    private var validationTimer: Timer? = null

    var exitCode: Int = CANCEL_EXIT_CODE
        private set

    val isOK: Boolean get() = exitCode == OK_EXIT_CODE

    val isShowing: Boolean get() = made && dialog.isShowing

    val isDisposed: Boolean get() = Disposer.isDisposed(disposable)

    val okAction: Action = object : AbstractAction("OK") {
        override fun actionPerformed(e: ActionEvent) {
            val problems = doValidateAll()
            showValidation(problems)
            if (problems.isEmpty()) doOKAction()
        }
    }

    val cancelAction: Action = object : AbstractAction("Cancel") {
        override fun actionPerformed(e: ActionEvent) = doCancelAction()
    }

    /** The dialog's title. */
    @set:JvmName("assignTitle")
    var title: String
        get() = dialogTitle ?: ""
        set(value) = setTitle(value)

    fun setTitle(title: String?) {
        dialogTitle = title
        if (made) dialog.title = title
    }

    /** Whether the OK button may be clicked. */
    @get:JvmName("okActionEnabledValue")
    @set:JvmName("assignOKActionEnabled")
    var isOKActionEnabled: Boolean
        get() = okAction.isEnabled
        set(value) = setOKActionEnabled(value)

    open fun isOKActionEnabled(): Boolean = okAction.isEnabled

    fun setOKActionEnabled(enabled: Boolean) {
        okAction.isEnabled = enabled
    }

    fun setOKButtonText(text: String) = okAction.putValue(Action.NAME, text)

    fun setCancelButtonText(text: String) = cancelAction.putValue(Action.NAME, text)

    /** Builds the dialog from the subclass's panel and actions; call once, after setting title and button texts. */
    protected fun init() {
        createCenterPanel()?.let { contentPanel.add(it, BorderLayout.CENTER) }
        val left = JPanel(FlowLayout(FlowLayout.LEFT)).apply { createLeftSideActions().forEach { add(JButton(it)) } }
        val right = JPanel(FlowLayout(FlowLayout.RIGHT))
        createActions().forEach { action ->
            val button = JButton(action)
            right.add(button)
            if (action === okAction || action.getValue(DEFAULT_ACTION) == true) defaultButton = button
        }
        val south = JPanel(BorderLayout()).apply {
            add(validationLabel, BorderLayout.NORTH)
            add(left, BorderLayout.WEST)
            add(right, BorderLayout.EAST)
        }
        root.apply {
            border = BorderFactory.createEmptyBorder(10, 10, 6, 10)
            add(contentPanel, BorderLayout.CENTER)
            add(south, BorderLayout.SOUTH)
        }
    }

    /** Checks the input every 300 ms while the dialog shows, and shows the first problem. */
    protected fun initValidation() {
        validationTimer = Timer(300) { if (isShowing) showValidation(doValidateAll()) }.apply { start() }
    }

    protected abstract fun createCenterPanel(): JComponent?

    protected open fun createActions(): Array<Action> = arrayOf(okAction, cancelAction)

    protected open fun createLeftSideActions(): Array<Action> = emptyArray()

    open fun getPreferredFocusedComponent(): JComponent? = null

    protected open fun doValidate(): ValidationInfo? = null

    protected open fun doValidateAll(): List<ValidationInfo> = listOfNotNull(doValidate())

    protected open fun doOKAction() {
        if (okAction.isEnabled) close(OK_EXIT_CODE)
    }

    open fun doCancelAction() = close(CANCEL_EXIT_CODE)

    fun close(exitCode: Int) {
        this.exitCode = exitCode
        validationTimer?.stop()
        if (made) {
            dialog.isVisible = false
            dialog.dispose()
        }
        Disposer.dispose(disposable)
    }

    /** Shows the dialog and waits until it closes. */
    fun show() {
        if (!SwingUtilities.isEventDispatchThread()) return SwingUtilities.invokeAndWait { show() }
        if (isDisposed) return
        getPreferredFocusedComponent()?.let { focus -> SwingUtilities.invokeLater { focus.requestFocusInWindow() } }
        made = true
        growWithLabels(contentPanel)
        dialog.isVisible = true
    }

    fun showAndGet(): Boolean {
        show()
        return isOK
    }

    /**
     * A message a shown label shows later (a failure shown in place) makes the dialog taller when it needs the room;
     * a cell renderer (its pane is never shown) and a label on a hidden page are left alone.
     */
    private fun growWithLabels(component: java.awt.Component) {
        if (component is JLabel) component.addPropertyChangeListener("text") {
            SwingUtilities.invokeLater {
                val more = component.preferredSize.height - component.visibleRect.height
                if (more > 0 && component.isShowing && dialog.isShowing) dialog.setSize(dialog.width, dialog.height + more)
                dialog.validate()
            }
        }
        if (component is java.awt.Container) component.components.forEach(::growWithLabels)
    }

    private fun showValidation(problems: List<ValidationInfo>) {
        validationLabel.text = problems.firstOrNull()?.message ?: " "
    }

    abstract inner class DialogWrapperAction(name: String) : AbstractAction(name) {
        protected abstract fun doAction(e: ActionEvent?)

        override fun actionPerformed(e: ActionEvent) = doAction(e)
    }

    companion object {
        const val OK_EXIT_CODE = 0
        const val CANCEL_EXIT_CODE = 1

        /** An action's key: the action whose button Enter presses. */
        const val DEFAULT_ACTION = "DefaultAction"
    }
}
