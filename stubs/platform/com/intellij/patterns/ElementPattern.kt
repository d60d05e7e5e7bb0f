// Stand-in for the IntelliJ Platform: a condition on an object (where completion applies).
package com.intellij.patterns

import com.intellij.util.ProcessingContext

interface ElementPattern<T> {
    fun accepts(o: Any?): Boolean = accepts(o, ProcessingContext())
    fun accepts(o: Any?, context: ProcessingContext): Boolean
}
