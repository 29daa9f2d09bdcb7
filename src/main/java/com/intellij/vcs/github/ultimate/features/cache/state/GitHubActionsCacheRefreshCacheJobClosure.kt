package com.intellij.vcs.github.ultimate.features.cache.state

import com.intellij.vcs.github.ultimate.features.cache.providers.RemoteFilesProvider
import java.util.concurrent.CancellationException
import kotlin.concurrent.write
import kotlinx.coroutines.CoroutineScope

// The remote scan: records the time of the scan when it succeeds, so that the TTL gate skips the next ones
internal class GitHubActionsCacheRefreshCacheJobClosure(
  private val force: Boolean,
  private val cache: GitHubActionsCache,
  private val remoteProvider: RemoteFilesProvider,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      GitHubActionsCacheRefreshCacheJobClosure1x1(GitHubActionsCacheRefreshCacheJobScanBlockClosure1x1(remoteProvider, cache)).invoke(scope)
      cache.lock.write { cache.lastOrgScanAt = System.currentTimeMillis() }
      LOG.info("Remote actions scan finished successfully (force=$force)")
    }
    catch (e: Exception) {
      if (e is CancellationException) throw e // cancellation must propagate
      LOG.warn("Remote actions scan failed (force=$force)", e)
    }
  }
}
