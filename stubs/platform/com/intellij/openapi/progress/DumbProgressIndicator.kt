// Stand-in for the IntelliJ Platform: an indicator that shows nothing and is never cancelled.
package com.intellij.openapi.progress

class DumbProgressIndicator private constructor() : ProgressIndicatorBase() {
    override fun cancel() {}

    companion object {
        @JvmField val INSTANCE: DumbProgressIndicator = DumbProgressIndicator()
    }
}
