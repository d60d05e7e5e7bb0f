// Stand-in for the IntelliJ Platform: the kinds of a process's output text.
package com.intellij.execution.process

import com.intellij.openapi.util.Key

object ProcessOutputTypes {
    @JvmField val STDOUT: Key<Any> = Key.create("stdout")
    @JvmField val STDERR: Key<Any> = Key.create("stderr")

    /** The host's own lines about the process. */
    @JvmField val SYSTEM: Key<Any> = Key.create("system")
}
