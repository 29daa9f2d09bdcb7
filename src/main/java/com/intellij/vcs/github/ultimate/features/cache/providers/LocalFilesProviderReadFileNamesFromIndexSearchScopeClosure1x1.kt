package com.intellij.vcs.github.ultimate.features.cache.providers

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope

/**
 * The scope in which the local action files are looked for.
 */
internal class LocalFilesProviderReadFileNamesFromIndexSearchScopeClosure1x1(
  private val scope: GlobalSearchScope,
  provider: LocalFilesProvider,
) : GlobalSearchScope(provider.project) {
  override fun contains(file: VirtualFile): Boolean = scope.contains(file)
}
