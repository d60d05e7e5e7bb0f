// Stand-in for the IntelliJ Platform: hears tool windows being shown and hidden.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.util.messages.Topic
import java.util.EventListener

interface ToolWindowManagerListener : EventListener {
    fun toolWindowShown(toolWindow: ToolWindow) {}

    /** Something about the tool windows of [toolWindowManager] changed. */
    fun stateChanged(toolWindowManager: ToolWindowManager) {}

    companion object {
        @JvmField
        val TOPIC: Topic<ToolWindowManagerListener> = Topic(ToolWindowManagerListener::class.java, Topic.BroadcastDirection.NONE)
    }
}
