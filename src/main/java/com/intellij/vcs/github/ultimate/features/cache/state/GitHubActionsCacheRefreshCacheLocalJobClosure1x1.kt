/*
 * Two suspend function objects for the local scan: one expands an action name into (name, version)
 * pairs from the LocalFilesProvider, the other records each pair in the cache.
 */
package com.intellij.vcs.github.ultimate.features.cache.state

import com.intellij.vcs.github.ultimate.features.cache.GitHubActionName
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionVersion
import com.intellij.vcs.github.ultimate.features.cache.providers.LocalFilesProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// An action name -> its versions, each paired with the name
internal class GitHubActionsCacheRefreshCacheLocalJobClosure1x1(
  private val localProvider: LocalFilesProvider,
) : suspend (GitHubActionName) -> Flow<Pair<GitHubActionName, GitHubActionVersion>> {
  /**
   * Each version is paired with the name as the flow is collected: a/b with versions v1 and v2
   * gives (a/b, v1) and (a/b, v2).
   */
  override suspend fun invoke(name: GitHubActionName): Flow<Pair<GitHubActionName, GitHubActionVersion>> =
    localProvider.fetchFileVersions(name).map { name to it }
}

// Records each (name, version) pair in the cache
internal class GitHubActionsCacheRefreshCacheLocalJobClosure1x2(
  private val cache: GitHubActionsCache,
) : suspend (Pair<GitHubActionName, GitHubActionVersion>) -> Unit {
  override suspend fun invoke(pair: Pair<GitHubActionName, GitHubActionVersion>) {
    cache.addVersion(pair.first, pair.second)
  }
}
