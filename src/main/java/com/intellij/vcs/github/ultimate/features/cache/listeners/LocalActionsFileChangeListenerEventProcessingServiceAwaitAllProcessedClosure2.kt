package com.intellij.vcs.github.ultimate.features.cache.listeners

// True once no events are left to process
internal class LocalActionsFileChangeListenerEventProcessingServiceAwaitAllProcessedClosure2 : suspend (Int) -> Boolean {

  override suspend fun invoke(count: Int): Boolean = count == 0
}
