/*
 * Looks up the metadata for a workflow action reference string. The reference is normalized and
 * checked against GitHubActionsCache for the URL of its action file. If no URL is known yet, a
 * background reload through GitHubActionCacheLoader starts and null comes back at once, so a call
 * made after the load can succeed. If a URL is known, the file is mapped to its PSI file and the
 * metadata built by GitHubActionMetadataFactory is cached on that PSI file. Both public methods
 * need the read lock.
 */
package com.intellij.vcs.github.ultimate.features.cache

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.VirtualFileUtil
import com.intellij.psi.PsiFile
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.vcs.github.ultimate.features.cache.metadata.GitHubActionMetadata
import com.intellij.vcs.github.ultimate.features.cache.metadata.GitHubActionMetadataFactory
import com.intellij.vcs.github.ultimate.features.cache.state.GitHubActionsCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.plugins.github.exceptions.GithubStatusCodeException
import java.util.concurrent.CancellationException

@Service(Service.Level.PROJECT)
internal class GitHubActionMetadataResolver(
    private val project: Project,
    private val coroutineScope: CoroutineScope
) {
    /**
     * These getters fetch the service or manager on each access, and the factory getter builds a
     * new GitHubActionMetadataFactory every time rather than holding one.
     */
    private val stateService get() = project.service<GitHubActionsCache>()
    private val metadataFactory get() = GitHubActionMetadataFactory(project)
    private val cachedValuesManager get() = CachedValuesManager.getManager(project)

    @RequiresReadLock
    @Throws(IllegalArgumentException::class, GithubStatusCodeException::class)
    fun resolve(referenceString: String?): GitHubActionMetadata? {
        // Null and "" both fail with IllegalArgumentException, and the check lets referenceString
        // be treated as non-null below.
        require(!referenceString.isNullOrEmpty()) { "Reference String can not be empty" }

        val actionReference = GitHubActionReference(referenceString.normalizeReferenceString())
        val actionFileUrl = stateService.getActionFileUrl(actionReference)

        // If not in cache, trigger background load asynchronously
        if (actionFileUrl == null) {
            // The reload runs in the service's coroutine scope, so this read-locked call never
            // waits for it. Cancellation is rethrown so the coroutine ends normally, while any
            // other failure is only logged.
            coroutineScope.launch {
                try {
                    project.service<GitHubActionCacheLoader>().reloadActionData(actionReference)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    LOG.info("Failed to reload action data for $actionReference", e)
                }
            }
            return null
        }

        // findFileByUrl can return null, for example once the stored file is gone.
        // calculateAndCacheMetadata then throws instead of returning null.
        val actionFile = VirtualFileManager.getInstance().findFileByUrl(actionFileUrl)
        LOG.debug("Calculating metadata for $actionReference. File: ${actionFile?.url}")
        return calculateAndCacheMetadata(actionFile)
    }

    @RequiresReadLock
    @Throws(GithubStatusCodeException::class)
    fun calculateAndCacheMetadata(actionFile: VirtualFile?): GitHubActionMetadata {
        // A missing or invalid file surfaces as GitHubRetriableInternalException, not as the
        // declared GithubStatusCodeException.
        if (actionFile == null || !actionFile.isValid) {
            throw GitHubRetriableInternalException(
                "calculateAndCacheMetadata(): Failed to validate actionFile",
                IllegalArgumentException("")
            )
        }

        val psiFile = VirtualFileUtil.findPsiFile(actionFile, project)?.takeIf { it.isValid }
            ?: throw GitHubRetriableInternalException(
                "calculateAndCacheMetadata(): Failed to find psi file",
                IllegalArgumentException("")
            )

        // The cached result depends on psiFile, so an edit to that file drops the stored metadata
        // and the next call runs createMetadata again. An unchanged file reuses the stored value.
        return cachedValuesManager.getCachedValue(psiFile) {
            val metadata = metadataFactory.createMetadata(psiFile)
            CachedValueProvider.Result.create(metadata, psiFile)
        }
    }
}
