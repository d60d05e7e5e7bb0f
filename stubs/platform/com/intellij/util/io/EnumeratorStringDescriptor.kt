// Stand-in for the IntelliJ Platform: the key descriptor of string keys.
package com.intellij.util.io

open class EnumeratorStringDescriptor : KeyDescriptor<String> {
    companion object {
        @JvmField
        val INSTANCE = EnumeratorStringDescriptor()
    }
}
