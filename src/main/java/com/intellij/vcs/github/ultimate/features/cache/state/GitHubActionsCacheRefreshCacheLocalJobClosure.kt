/*
 * Scans local files once as a suspend function value: each non-null file name from the provider is
 * expanded by GitHubActionsCacheRefreshCacheLocalJobClosure1x1, and each result is handed to
 * GitHubActionsCacheRefreshCacheLocalJobClosure1x2 along with the cache. Errors other than
 * cancellation end the scan with a warning instead of reaching the caller.
 */
package com.intellij.vcs.github.ultimate.features.cache.state

import com.intellij.vcs.github.ultimate.features.cache.providers.LocalFilesProvider
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.onEach

internal class GitHubActionsCacheRefreshCacheLocalJobClosure(
  private val localProvider: LocalFilesProvider,
  private val gitHubActionsCache: GitHubActionsCache,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      // The flow is cold, so nothing runs until collect(). flatMapMerge runs the per-name flows
      // concurrently, so results arrive in no fixed order.
      localProvider.fetchFileNames()
        .filterNotNull()
        .flatMapMerge(transform = GitHubActionsCacheRefreshCacheLocalJobClosure1x1(localProvider))
        .onEach(GitHubActionsCacheRefreshCacheLocalJobClosure1x2(gitHubActionsCache))
        .collect()
      LOG.info("Local actions scan finished successfully")
    } catch (e: Exception) {
      if (e is CancellationException) throw e // cancellation must propagate
      LOG.warn("Unexpected error during local file refresh", e)
    }
  }
}
