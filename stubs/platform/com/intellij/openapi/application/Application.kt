// Stand-in for the IntelliJ Platform: the application that hosts the plug-in. The Swing event thread is its
// UI thread, a cached executor its pooled threads; application services and listeners come from plugin.xml.
package com.intellij.openapi.application

import com.intellij.idea.PluginXml
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ServiceContainer
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.messages.MessageBus
import java.awt.GraphicsEnvironment
import java.util.concurrent.Future
import javax.swing.SwingUtilities

open class Application : UserDataHolderBase(), ComponentManager {
    open val isUnitTestMode: Boolean = false

    val isHeadlessEnvironment: Boolean
        get() = GraphicsEnvironment.isHeadless()

    val isDispatchThread: Boolean
        get() = SwingUtilities.isEventDispatchThread()

    private val services = ServiceContainer(this, "com.intellij.applicationService")

    /** Scope of the application's coroutines; cancelled on dispose. */
    val coroutineScope get() = services.scope

    override val messageBus: MessageBus = MessageBus { topic ->
        PluginXml.listeners(PluginXml.descriptor?.applicationListeners.orEmpty(), topic, null)
    }

    @Volatile
    final override var isDisposed: Boolean = false
        private set

    override fun <T : Any> getService(serviceClass: Class<T>): T = services.get(serviceClass)

    /** A host-side singleton of the application. */
    fun <T : Any> hostComponent(key: String, create: () -> T): T = services.component(key, create)

    fun assertIsDispatchThread() {
        check(isDispatchThread) { "Access is allowed from the event dispatch thread only" }
    }

    fun invokeLater(runnable: Runnable) = invokeLater(runnable, ModalityState.defaultModalityState())

    fun invokeLater(runnable: Runnable, state: ModalityState) = invokeLater(runnable, state, Condition { false })

    fun invokeLater(runnable: Runnable, expired: Condition<Any?>) =
        invokeLater(runnable, ModalityState.defaultModalityState(), expired)

    /** Runs [runnable] later on the Swing event thread, unless [expired] holds by then. */
    fun invokeLater(runnable: Runnable, state: ModalityState, expired: Condition<Any?>) {
        // The state argument is ignored here; the platform would wait until that modality allows
        // running.
        SwingUtilities.invokeLater {
            if (!expired.value(null)) runnable.run()
        }
    }

    /** Runs [runnable] on the Swing event thread and waits for it. */
    fun invokeAndWait(runnable: Runnable) {
        if (isDispatchThread) runnable.run() else SwingUtilities.invokeAndWait(runnable)
    }

    fun invokeAndWait(runnable: Runnable, state: ModalityState) = invokeAndWait(runnable)

    /** Runs [action] on a pooled thread; an exception it throws is logged as an error, as the platform does. */
    fun executeOnPooledThread(action: Runnable): Future<*> =
        AppExecutorUtil.getAppExecutorService().submit {
            try {
                action.run()
            } catch (e: Throwable) {
                if (e !is com.intellij.openapi.progress.ProcessCanceledException) LOG.error(e)
                throw e
            }
        }

    override fun dispose() {
        if (isDisposed) return
        isDisposed = true
        services.dispose()
    }

    /** Disposes the application and everything registered under it. */
    fun exit() = Disposer.dispose(this)

    private companion object {
        val LOG = Logger.getInstance(Application::class.java)
    }
}
