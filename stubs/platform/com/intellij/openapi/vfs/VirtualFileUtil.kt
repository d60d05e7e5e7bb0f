// Stand-in for the IntelliJ Platform: VirtualFile extensions.
package com.intellij.openapi.vfs

import java.nio.file.Path

/** The file on disk, or null for a file that has none (an in-memory file). */
fun VirtualFile.toNioPathOrNull(): Path? = runCatching { toNioPath() }.getOrNull()
