/*
 * Wraps a captured project as a suspend function value that calls
 * LocalActionsFileChangeListener.awaitProcessing for that project.
 */
package com.intellij.vcs.github.ultimate.features.cache.listeners

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

internal class LocalActionsFileChangeListenerCompanionAwaitProcessingOnEdtClosure(
  private val project: Project,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    // The scope argument goes unused; only the captured project is passed.
    LocalActionsFileChangeListener.awaitProcessing(project)
  }
}
