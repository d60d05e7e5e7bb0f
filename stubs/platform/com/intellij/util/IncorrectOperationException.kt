// Stand-in for the IntelliJ Platform: thrown when a PSI change cannot be made.
package com.intellij.util

open class IncorrectOperationException(message: String? = null) : RuntimeException(message)
