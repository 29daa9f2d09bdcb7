/*
 * Watches file-system events after they are applied, maps each relevant event to a directory at or
 * below a ".github" directory, and hands the de-duplicated list to a per-project service in every
 * open project. Each project service puts the lists on a buffered channel and drains them in one
 * coroutine, merging batches that arrive together. For each merged batch it turns paths into
 * "./"-prefixed paths relative to a content root, reloads action data for those paths and for
 * cached local actions under them, and refreshes the whole actions cache when a ".github"
 * directory itself changed. In unit test mode a counter of pending files lets tests wait until
 * queued work is done.
 */
package com.intellij.vcs.github.ultimate.features.cache.listeners

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.isFile
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionCacheLoader
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionReference
import com.intellij.vcs.github.ultimate.features.cache.state.GitHubActionsCache
import com.intellij.vcs.github.ultimate.features.context.handler.GitHubActionContext
import com.intellij.vcs.github.ultimate.features.ide.githubActionsSupportEnabled
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.onFailure
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import org.jetbrains.annotations.TestOnly

class LocalActionsFileChangeListener : BulkFileListener {
  override fun after(events: List<VFileEvent>) {
    if (!githubActionsSupportEnabled()) return

    // Several events in one bulk often point at the same directory, so distinct() keeps it from
    // being reloaded twice.
    val files = events.mapNotNull(::getGithubRelatedDir).distinct()
    if (files.isEmpty()) return

    val projectManager = ProjectManager.getInstance()
    // Every open project receives the same list.
    for (openProject in projectManager.openProjects) {
      openProject.service<EventProcessingService>().handleEvents(files)
    }
  }

  private fun getGithubRelatedDir(event: VFileEvent): VirtualFile? {
    return when (event) {
      is VFileDeleteEvent -> {
        // A deleted directory under ".github" is reported itself; a deleted file counts only if
        // its name is in fileNames and its parent is under ".github".
        if (isGithubRelatedDirectory(event.file)) event.file else getGithubActionDir(event.file)
      }
      is VFileCreateEvent -> {
        // A new directory counts only when it is named ".github"; any other new directory is
        // ignored.
        if (event.file?.isDirectory != true) getGithubActionDir(event.file)
        else if (event.file?.name == ".github") event.file
        else null
      }
      is VFileMoveEvent -> {
        // A moved directory is reported by its old parent, the place it left.
        if (isGithubRelatedDirectory(event.file)) event.oldParent else getGithubActionDir(event.file)
      }
      is VFilePropertyChangeEvent -> handlePropertyChangeEvent(event)
      is VFileCopyEvent -> getNewFileGithubActionDir(event)
      else -> null
    }
  }

  private fun getGithubActionDir(file: VirtualFile?): VirtualFile? {
    // The parent must itself be under ".github", so a matching file name elsewhere yields null.
    return if (file?.name in GitHubActionContext.ContextUtils.fileNames) {
      val parent = file?.parent
      if (isGithubRelatedDirectory(parent)) parent
      else null
    } else null
  }

  // A directory is related if it or any of its ancestors is named ".github"
  private fun isGithubRelatedDirectory(file: VirtualFile?) =
    file?.isDirectory == true && generateSequence(file) { it.parent }.any { it.name == ".github" }

  private fun getNewFileGithubActionDir(event: VFileCopyEvent): VirtualFile? {
    // Only the new name and new parent are checked here; the parent is not required to be under
    // ".github".
    return if (event.newChildName in GitHubActionContext.ContextUtils.fileNames) {
      event.newParent
    } else null
  }

  private fun handlePropertyChangeEvent(event: VFilePropertyChangeEvent): VirtualFile? {
    // Only renames count; other property changes return null.
    if (event.propertyName != VirtualFile.PROP_NAME) return null
    return when {
      isGithubRelatedDirectory(event.file) -> event.file
      // Checking both old and new names means a file renamed to or away from a listed name
      // triggers a reload.
      event.file.isFile && (event.oldValue in GitHubActionContext.ContextUtils.fileNames || event.newValue in GitHubActionContext.ContextUtils.fileNames) -> event.file.parent
      else -> null
    }
  }

