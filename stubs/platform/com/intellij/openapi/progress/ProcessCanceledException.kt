// Stand-in for the IntelliJ Platform: thrown when a progress indicator is cancelled.
package com.intellij.openapi.progress

open class ProcessCanceledException(cause: Throwable? = null) : RuntimeException(cause)
