/*
 * Fills the actions cache from a remote provider as a suspend closure. It streams names, drops
 * nulls, expands each name into its versions concurrently, and stores each name–version pair as it
 * arrives.
 */
package com.intellij.vcs.github.ultimate.features.cache.state

import com.intellij.vcs.github.ultimate.features.cache.providers.RemoteFilesProvider

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

/**
 * Needed because flatMapMerge is an experimental coroutines API.
 */
@OptIn(ExperimentalCoroutinesApi::class)
internal class GitHubActionsCacheRefreshCacheJobScanBlockClosure1x1(
  private val remoteProvider: RemoteFilesProvider,
  private val cache: GitHubActionsCache
) : suspend () -> Unit {
  /**
   * The bare collect() drives the whole pipeline. Because flatMapMerge merges the version flows
   * concurrently, addVersion calls for different actions may interleave in any order.
   */
  override suspend fun invoke() {
    // Fetch every known action, then all of its versions, and record each pair in the cache
    remoteProvider.fetchFileNames()
      .filterNotNull()
      .flatMapMerge { actionRef ->
        remoteProvider.fetchFileVersions(actionRef).map { tag -> actionRef to tag }
      }
      .onEach { (actionRef, version) ->
        cache.addVersion(actionRef, version)
      }
      .collect()
  }
}
