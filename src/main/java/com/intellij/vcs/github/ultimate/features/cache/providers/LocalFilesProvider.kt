/*
 * Project-level service that finds local GitHub action files under the project's content roots and
 * converts between those files and action names. fetchFileNames streams matching files from the
 * filename index. It maps each one to a "./" path relative to its content root and skips files
 * that lie outside every content root. Versions are one fixed value. resolveLocalFile works the
 * other way: it builds candidate URLs from each content root URL and returns the first file the
 * VFS finds, or throws.
 */
package com.intellij.vcs.github.ultimate.features.cache.providers

import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.GlobalSearchScopes
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionFileNotFoundException
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionName
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionReference
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionVersion
import com.intellij.vcs.github.ultimate.features.cache.isFileReference
import com.intellij.vcs.github.ultimate.features.context.handler.GitHubActionContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.mapNotNull

@Service(Service.Level.PROJECT)
internal class LocalFilesProvider(
    val project: Project,
    private val coroutineScope: CoroutineScope,
) : FilesProvider {

    private val projectFileIndex = ProjectFileIndex.getInstance(project)

    override fun fetchFileNames(): Flow<GitHubActionName> {
        return readFileNamesFromIndex()
            .mapNotNull { vFile ->
                fileLogger().debug("Processing local file: ${vFile.path}")
                // A file with no content root gives null here, so mapNotNull drops it from the
                // flow.
                constructFileReference(vFile)?.let { GitHubActionName(it) }
            }
    }

    override fun fetchFileVersions(actionFullName: GitHubActionName): Flow<GitHubActionVersion> {
        // Local Workflows do not support Versioning
        return flowOf(GitHubActionVersion("DefaultActionVersion"))
    }

    internal suspend fun constructFileReference(vFile: VirtualFile): String? {
        val contentRoot = readAction { projectFileIndex.getContentRootForFile(vFile) } ?: return null
        // The path is built from the file's parent directory, not the file. For example,
        // root/.github/actions/build/action.yml becomes "./.github/actions/build".
        return "./" + VfsUtil.getRelativePath(vFile.parent, contentRoot)
    }

    @ExperimentalCoroutinesApi
    private fun readFileNamesFromIndex(): Flow<VirtualFile> =
        callbackFlow {
            // Passing true makes the scope take in the subdirectories of every content root, not
            // just the files directly inside them.
            val projectSrcScope = GlobalSearchScopes.directoriesScope(
                project,
                true,
                *ProjectRootManager.getInstance(project).contentRoots
            )
            val searchScope = LocalFilesProviderReadFileNamesFromIndexSearchScopeClosure1x1(projectSrcScope, this@LocalFilesProvider)

            // smartReadAction waits until indexing is finished and then runs the lookup under a
            // read lock, which FilenameIndex needs.
            smartReadAction(project) {
                FilenameIndex.processFilesByNames(
                    GitHubActionContext.ContextUtils.fileNames,
                    SystemInfo.isFileSystemCaseSensitive,
                    searchScope,
                    null
                ) { file ->
                    fileLogger().debug("Reading local action file: ${file.url} using index")
                    // Index processing continues only while sends succeed. The unlimited buffer
                    // lets files be queued even when the collector is slower.
                    trySend(file).isSuccess
                }
            }
            // Closing the channel after the single index pass completes the flow, so awaitClose
            // returns at once.
            close()
            awaitClose()
        }.buffer(Channel.UNLIMITED)

    fun resolveLocalFile(actionReference: GitHubActionReference): VirtualFile {
        // Only the name part of the reference is used, so any version in it plays no role in
        // finding the file.
        val (actionName) = actionReference.split()
        // Content roots ending in ".github" are also tried from their parent directory
        val allUrls = ProjectRootManager.getInstance(project).contentRootUrls.asSequence()
            .flatMap { root ->
                generatePossibleUrls(root, actionName) +
                if (root.endsWith(".github")) generatePossibleUrls(root.removeSuffix(".github"), actionName)
                else emptySequence()
            }
        LOG.debug("Resolving local action: $actionReference")
        val vFileManager = VirtualFileManager.getInstance()
        // The sequence is lazy, so URLs are tried in order and the search stops at the first hit.
        // For a root ending in ".github", its own candidates are tried before those of its parent.
        return allUrls.firstNotNullOfOrNull { url ->
            vFileManager.findFileByUrl(url).also { result ->
                LOG.debug { "trying resolve the '$actionReference' as '$url' result: $result" }
            }
        } ?: throw GitHubActionFileNotFoundException("No local action found for $actionReference", null)
    }

    /**
     * A file reference is appended to the root as it is. Any other name yields one URL per known
     * action file name, such as root/name/<fileName>.
     */
    private fun generatePossibleUrls(root: String, actionRef: GitHubActionName): Sequence<String> =
        if (actionRef.isFileReference) sequenceOf(root + "/" + actionRef.value)
        else GitHubActionContext.ContextUtils.fileNames.asSequence().map { fileName ->
            root + "/" + actionRef.value + "/" + fileName
        }

}
