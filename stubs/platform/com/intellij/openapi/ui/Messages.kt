// Stand-in for the IntelliJ Platform: message boxes, as JOptionPane dialogs.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.KeyboardFocusManager
import javax.swing.Icon
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import javax.swing.UIManager

object Messages {
    const val OK = 0
    const val YES = 0
    const val NO = 1
    const val CANCEL = 2

    @JvmStatic fun getQuestionIcon(): Icon? = UIManager.getIcon("OptionPane.questionIcon")
    @JvmStatic fun getWarningIcon(): Icon? = UIManager.getIcon("OptionPane.warningIcon")
    @JvmStatic fun getErrorIcon(): Icon? = UIManager.getIcon("OptionPane.errorIcon")
    @JvmStatic fun getInformationIcon(): Icon? = UIManager.getIcon("OptionPane.informationIcon")
    @JvmStatic fun getCancelButton(): String = "Cancel"

    @JvmStatic
    fun showErrorDialog(project: Project?, message: String, title: String) = message(null, message, title, JOptionPane.ERROR_MESSAGE)

    @JvmStatic
    fun showErrorDialog(component: Component, message: String, title: String) = message(component, message, title, JOptionPane.ERROR_MESSAGE)

    @JvmStatic
    fun showInfoMessage(project: Project?, message: String, title: String) = message(null, message, title, JOptionPane.INFORMATION_MESSAGE)

    @JvmStatic
    fun showInfoMessage(component: Component, message: String, title: String) = message(component, message, title, JOptionPane.INFORMATION_MESSAGE)

    @JvmStatic
    fun showWarningDialog(project: Project?, message: String, title: String) = message(null, message, title, JOptionPane.WARNING_MESSAGE)

    @JvmStatic
    fun showWarningDialog(component: Component, message: String, title: String) = message(component, message, title, JOptionPane.WARNING_MESSAGE)

    /** Returns [YES] or [NO]. */
    @JvmStatic
    fun showYesNoDialog(message: String, title: String, icon: Icon?): Int = yesNo(null, message, title, icon)

    @JvmStatic
    fun showYesNoDialog(project: Project?, message: String, title: String, icon: Icon?): Int = yesNo(null, message, title, icon)

    @JvmStatic
    fun showYesNoDialog(component: Component, message: String, title: String, icon: Icon?): Int = yesNo(component, message, title, icon)

    private fun yesNo(parent: Component?, message: String, title: String, icon: Icon?): Int = onEdt {
        val answer = JOptionPane.showConfirmDialog(parent ?: active(), message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, icon)
        if (answer == JOptionPane.YES_OPTION) YES else NO
    }

    private fun message(parent: Component?, message: String, title: String, type: Int) = onEdt {
        JOptionPane.showMessageDialog(parent ?: active(), message, title, type)
    }

    private fun active(): Component? = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow

    private fun <T> onEdt(action: () -> T): T {
        if (SwingUtilities.isEventDispatchThread()) return action()
        var result: Result<T>? = null
        SwingUtilities.invokeAndWait { result = runCatching(action) }
        return result!!.getOrThrow()
    }
}
