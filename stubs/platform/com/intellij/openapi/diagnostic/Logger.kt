// Stand-in for the IntelliJ Platform: a logger that writes to standard error.
package com.intellij.openapi.diagnostic

open class Logger(private val name: String) {
    open fun info(message: String) = System.err.println("INFO [$name] $message")
    open fun warn(message: String, t: Throwable? = null) {
        System.err.println("WARN [$name] $message")
        t?.printStackTrace()
    }
    open fun error(message: String, t: Throwable? = null) {
        System.err.println("ERROR [$name] $message")
        t?.printStackTrace()
    }

    companion object {
        @JvmStatic
        fun getInstance(type: Class<*>): Logger = Logger(type.name)
    }
}
