/*
 * Keeps a per-project disk cache of GitHub action definition files under the IDE system directory
 * and maps action references to file URLs. Local actions are resolved and invalidated through
 * LocalFilesProvider and PSI, never written to or deleted from the cache. Remote actions map to a
 * path built from their reference, so saving and lookup agree on one location. Deletion first asks
 * the GitHubActionsCache state for the stored URL, and clearCache wipes the whole directory.
 */
package com.intellij.vcs.github.ultimate.features.cache

import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.NioFiles
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.openapi.application.readAction
import com.intellij.util.PathUtil
import com.intellij.vcs.github.ultimate.features.cache.providers.LocalFilesProvider
import com.intellij.vcs.github.ultimate.features.cache.state.GitHubActionsCache

import java.io.File
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CancellationException
import kotlin.io.path.absolutePathString
import kotlin.io.path.exists
import kotlin.io.path.invariantSeparatorsPathString

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.plugins.github.exceptions.GithubStatusCodeException

@Service(Service.Level.PROJECT)
class GitHubActionLocalFileManager(private val project: Project) {
  /**
   * Shared by every project, because it sits under the system path rather than inside the project.
   */
  private val filesCacheDir: Path = Paths.get(PathManager.getSystemPath()).resolve("github-actions").resolve("cache")
  /**
   * Looked up on each access instead of being stored in a field.
   */
  private val stateService: GitHubActionsCache get() = project.service()

  @Throws(CancellationException::class, GithubStatusCodeException::class)
  fun tryGetLocalFile(actionReference: GitHubActionReference): String? {
    if (actionReference.isLocalAction) {
      val localFilesProvider = project.service<LocalFilesProvider>()
      return localFilesProvider.resolveLocalFile(actionReference).url
    }
    else {
      // Same path saveFileAndGetUrl writes to, so a hit returns the saved copy; a missing file
      // means null.
      val filePath = filesCacheDir.resolve(actionReference.createLocalFileName())
      if (!filePath.exists()) {
        return null
      }
      return VfsUtil.pathToUrl(filePath.invariantSeparatorsPathString)
    }
  }

  suspend fun deleteFileFromCache(actionReference: GitHubActionReference) {
    // Getting no recorded URL is normal here, so the not-found exception just ends the call.
    val fileUrl = try {
      stateService.getActionFileUrl(actionReference)
    }
    catch (_: GitHubActionFileNotFoundException) {
      return
    }
    // A null URL, or one the VFS can't find, leaves nothing to delete.
    val virtualFile = fileUrl?.let(VirtualFileManager.getInstance()::findFileByUrl) ?: return
    deleteActionFile(actionReference, virtualFile)
  }

  fun clearCache() {
    NioFiles.deleteRecursively(filesCacheDir)
  }

  internal suspend fun saveFileAndGetUrl(actionReference: GitHubActionReference, remoteFile: VirtualFile): String {
    val filePath = filesCacheDir.resolve(actionReference.createLocalFileName())
    saveFile(remoteFile, filePath)
    return VfsUtil.pathToUrl(filePath.absolutePathString())
  }

  internal suspend fun saveFile(virtualFile: VirtualFile, filePath: Path) {
    withContext(Dispatchers.IO, GitHubActionLocalFileManagerSaveFileClosure2(virtualFile, filePath))
  }

  private suspend fun deleteActionFile(actionReference: GitHubActionReference, virtualFile: VirtualFile) {
    if (actionReference.isLocalAction) { // Local actions are only invalidated, not deleted.
      readAction {
        LOG.debug("Invalidating file ${virtualFile.url} for action $actionReference")
        // A file that is no longer valid is skipped.
        val file = virtualFile.takeIf(VirtualFile::isValid) ?: return@readAction null
        file.findPsiFile(project)?.clearCaches()
      }
      return
    }

    // Deleting through the VFS needs a write action, run here on the EDT.
    edtWriteAction {
      LOG.debug("Deleting file ${virtualFile.url} for action $actionReference from filesystem cache")
      val file = virtualFile.takeIf(VirtualFile::isValid)
      file?.delete(this@GitHubActionLocalFileManager)
    }
  }

  @Suppress("SpellCheckingInspection")
  private fun GitHubActionReference.createLocalFileName(): String {
    val (actionName, version) = split()
    if (actionName.isFileReference) {
      // A file reference with parent P and name N at version V becomes P/V/N, which keeps versions
      // in separate folders.
      val fileName = "${PathUtil.getParentPath(actionName.value)}${File.separator}${version.value}${File.separator}${PathUtil.getFileName(actionName.value)}"
      return PathUtil.makeFileName(fileName, null)
    }

    // e.g. 'owner/repo@v1' -> 'owner/repo/v1/action.yml'

    val fileName = "${value.replace("@", File.separator)}${File.separator}action"
    return PathUtil.makeFileName(fileName, "yml")
  }
}
