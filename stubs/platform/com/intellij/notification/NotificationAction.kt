// Stand-in for the IntelliJ Platform: an action shown on a notification; the "expiring" kind also expires the
// notification it was clicked on.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

abstract class NotificationAction(text: String?) : AnAction(text) {
    companion object {
        @JvmStatic
        fun createSimple(text: String, action: Runnable): NotificationAction = object : NotificationAction(text) {
            override fun actionPerformed(e: AnActionEvent) = action.run()
        }

        /** Runs [action] and expires the notifications it stands on. */
        @JvmStatic
        fun createSimpleExpiring(text: String, action: Runnable): NotificationAction = object : NotificationAction(text) {
            override fun actionPerformed(e: AnActionEvent) {
                // This expires every shown notification that lists this action, where the platform
                // expires only the one clicked.
                NotificationsHost.shown.filter { this in it.actions }.forEach { it.expire() }
                action.run()
            }
        }
    }
}
