// Stand-in for the IntelliJ Platform: the file system's change topic. The stand-in's files read the disk each
// time, so a change is known only when someone reports it (VfsUtil.markDirtyAndRefresh), to the application's
// and every open project's VFS_CHANGES listeners.
package com.intellij.openapi.vfs

import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.util.messages.Topic

class VirtualFileManager private constructor() {
    companion object {
        @JvmField
        val VFS_CHANGES: Topic<BulkFileListener> = Topic(BulkFileListener::class.java, Topic.BroadcastDirection.TO_CHILDREN)
    }
}
