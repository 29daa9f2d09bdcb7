package com.intellij.vcs.github.ultimate.features.cache

import com.github.benmanes.caffeine.cache.AsyncCacheLoader
import com.github.benmanes.caffeine.cache.AsyncLoadingCache
import com.github.benmanes.caffeine.cache.Caffeine
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.vcs.github.ultimate.features.cache.metadata.GitHubActionMetadata
import com.intellij.vcs.github.ultimate.features.cache.state.GitHubActionsCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.future.asDeferred
import kotlinx.coroutines.future.future
import org.jetbrains.plugins.github.api.GHRepositoryCoordinates
import org.jetbrains.plugins.github.exceptions.GithubStatusCodeException
import java.util.concurrent.TimeUnit

/**
 * A service that manages the process of retrieving, caching, and processing GitHub Action metadata and associated files.
 * Methods here return values from local cache when available and fetch the data from the remote GitHub
 * repository otherwise.
 *
 * @property project The current IntelliJ IDEA project context.
 * @property coroutineScope The coroutine scope used for managing background tasks for fetching data.
 */
@Service(Service.Level.PROJECT)
internal class GitHubActionCacheLoader(internal val project: Project, private val coroutineScope: CoroutineScope) {
  private val cache: AsyncLoadingCache<String, Result<GitHubActionMetadata>> = Caffeine.newBuilder()
    .expireAfterWrite(3, TimeUnit.SECONDS)
    .buildAsync<String, Result<GitHubActionMetadata>>(AsyncCacheLoader { key, executor ->
      coroutineScope.future(block = GitHubActionCacheLoaderCacheClosure1x1(this, key))
    })

  private val stateService: GitHubActionsCache
    get() = project.service<GitHubActionsCache>()

  private val fileManager: GitHubActionLocalFileManager
    get() = project.service<GitHubActionLocalFileManager>()

  private val metadataResolver: GitHubActionMetadataResolver
    get() = project.service<GitHubActionMetadataResolver>()

  @Throws(GithubStatusCodeException::class)
  suspend fun reloadActionData(reference: GitHubActionReference): GitHubActionMetadata {
    val actionReference = reference.value.normalizeReferenceString()
    return cache.get(actionReference).asDeferred().await().getOrThrow()
  }

  /**
   * Clears all cached action results.
   */
  fun clearCache() = cache.asMap().clear()

  /**
   * Deletes the locally cached file and state entry of the action, then loads and saves its file and metadata again.
   * @param actionReference reference to the action to reload
   */
  @Throws(GithubStatusCodeException::class)
  internal suspend fun doReloadActionData(actionReference: GitHubActionReference): GitHubActionMetadata = try {
    LOG.debug("doReloadActionData: $actionReference")

    fileManager.deleteFileFromCache(actionReference)
    stateService.deleteEntry(actionReference)
    loadAndSaveFileAndMetadata(actionReference)
  }
  finally {
    // Open files are refreshed whether or not the reload succeeded
    refreshOpenFiles()
  }

  private suspend fun <T> withRetries(suspendBlock: suspend () -> T): T {
    repeat(3) { index ->
      try {
        return suspendBlock()
      }
      catch (e: GitHubRetriableInternalException) {
        LOG.info(e)
        delay((index + 1) * 1000L)
      }
    }
    return suspendBlock()
  }

  @Throws(GithubStatusCodeException::class)
  internal suspend fun loadAndSaveFileAndMetadata(actionReference: GitHubActionReference): GitHubActionMetadata {
    LOG.debug("Resolving action metadata for $actionReference")
    try {
      val fileUrl = fileManager.tryGetLocalFile(actionReference) ?: fetchFileFromRemoteAndSave(actionReference)
      val virtualFile = VirtualFileManager.getInstance().refreshAndFindFileByUrl(fileUrl)?.takeIf { it.isValid }
                        ?: throw IllegalArgumentException("Failed to resolve target file")

      stateService.registerActionFile(actionReference, virtualFile.url)

      val (actionRef, version) = GitHubActionReference.split(actionReference)
      stateService.addVersion(actionRef, version)
      return readAction {
        metadataResolver.calculateAndCacheMetadata(virtualFile)
      }
    }
    catch (exception: GitHubActionFileNotFoundException) {
      listOfNotNull(exception.cause as? GitHubRepoInaccessibleException)
        .plus(exception.suppressed.filterIsInstance<GitHubRepoInaccessibleException>())
        .forEach { stateService.markRepoInaccessible(GHRepositoryCoordinates(it.server, it.repoPath)) }
      stateService.registerActionFailureToFind(actionReference, exception)
      throw exception
    }
  }

  internal suspend fun fetchFileFromRemoteAndSave(actionReference: GitHubActionReference): String {
    val (actionRef, version) = GitHubActionReference.split(actionReference)
    val remoteFile = withRetries(GitHubActionCacheLoaderFetchFileFromRemoteAndSaveRemoteFileClosure(actionRef, version, this))
    return fileManager.saveFileAndGetUrl(actionReference, remoteFile)
  }
}
