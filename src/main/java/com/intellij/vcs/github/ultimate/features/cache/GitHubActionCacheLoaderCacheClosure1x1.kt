/*
 * Wraps one cache key as a suspend function that parses the key into an action reference and
 * reloads that action's metadata.
 */
package com.intellij.vcs.github.ultimate.features.cache

import com.intellij.vcs.github.ultimate.features.cache.metadata.GitHubActionMetadata

import kotlinx.coroutines.CoroutineScope

internal class GitHubActionCacheLoaderCacheClosure1x1(
  private val loader: GitHubActionCacheLoader,
  private val key: String,
) : suspend (CoroutineScope) -> Result<GitHubActionMetadata> {
  /**
   * runCatching returns a failed Result instead of throwing when parsing the key or the reload
   * fails.
   */
  override suspend fun invoke(scope: CoroutineScope): Result<GitHubActionMetadata> = scope.runCatching {
    val actionReference = GitHubActionReference(key)
    loader.doReloadActionData(actionReference)
  }
}
