// Stand-in for the IntelliJ Platform: what the application and a project share: services, a message bus
// and a lifetime.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.UserDataHolder
import com.intellij.util.messages.MessageBus

interface ComponentManager : UserDataHolder, Disposable {
    /** The service of [serviceClass] for this application or project, created on first request. */
    fun <T : Any> getService(serviceClass: Class<T>): T

    val messageBus: MessageBus

    val isDisposed: Boolean
}
