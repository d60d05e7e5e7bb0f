// Stand-in for the IntelliJ Platform: message boxes, as JOptionPane dialogs; a scripted run's answer
// (HostScript.answer) takes the place of asking.
package com.intellij.openapi.ui

import com.intellij.idea.HostScript
import com.intellij.idea.HostUi.onEdt
import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.KeyboardFocusManager
import javax.swing.Icon
import javax.swing.JOptionPane
import javax.swing.UIManager

object Messages {
    const val OK = 0
    const val YES = 0
    const val NO = 1
    const val CANCEL = 2

    @JvmStatic fun getQuestionIcon(): Icon? = UIManager.getIcon("OptionPane.questionIcon")
    @JvmStatic fun getWarningIcon(): Icon? = UIManager.getIcon("OptionPane.warningIcon")
    /**
     * This is fixed English text, where the platform takes the button text from its localized
     * bundle.
     */
    @JvmStatic fun getCancelButton(): String = "Cancel"

    /**
     * Each Project overload here ignores its project and puts the box over the focused window,
     * where the platform places it over the project's frame.
     */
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

    /** Returns [OK] or [CANCEL]. */
    @JvmStatic
    fun showOkCancelDialog(project: Project?, message: String, title: String, okText: String, cancelText: String, icon: Icon?): Int =
        okCancel(null, message, title, okText, cancelText, icon)

    @JvmStatic
    fun showOkCancelDialog(component: Component, message: String, title: String, okText: String, cancelText: String, icon: Icon?): Int =
        okCancel(component, message, title, okText, cancelText, icon)

    /** Returns [YES], [NO] or [CANCEL]. */
    @JvmStatic
    fun showYesNoCancelDialog(project: Project?, message: String, title: String, yesText: String, noText: String, cancelText: String, icon: Icon?): Int =
        onEdt {
            val options = arrayOf<Any>(yesText, noText, cancelText)
            when (JOptionPane.showOptionDialog(active(), message, title, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, icon, options, options[0])) {
                0 -> YES
                1 -> NO
                else -> CANCEL
            }
        }

    /** The text typed, or null when cancelled or when [validator] refuses it. */
    @JvmStatic
    fun showInputDialog(project: Project?, message: String, title: String, icon: Icon?, initialValue: String?, validator: InputValidator?): String? =
        onEdt {
            // The platform keeps the dialog open with OK disabled until the validator accepts the
            // text; this stub closes first and gives null for text the validator refuses.
            val answer = JOptionPane.showInputDialog(active(), message, title, JOptionPane.QUESTION_MESSAGE, icon, null, initialValue) as String?
            answer?.takeIf { validator == null || (validator.checkInput(it) && validator.canClose(it)) }
        }

    private fun okCancel(parent: Component?, message: String, title: String, okText: String, cancelText: String, icon: Icon?): Int = onEdt {
        HostScript.answer()?.let { return@onEdt if (it == "ok" || it == "yes") OK else CANCEL }
        val options = arrayOf<Any>(okText, cancelText)
        val answer = JOptionPane.showOptionDialog(parent ?: active(), message, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, icon, options, options[0])
        if (answer == 0) OK else CANCEL
    }

    private fun yesNo(parent: Component?, message: String, title: String, icon: Icon?): Int = onEdt {
        HostScript.answer()?.let { return@onEdt if (it == "yes" || it == "ok") YES else NO }
        val answer = JOptionPane.showConfirmDialog(parent ?: active(), message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, icon)
        if (answer == JOptionPane.YES_OPTION) YES else NO
    }

    private fun message(parent: Component?, message: String, title: String, type: Int) = onEdt {
        JOptionPane.showMessageDialog(parent ?: active(), message, title, type)
    }

    private fun active(): Component? = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
}
