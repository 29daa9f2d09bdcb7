package com.intellij.vcs.github.ultimate.features.cache.providers

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionFileNotFoundException
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionName
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionVersion
import com.intellij.vcs.github.ultimate.features.cache.GitHubRetriableInternalException

/**
 * Interface for retrieving GitHub action files from remote sources.
 */
interface RemoteFilesProvider : FilesProvider {
  
  /**
   * Suspends asynchronous resolution of a GitHub Action to its remote definition file.
   * 
   * @param actionName The GitHub Action identifier (e.g. `actions/checkout`)
   * @param actionVersion The version of the action (e.g. `v3`)
   * @param timeout Optional timeout parameter for how long to wait for download
   * @return The remote file containing the action definition
   */
  @Throws(GitHubActionFileNotFoundException::class, GitHubRetriableInternalException::class)
  suspend fun resolveActionFile(
    actionName: GitHubActionName,
    actionVersion: GitHubActionVersion,
    timeout: Long = DOWNLOAD_TIMEOUT
  ): VirtualFile?

  /**
   * Invalidates the cache for a GitHub Action that couldn't be accessed.
   * 
   * @param actionName The GitHub Action identifier
   */
  fun invalidateInaccessibleCache(actionName: GitHubActionName)
}
