// Stand-in for the IntelliJ Platform's VFS events.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.LocalVirtualFile
import com.intellij.openapi.vfs.VirtualFile

/**
 * Only the file here; the platform's event also gives a path, requestor and refresh flag.
 */
abstract class VFileEvent {
  abstract val file: VirtualFile?
}

class VFileDeleteEvent(override val file: VirtualFile) : VFileEvent()

class VFileCreateEvent(val parent: LocalVirtualFile, val childName: String, val isDirectory: Boolean) : VFileEvent() {
  override val file: VirtualFile? get() = parent.children.firstOrNull { it.name == childName }
}

class VFileMoveEvent(override val file: VirtualFile, val oldParent: VirtualFile, val newParent: VirtualFile) : VFileEvent()

class VFilePropertyChangeEvent(override val file: VirtualFile, val propertyName: String, val oldValue: Any?, val newValue: Any?) : VFileEvent()

class VFileCopyEvent(override val file: VirtualFile, val newParent: VirtualFile, val newChildName: String) : VFileEvent()
