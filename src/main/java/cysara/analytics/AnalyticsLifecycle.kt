package cysara.analytics

import com.intellij.ide.AppLifecycleListener

/** Flushes whatever is buffered before the IDE closes. */
internal class AnalyticsLifecycle : AppLifecycleListener {
    /**
     * Runs on restart as well as on exit, so buffered events are flushed either way.
     */
    override fun appWillBeClosed(isRestart: Boolean) = Analytics.shutdown()
}
