/*
 * Sends agent-set changes over the application message bus; changed() gets the topic's sync
 * publisher and calls agentsChanged on each subscriber.
 */
package cysara.agent

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.Topic

/**
 * Published when the set of available agents changes.
 */
fun interface AgentKindsListener {
    fun agentsChanged()

    companion object {
        @Topic.AppLevel
        val TOPIC = Topic(AgentKindsListener::class.java, Topic.BroadcastDirection.NONE)

        fun changed() {
            ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).agentsChanged()
        }
    }
}
