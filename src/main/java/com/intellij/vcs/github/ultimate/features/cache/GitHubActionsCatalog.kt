/*
 * Gives the rest of the project a single place to reach the GitHub Actions cache. Listing and
 * version queries pass straight through to GitHubActionsCache, and metadata lookups go to
 * GitHubActionMetadataResolver. Clearing and reloading reach across the loader, the local file
 * manager and the remote files provider. Every collaborator is fetched through a getter on each
 * use, so this class keeps no state of its own.
 */
package com.intellij.vcs.github.ultimate.features.cache

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.vcs.github.ultimate.features.cache.metadata.GitHubActionMetadata
import com.intellij.vcs.github.ultimate.features.cache.providers.RemoteFilesProvider
import com.intellij.vcs.github.ultimate.features.cache.state.GitHubActionsCache
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.plugins.github.exceptions.GithubStatusCodeException
import java.util.concurrent.CancellationException

@Service(Service.Level.PROJECT)
class GitHubActionsCatalog(val project: Project, private val coroutineScope: CoroutineScope) {

    private val stateService get() = project.service<GitHubActionsCache>()
    private val metadataResolver get() = project.service<GitHubActionMetadataResolver>()
    private val cacheLoader get() = project.service<GitHubActionCacheLoader>()
    private val fileManager get() = project.service<GitHubActionLocalFileManager>()

    val isScanning: Boolean get() = stateService.isScanning

    fun getAllActions(): Sequence<GitHubActionName> = stateService.getAllActions()

    fun getVersions(actionName: GitHubActionName): Sequence<GitHubActionVersion> = stateService.getVersions(actionName)

    /**
     * Three separate stores are emptied here: the persisted state, the loader's cache and the
     * local files.
     */
    fun clearCache() {
        LOG.debug("Clearing GitHub Actions cache")
        stateService.reset()
        cacheLoader.clearCache()
        fileManager.clearCache()
    }

    @RequiresReadLock
    @Throws(IllegalArgumentException::class, GithubStatusCodeException::class, CancellationException::class)
    fun resolveActionMetadata(referenceString: String?): GitHubActionMetadata? {
        require(!referenceString.isNullOrEmpty()) { "Reference String can not be empty" }
        // The reference is only wrapped and unwrapped here; resolve normalizes it again. While a
        // background load is pending this returns null.
        return metadataResolver.resolve(GitHubActionReference(referenceString).value)
    }

    @Throws(GithubStatusCodeException::class, IllegalArgumentException::class)
    internal suspend fun reloadActionData(referenceString: String?): GitHubActionMetadata? {
        require(!referenceString.isNullOrEmpty()) { "Reference String cannot be empty" }
        val reference = GitHubActionReference(referenceString)
        // Unlike resolve, this suspends and waits for the loader and returns its metadata, and
        // errors from the loader reach the caller instead of being logged. The whole loader cache
        // is cleared, not just this reference.
        cacheLoader.clearCache()
        // Clear the inaccessible-repository cache for this action's repo
        project.service<RemoteFilesProvider>()
            .invalidateInaccessibleCache(reference.split().first)
        return cacheLoader.reloadActionData(reference)
    }
}
