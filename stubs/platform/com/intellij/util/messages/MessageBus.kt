// Stand-in for the IntelliJ Platform: publishes to every handler subscribed to a topic, plus the
// listeners plugin.xml declares for it (created once, on first publication).
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A topic's broadcastDirection is never read here. This bus has no parent or child buses, so a
 * message reaches only the handlers of this bus and its declared listeners. On the platform, an
 * application topic sent TO_CHILDREN also reaches the project buses.
 */
class MessageBus(private val declared: (Topic<*>) -> List<Any> = { emptyList() }) {
    private val connections = CopyOnWriteArrayList<MessageBusConnection>()
    private val declaredHandlers = ConcurrentHashMap<Topic<*>, List<Any>>()
    private val publishers = ConcurrentHashMap<Topic<*>, Any>()

    fun connect(): MessageBusConnection = MessageBusConnection(this).also { connections += it }

    fun connect(parentDisposable: Disposable): MessageBusConnection =
        connect().also { Disposer.register(parentDisposable, it) }

    internal fun disconnect(connection: MessageBusConnection) {
        connections -= connection
    }

    @Suppress("UNCHECKED_CAST")
    fun <L : Any> syncPublisher(topic: Topic<L>): L = publishers.getOrPut(topic) {
        Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
            when (method.name) {
                "toString" -> if (method.parameterCount == 0) return@newProxyInstance "publisher of $topic" else Unit
                "hashCode" -> if (method.parameterCount == 0) return@newProxyInstance System.identityHashCode(proxy) else Unit
                "equals" -> if (method.parameterCount == 1) return@newProxyInstance proxy === args?.get(0) else Unit
            }
            val handlers = declaredHandlers.getOrPut(topic) { declared(topic) } +
                connections.flatMap { it.handlers(topic) }
            for (handler in handlers) {
                try {
                    method.invoke(handler, *(args ?: emptyArray()))
                } catch (e: InvocationTargetException) {
                    LOG.error("${topic.listenerClass.simpleName}.${method.name} failed in $handler", e.targetException)
                }
            }
            if (method.returnType == java.lang.Boolean.TYPE) false else null
        }
    } as L

    private companion object {
        val LOG = Logger.getInstance(MessageBus::class.java)
    }
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
    private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
        subscriptions += topic to handler
    }

    internal fun handlers(topic: Topic<*>): List<Any> = subscriptions.filter { it.first == topic }.map { it.second }

    fun disconnect() = Disposer.dispose(this)

    override fun dispose() {
        subscriptions.clear()
        bus.disconnect(this)
    }
}
