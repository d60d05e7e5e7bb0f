// Stand-in for the IntelliJ Platform: the topic on which refreshes (VfsUtil.markDirtyAndRefresh) report
// changed files, published on the application's bus and on every open project's.
package com.intellij.openapi.vfs

import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.util.messages.Topic

abstract class VirtualFileManager {
    companion object {
        @JvmField
        val VFS_CHANGES: Topic<BulkFileListener> = Topic(BulkFileListener::class.java, Topic.BroadcastDirection.TO_CHILDREN)
    }
}
