package com.intellij.vcs.github.ultimate.features.cache.providers

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionName
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each local action file to its action name and emits it downstream, dropping files that have none.
 */
internal class LocalFilesProviderFetchFileNamesInlinedMapNotNullClosure1x2(
  private val downstream: FlowCollector<GitHubActionName>,
  private val provider: LocalFilesProvider,
) : FlowCollector<Any?> {
  override suspend fun emit(value: Any?) {
    val name = provider.constructFileReference(value as VirtualFile)?.let { GitHubActionName(it) } ?: return
    downstream.emit(name)
  }
}
