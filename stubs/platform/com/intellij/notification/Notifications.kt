// Stand-in for the IntelliJ Platform: notifications. A group must be registered in plugin.xml
// (<notificationGroup id=…>); a notification is shown by the launcher in its project's window and logged.
package com.intellij.notification

import com.intellij.idea.PluginXml
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

enum class NotificationType { IDE_UPDATE, INFORMATION, WARNING, ERROR }

class NotificationGroup internal constructor(val displayId: String) {
    fun createNotification(content: String, type: NotificationType): Notification = Notification(displayId, "", content, type)

    fun createNotification(title: String, content: String, type: NotificationType): Notification =
        Notification(displayId, title, content, type)
}

open class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
    private val actionList = CopyOnWriteArrayList<AnAction>()

    val actions: List<AnAction> get() = actionList.toList()

    @Volatile
    var isExpired: Boolean = false
        private set

    fun addAction(action: AnAction): Notification = apply { actionList += action }

    fun expire() {
        isExpired = true
        NotificationsHost.sink?.expired(this)
    }

    /** Shows the notification in the window of [project] (or every window when null). */
    fun notify(project: Project?) {
        LOG.info("notification [$groupId] $type: ${listOf(title, content).filter { it.isNotEmpty() }.joinToString(": ")}")
        NotificationsHost.shown += this
        NotificationsHost.sink?.show(project, this)
    }

    private companion object {
        val LOG = Logger.getInstance(Notification::class.java)
    }
}

class NotificationGroupManager private constructor() {
    /** The group registered under [groupId] in plugin.xml. */
    fun getNotificationGroup(groupId: String): NotificationGroup {
        check(PluginXml.declarations("com.intellij.notificationGroup").any { it.attr("id") == groupId }) {
            "notification group '$groupId' is not registered in plugin.xml"
        }
        return NotificationGroup(groupId)
    }

    companion object {
        private val instance = NotificationGroupManager()

        @JvmStatic
        fun getInstance(): NotificationGroupManager = instance
    }
}

/** Host side: the notifications shown in this run, and the launcher's way of showing them. */
object NotificationsHost {
    interface Sink {
        fun show(project: Project?, notification: Notification)
        fun expired(notification: Notification)
    }

    @Volatile
    var sink: Sink? = null

    val shown: MutableList<Notification> = CopyOnWriteArrayList()
}
