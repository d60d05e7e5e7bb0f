// Stand-in for the IntelliJ Platform: a value computed once, when first asked for.
package com.intellij.openapi.util

class NotNullLazyValue<T : Any> private constructor(compute: () -> T) {
    val value: T by lazy(compute)

    companion object {
        @JvmStatic
        fun <T : Any> createValue(compute: () -> T): NotNullLazyValue<T> = NotNullLazyValue(compute)
    }
}
