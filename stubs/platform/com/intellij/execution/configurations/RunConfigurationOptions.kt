// Stand-in for the IntelliJ Platform: the options of a run configuration, as delegated properties.
package com.intellij.execution.configurations

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

open class RunConfigurationOptions {
    /** A string option starting at [defaultValue]. */
    protected fun string(defaultValue: String? = null): ReadWriteProperty<Any, String?> = object : ReadWriteProperty<Any, String?> {
        // In this stub the value is held only in memory; the platform stores these options with
        // the configuration.
        private var value = defaultValue

        override fun getValue(thisRef: Any, property: KProperty<*>): String? = value

        override fun setValue(thisRef: Any, property: KProperty<*>, value: String?) {
            this.value = value
        }
    }
}
