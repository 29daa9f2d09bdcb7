// Stand-in for the IntelliJ Platform's virtual file system: local files by file:// URL, with the file operations
// made in the IDE (create, delete, rename, move, copy) published to the application's BulkFileListeners.
package com.intellij.openapi.vfs

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.*
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import standin.ide.Plugin
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

abstract class VirtualFile {
  abstract val name: String
  abstract val path: String
  abstract val url: String
  abstract val parent: VirtualFile?
  abstract val isDirectory: Boolean
  abstract val isValid: Boolean
  open val children: Array<VirtualFile> get() = emptyArray()
  abstract fun contentsToByteArray(): ByteArray
  open fun setBinaryContent(content: ByteArray): Unit = throw IOException("$url is read-only")
  open fun delete(requestor: Any?): Unit = throw IOException("$url is read-only")
  override fun toString() = url

  companion object {
    const val PROP_NAME = "name"
  }
}

val VirtualFile.isFile: Boolean get() = isValid && !isDirectory

fun VirtualFile.findPsiFile(project: Project): PsiFile? = PsiManager.getInstance(project).findFile(this)

object VirtualFileUtil {
  @JvmStatic fun findPsiFile(file: VirtualFile, project: Project): PsiFile? = file.findPsiFile(project)
}

object VfsUtil {
  @JvmStatic fun pathToUrl(path: String): String = "file://" + path.replace('\\', '/')

  @JvmStatic fun getRelativePath(file: VirtualFile?, ancestor: VirtualFile): String? = when {
    file == null -> null
    file.path == ancestor.path -> ""
    file.path.startsWith(ancestor.path + "/") -> file.path.removePrefix(ancestor.path + "/")
    else -> null
  }
}

/** A file or folder of the local disk; one instance per path, that follows the file when it is renamed or moved. */
class LocalVirtualFile internal constructor(internal var nioPath: Path, override val isDirectory: Boolean) : VirtualFile() {
  private var deleted = false
  override val name: String get() = nioPath.fileName?.toString() ?: ""
  override val path: String get() = nioPath.toString().replace('\\', '/')
  override val url: String get() = VfsUtil.pathToUrl(path)
  override val parent: VirtualFile? get() = nioPath.parent?.let { VirtualFileManager.getInstance().findFile(it) }
  /**
   * Turns false as soon as the path is gone from disk, while the platform's file stays valid until
   * a refresh notices it.
   */
  override val isValid: Boolean get() = !deleted && Files.exists(nioPath)
  override val children: Array<VirtualFile>
    get() = if (!isDirectory) emptyArray()
    else Files.list(nioPath).use { s -> s.sorted().toList().mapNotNull { VirtualFileManager.getInstance().findFile(it) }.toTypedArray() }

  override fun contentsToByteArray(): ByteArray = Files.readAllBytes(nioPath)
  /**
   * Fires no content-change event, unlike the platform's setBinaryContent.
   */
  override fun setBinaryContent(content: ByteArray) { Files.write(nioPath, content) }

  fun createChildData(requestor: Any?, name: String): VirtualFile = create(name, false)
  fun createChildDirectory(requestor: Any?, name: String): VirtualFile = create(name, true)

  private fun create(name: String, directory: Boolean): VirtualFile {
    val target = nioPath.resolve(name)
    if (directory) Files.createDirectories(target) else Files.createFile(target)
    VirtualFileManager.getInstance().fire(VFileCreateEvent(this, name, directory))
    return VirtualFileManager.getInstance().findFile(target)!!
  }

  override fun delete(requestor: Any?) {
    if (isDirectory) Files.walk(nioPath).use { s -> s.sorted(Comparator.reverseOrder()).forEach(Files::delete) } else Files.delete(nioPath)
    deleted = true
    VirtualFileManager.getInstance().forget(nioPath)
    VirtualFileManager.getInstance().fire(VFileDeleteEvent(this))
  }

  fun rename(requestor: Any?, newName: String) {
    val oldName = name
    VirtualFileManager.getInstance().relocate(this, nioPath.resolveSibling(newName))
    VirtualFileManager.getInstance().fire(VFilePropertyChangeEvent(this, PROP_NAME, oldName, newName))
  }

  fun move(requestor: Any?, newParent: VirtualFile) {
    val oldParent = parent!!
    VirtualFileManager.getInstance().relocate(this, Path.of(newParent.path).resolve(name))
    VirtualFileManager.getInstance().fire(VFileMoveEvent(this, oldParent, newParent))
  }

  fun copy(requestor: Any?, newParent: VirtualFile, copyName: String): VirtualFile {
    Files.copy(nioPath, Path.of(newParent.path).resolve(copyName))
    VirtualFileManager.getInstance().fire(VFileCopyEvent(this, newParent, copyName))
    return VirtualFileManager.getInstance().findFile(Path.of(newParent.path).resolve(copyName))!!
  }
}

class VirtualFileManager {
  private val files = HashMap<Path, LocalVirtualFile>()

  fun findFileByUrl(url: String): VirtualFile? = if (url.startsWith("file://")) findFile(Path.of(url.removePrefix("file://"))) else null
  /**
   * Does no refresh and fires no events here; it only looks the path up.
   */
  fun refreshAndFindFileByUrl(url: String): VirtualFile? = findFileByUrl(url)

  @Synchronized
  fun findFile(path: Path): LocalVirtualFile? {
    val normalized = path.toAbsolutePath().normalize()
    if (!Files.exists(normalized)) return null
    return files.getOrPut(normalized) { LocalVirtualFile(normalized, Files.isDirectory(normalized)) }
  }

  @Synchronized
  internal fun forget(path: Path) { files.keys.removeIf { it.startsWith(path) } }

  @Synchronized
  internal fun relocate(file: LocalVirtualFile, target: Path) {
    val old = file.nioPath
    Files.move(old, target)
    for (moved in files.filterKeys { it.startsWith(old) }) {
      files.remove(moved.key)
      moved.value.nioPath = target.resolve(old.relativize(moved.key))
      files[moved.value.nioPath] = moved.value
    }
  }

  internal fun fire(event: VFileEvent) {
    // Only after() is called, with one event per list; the platform also calls before() ahead of
    // the change.
    Plugin.instances("listener", "class", BulkFileListener::class.java).forEach { it.after(listOf(event)) }
  }

  companion object {
    private val instance = VirtualFileManager()
    @JvmStatic fun getInstance(): VirtualFileManager = instance
  }
}
