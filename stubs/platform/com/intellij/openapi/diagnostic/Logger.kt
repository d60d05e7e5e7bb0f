// Stand-in for the IntelliJ Platform: a logger writing to standard error and to idea.log in the log folder.
// An error also goes to the MessagePool, where the IDE's error list and the plug-in's error reporter find it.
package com.intellij.openapi.diagnostic

import com.intellij.diagnostic.MessagePool
import com.intellij.openapi.application.PathManager
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

open class Logger(private val name: String) {
    open fun info(message: String) = log("INFO", message, null)

    open fun warn(message: String, t: Throwable? = null) = log("WARN", message, t)

    open fun warn(t: Throwable) = warn(t.message ?: t.toString(), t)

    open fun error(message: String, t: Throwable? = null) {
        log("ERROR", message, t)
        MessagePool.getInstance().addIdeFatalMessage(IdeaLoggingEvent(message, t ?: Throwable(message), null))
    }

    open fun error(t: Throwable) = error(t.message ?: t.toString(), t)

    private fun log(level: String, message: String, t: Throwable?) {
        val line = "${LocalDateTime.now().format(TIME)} $level [$name] $message"
        val trace = t?.stackTraceToString()
        synchronized(Logger::class.java) {
            System.err.println(line)
            trace?.let { System.err.print(it) }
            runCatching {
                File(PathManager.getLogPath(), "idea.log").appendText(line + "\n" + (trace ?: ""))
            }
        }
    }

    companion object {
        private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS")

        @JvmStatic
        fun getInstance(type: Class<*>): Logger = Logger("#" + type.name)

        @JvmStatic
        fun getInstance(category: String): Logger = Logger(category)
    }
}
