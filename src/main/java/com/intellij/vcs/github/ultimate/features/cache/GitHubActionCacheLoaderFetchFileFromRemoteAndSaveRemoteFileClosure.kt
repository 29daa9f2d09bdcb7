/*
 * A suspend function object that fetches one action's file at one version through the project's
 * RemoteFilesProvider service.
 */
package com.intellij.vcs.github.ultimate.features.cache

import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.vcs.github.ultimate.features.cache.providers.RemoteFilesProvider

// Downloads the action's file from GitHub
internal class GitHubActionCacheLoaderFetchFileFromRemoteAndSaveRemoteFileClosure(
  private val actionRef: GitHubActionName,
  private val version: GitHubActionVersion,
  private val loader: GitHubActionCacheLoader,
) : suspend () -> VirtualFile {
  /**
   * A null from the provider becomes GitHubActionFileNotFoundException naming name@version, so
   * callers get a file or an exception, never null.
   */
  override suspend fun invoke(): VirtualFile =
    loader.project.service<RemoteFilesProvider>().resolveActionFile(actionRef, version)
    ?: throw GitHubActionFileNotFoundException("No remote file found for '${actionRef.value}@${version.value}'")
}
