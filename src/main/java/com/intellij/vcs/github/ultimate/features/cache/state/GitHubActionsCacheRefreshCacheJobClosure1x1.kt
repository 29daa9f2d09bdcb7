/*
 * Adapts a suspending no-argument block so it can be passed wherever a suspend function taking a
 * CoroutineScope is expected.
 */
package com.intellij.vcs.github.ultimate.features.cache.state

import kotlinx.coroutines.CoroutineScope

internal class GitHubActionsCacheRefreshCacheJobClosure1x1(val scanBlock: suspend () -> Unit) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The scope is ignored, and the block runs in the calling coroutine.
    scanBlock()
  }
}
