// Stand-in for the IntelliJ Platform: a typed channel on a message bus.
package com.intellij.util.messages

class Topic<L : Any>(val listenerClass: Class<L>, val broadcastDirection: BroadcastDirection) {
    enum class BroadcastDirection { TO_CHILDREN, NONE, TO_PARENT }

    /** Marks a topic published on the application's bus. */
    annotation class AppLevel

    /** Marks a topic published on a project's bus. */
    annotation class ProjectLevel

    override fun toString(): String = "Topic(${listenerClass.name})"
}