  @Service(Service.Level.PROJECT)
  private class EventProcessingService(private val project: Project, coroutineScope: CoroutineScope) {
    // Number of files still waiting to be processed; only tracked in unit test mode
    private val processingCounter = if (ApplicationManager.getApplication().isUnitTestMode) MutableStateFlow(0) else null
    /**
     * trySend fails when this buffer is full, and that batch is logged and dropped.
     */
    private val queue = Channel<List<VirtualFile>>(Channel.BUFFERED)

    init {
      coroutineScope.launch {
        while (isActive) {
          try {
            val files = receiveAllAvailable()
            try {
              // A non-cancellation failure is logged and the loop keeps taking batches.
              process(files)
            }
            finally {
              // Done in finally so the counter falls even when process throws; otherwise
              // awaitAllProcessed would wait forever.
              processingCounter?.update { it - files.size }
            }
          }
          catch (e: Exception) {
            // Rethrown so cancelling the scope ends the loop.
            if (e is CancellationException) throw e

            logger<LocalActionsFileChangeListener>().warn("Failed to process events", e)
          }
        }
      }
    }

    fun handleEvents(events: List<VirtualFile>) {
      // Counted before sending so a waiting test never sees zero while this batch is still queued.
      processingCounter?.update { it + events.size }
      queue.trySend(events).onFailure {
        logger<LocalActionsFileChangeListener>().warn("Failed to process events: $events")
        processingCounter?.update { it - events.size }
      }
    }

    /**
     * Suspends for the first batch, then takes whatever else is queued without suspending; batches
     * of 2 and 3 files become one list of 5.
     */
    private suspend fun receiveAllAvailable(): List<VirtualFile> {
      val files = mutableListOf<VirtualFile>()
      files.addAll(queue.receive())
      while (ClientId.coroutineContext().isActive) {
        val remaining = queue.tryReceive().getOrNull() ?: break
        files.addAll(remaining)
      }
      return files
    }

    private suspend fun process(files: List<VirtualFile>) {
      // ".github" directories are left out here; they only trigger refreshCache below.
      val actionReferences = files.filterNot { it.isDirectory && it.name == ".github" }.distinct().map { convertToRelativePath(it.url, project) }

      val gitHubActionCacheLoader = project.service<GitHubActionCacheLoader>()

      // Prefix match: a changed "./.github/actions" selects a cached "./.github/actions/build".
      val actionRefsToReload = project.service<GitHubActionsCache>().listLocalFilesActions().filter { ref ->
        actionReferences.any { ref.value.startsWith(it) }
      }

      if (actionRefsToReload.isNotEmpty()) {
        // The loader cache is cleared once, before any reload, and only when a cached reference
        // matched.
        gitHubActionCacheLoader.clearCache()
      }

      logger<LocalActionsFileChangeListener>().debug { "Reloading actionReferences: $actionReferences" }
      for (actionRef in actionReferences) {
        gitHubActionCacheLoader.reloadActionData(GitHubActionReference(actionRef))
      }

      logger<LocalActionsFileChangeListener>().debug { "Reloading actionRefsToReload: $actionRefsToReload" }
      for (actionRefToReload in actionRefsToReload) {
        gitHubActionCacheLoader.reloadActionData(actionRefToReload)
      }

      if (files.any { it.isDirectory && it.name == ".github" }) {
        logger<LocalActionsFileChangeListener>().debug { "refreshCache: $actionRefsToReload" }
        project.service<GitHubActionsCache>().refreshCache()
      }
    }

    private fun convertToRelativePath(vFileUrl: String, project: Project): String {
      val fileContentRoot = ProjectRootManager.getInstance(project).contentRootUrls.firstOrNull { vFileUrl.startsWith(it) }
      return vFileUrl.replace(fileContentRoot + "/", "./")
    }

    @TestOnly
    suspend fun awaitAllProcessed() {
      // processingCounter is non-null only in unit test mode, so this throws elsewhere.
      processingCounter!!.first(LocalActionsFileChangeListenerEventProcessingServiceAwaitAllProcessedClosure2())
    }
  }

  companion object {
    @TestOnly
    suspend fun awaitProcessing(project: Project) {
      project.service<EventProcessingService>().awaitAllProcessed()
    }

    @TestOnly
    fun awaitProcessingOnEdt(project: Project) {
      // Blocks the calling thread under a modal progress until processing is done, for tests that
      // run on the EDT.
      runWithModalProgressBlocking(project, "Await handlers", LocalActionsFileChangeListenerCompanionAwaitProcessingOnEdtClosure(project))
    }
  }
}
