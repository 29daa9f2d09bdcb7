package com.intellij.vcs.github.ultimate.features.cache.providers

import com.intellij.vcs.github.ultimate.features.cache.GitHubActionName
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that maps each element of the upstream flow to a [GitHubActionName] using the provider,
 * dropping the elements that map to nothing.
 * 
 * @param flow The upstream flow
 * @param provider Provider used to map the upstream elements
 */
internal class FetchFileNamesFlow(
  private val flow: Flow<*>,
  private val provider: LocalFilesProvider
) : Flow<GitHubActionName> {

  override suspend fun collect(collector: FlowCollector<GitHubActionName>) {
    // Create a collector adapter that transforms each emitted element using the provider
    flow.collect(LocalFilesProviderFetchFileNamesInlinedMapNotNullClosure1x2(collector, provider))
  }
}
