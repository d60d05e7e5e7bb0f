// Stand-in for the IntelliJ Platform: hears the application start its window and close.
package com.intellij.ide

import com.intellij.util.messages.Topic

interface AppLifecycleListener {
    fun appFrameCreated(commandLineArgs: List<String>) {}

    fun appWillBeClosed(isRestart: Boolean) {}

    companion object {
        @JvmField
        val TOPIC: Topic<AppLifecycleListener> = Topic(AppLifecycleListener::class.java, Topic.BroadcastDirection.NONE)
    }
}
