/*
 * Closes the dialog with the cancel exit code when the cancellation fires, if it is still showing.
 */
package cysara.agent

import com.intellij.openapi.ui.DialogWrapper
import javax.swing.SwingUtilities

/** 对话框在 [cancellation] 取消时关掉 */
fun DialogWrapper.closeOn(cancellation: AcpCancellation) {
    cancellation.onCancel { SwingUtilities.invokeLater { if (isShowing) close(DialogWrapper.CANCEL_EXIT_CODE) } }
}
