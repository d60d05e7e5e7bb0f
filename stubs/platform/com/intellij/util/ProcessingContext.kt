// Stand-in for the IntelliJ Platform: values shared by the steps of one completion or pattern match.
package com.intellij.util

class ProcessingContext {
    private val map = HashMap<Any, Any?>()

    fun get(key: Any): Any? = map[key]

    fun put(key: Any, value: Any?) {
        map[key] = value
    }
}
