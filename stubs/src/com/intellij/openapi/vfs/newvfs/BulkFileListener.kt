// Stand-in for the IntelliJ Platform's VFS listener topic.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.newvfs.events.VFileEvent

interface BulkFileListener {
  fun after(events: List<VFileEvent>) {}
}
