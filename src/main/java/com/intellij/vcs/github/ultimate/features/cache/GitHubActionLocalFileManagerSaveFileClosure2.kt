/*
 * Copies a virtual file's bytes to a path on disk, creating the missing parent folders first.
 */
package com.intellij.vcs.github.ultimate.features.cache

import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import java.nio.file.Files
import java.nio.file.Path

// Writes the file's content to the cache folder
internal class GitHubActionLocalFileManagerSaveFileClosure2(
  private val virtualFile: VirtualFile,
  private val filePath: Path,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Needed before the write, since Files.write fails when the parent folder does not exist.
    Files.createDirectories(filePath.parent)
    Files.write(filePath, virtualFile.contentsToByteArray())
  }
}
