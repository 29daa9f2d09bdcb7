/*
 * Looks up GitHub Actions data over the GitHub API: action names, tag-based versions, and the file
 * an action reference points to. Each lookup goes through the servers of the configured GitHub
 * accounts, or the default server when there are none. It authenticates with the first matching
 * account's credentials when they exist. Repositories marked inaccessible in the project's
 * GitHubActionsCache are skipped before any network call. Account changes seen through the account
 * manager clear those marks and reset the cache's TTL gate, so a new login lets them be retried.
 */
package com.intellij.vcs.github.ultimate.features.cache.providers

import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionFileNotFoundException
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionName
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionVersion
import com.intellij.vcs.github.ultimate.features.cache.GitHubRepoInaccessibleException
import com.intellij.vcs.github.ultimate.features.cache.GitHubRetriableInternalException
import com.intellij.vcs.github.ultimate.features.cache.isFileReference
import com.intellij.vcs.github.ultimate.features.cache.state.GitHubActionsCache
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transformLatest
import org.jetbrains.plugins.github.api.GHRepositoryCoordinates
import org.jetbrains.plugins.github.api.GHRepositoryPath
import org.jetbrains.plugins.github.api.GithubApiRequestExecutor
import org.jetbrains.plugins.github.api.GithubApiRequests
import org.jetbrains.plugins.github.api.GithubServerPath
import org.jetbrains.plugins.github.api.util.GithubApiPagesLoader
import org.jetbrains.plugins.github.authentication.GHAccountsUtil
import org.jetbrains.plugins.github.authentication.accounts.GHAccountManager

/**
 * The scope passed in owns the account-change collectors started from init; they run until that
 * scope is cancelled.
 */
internal class GitHubRemoteFilesProviderImpl(
  val project: Project,
  private val coroutineScope: CoroutineScope
) : RemoteFilesProvider {

  /**
   * Fallback server set that getServersList returns when no account is configured.
   */
  private val ACTIONS_SERVER_LIST = setOf(GithubServerPath.DEFAULT_SERVER)

  /**
   * Organizations whose repositories fetchFileNames enumerates on every server.
   */
  private val ACTIONS_ORGANIZATIONS = setOf("actions")

  init {
    subscribeToAccountChanges()
  }

  /**
   * Starts two collectors on the accounts state: one on the account list itself, one on whatever
   * the transformLatest closure emits for the current accounts. Both handlers clear every
   * inaccessible-repo mark and reset the TTL gate.
   */
  private fun subscribeToAccountChanges() {
    val accountManager = service<GHAccountManager>()

    // drop(1) skips the initial emission of the accounts state
    accountManager.accountsState
      .drop(1)
      .onEach {
        LOG.debug("GitHub accounts changed; clearing inaccessible-repos cache and resetting TTL gate")
        val cache = project.service<GitHubActionsCache>()
        cache.clearAllInaccessibleRepos()
        cache.resetTtlGate()
      }
      .launchIn(coroutineScope)

    // transformLatest cancels the previous inner collection when the accounts change
    accountManager.accountsState
      .transformLatest(GitHubRemoteFilesProviderImplSubscribeToAccountChangesInlinedFlatMapLatestClosure(accountManager))
      .onEach {
        LOG.debug("GitHub credentials updated; clearing inaccessible-repos cache and resetting TTL gate")
        val cache = project.service<GitHubActionsCache>()
        cache.clearAllInaccessibleRepos()
        cache.resetTtlGate()
      }
      .launchIn(coroutineScope)
  }

  /**
   * The set removes duplicate servers, so two accounts on one server give one entry. With no
   * accounts the default server is returned, so lookups still run without credentials.
   */
  private fun getServersList(): Set<GithubServerPath> {
    val serverPaths = GHAccountsUtil.accounts.map { it.server }.toMutableSet()
    if (serverPaths.isEmpty()) serverPaths.addAll(ACTIONS_SERVER_LIST)
    return serverPaths
  }

  override fun fetchFileNames(): Flow<GitHubActionName> {
    // Fans out over servers and then organizations with flatMapMerge, so names from different
    // sources are collected concurrently and arrive in no fixed order.
    return getServersList().asFlow().flatMapMerge { serverUrl ->
      LOG.info("Fetching action names from GitHub server: $serverUrl")
      ACTIONS_ORGANIZATIONS.asFlow()
        .flatMapMerge(transform = GitHubRemoteFilesProviderImplFetchFileNamesClosure1x1(this@GitHubRemoteFilesProviderImpl, serverUrl))
    }
  }

  @ExperimentalCoroutinesApi
  override fun fetchFileVersions(actionFullName: GitHubActionName): Flow<GitHubActionVersion> {
    // For "actions/checkout" the owner is "actions" and the repo is "checkout"; with a single
    // component, first() and take(2).last() give the same string.
    val actionNameParsed = actionFullName.value.split("/")
    LOG.info("Fetching versions for GitHub Action: ${actionFullName.value}")
    // Servers are queried one after another inside the producer. An IOException on one server is
    // logged and the next server is still tried, while any other exception fails the flow. close()
    // ends the channel once all servers are done, and awaitClose keeps the block suspended until
    // then, as callbackFlow requires.
    return callbackFlow {
      getServersList().forEach { serverPath ->
        try {
          LOG.debug("Fetching tags for ${actionFullName.value} from $serverPath")
          val token = obtainAuthToken(serverPath)
          val executor = createGithubApiRequestExecutor(serverPath, token)
          // loadAll reads every page of tags before any is sent, so one server's versions arrive
          // together.
          val tags = GithubApiPagesLoader.loadAll(
            executor,
            GithubApiRequests.Repos.Tags.pages(
              serverPath,
              actionNameParsed.first(),
              actionNameParsed.take(2).last()
            )
          )
          LOG.debug("Found ${tags.size} tags for ${actionFullName.value} on $serverPath")
          tags.forEach { tag -> send(GitHubActionVersion(tag.name)) }
        }
        catch (e: IOException) {
          LOG.debug("Error processing versions for action ${actionFullName.value} from $serverPath", e)
        }
      }
      close()
      awaitClose()
    }
  }

  override suspend fun resolveActionFile(
    actionName: GitHubActionName,
    actionVersion: GitHubActionVersion,
    timeout: Long
  ): VirtualFile? {
    // "owner/repo/dir/action.yml" gives user "owner", repo "repo" and pathToFile "dir/action.yml";
    // "owner/repo" leaves pathToFile empty.
    val pathComponents = actionName.value.split("/")
    if (pathComponents.size < 2) {
      throw GitHubActionFileNotFoundException("Invalid action path: $pathComponents", null)
    }

    val (user, repo) = pathComponents
    val pathToFile = if (pathComponents.size > 2) {
      pathComponents.subList(2, pathComponents.size).joinToString("/")
    } else {
      ""
    }

    // Holds one failure per skipped or failed server, so the final exception can report each of
    // them.
    val exceptionsMap = mutableMapOf<String, Throwable>()
    val cache = project.service<GitHubActionsCache>()

    // Returns on the first server that produces a result, even a null file; later servers are
    // tried only after a failure is recorded.
    for (serverPath in getServersList()) {
      val repoKey = GHRepositoryCoordinates(serverPath, GHRepositoryPath(user, repo))

      if (cache.isRepoInaccessible(repoKey)) {
        logger<GitHubRemoteFilesProviderImpl>().debug("Skipping network call for '${actionName.value}@${actionVersion.value}' on $serverPath: repo $user/$repo is known inaccessible")
        exceptionsMap["$serverPath/${actionName.value}@${actionVersion.value}"] = GitHubRepoInaccessibleException(serverPath, repoKey.repositoryPath)
        continue
      }

      try {
        val token = obtainAuthToken(serverPath)
        val requestExecutor = createGithubApiRequestExecutor(serverPath, token)
        return if (actionName.isFileReference) {
          fetchRemoteWorkflowFile(serverPath, user, repo, pathToFile, actionName, actionVersion, timeout, requestExecutor)
        } else {
          fetchRemoteActionFile(serverPath, user, repo, pathToFile, actionName, actionVersion, timeout, requestExecutor)
        }
      }
      catch (e: TimeoutCancellationException) {
        throw GitHubRetriableInternalException(
          "Timeout while fetching file for '${actionName.value}@${actionVersion.value}' using URL: ${serverPath.toUrl()}", e)
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (e: Exception) {
        logger<GitHubRemoteFilesProviderImpl>().debug("Cannot fetch file for '${actionName.value}@${actionVersion.value}' using URL: ${serverPath.toUrl()}.", e)
        exceptionsMap["${serverPath.toUrl()}/${actionName.value}@${actionVersion.value}"] = e
      }
    }

    // Each iteration either returns or records an entry, and getServersList never returns an empty
    // set, so this acts as a guard.
    if (exceptionsMap.isEmpty()) {
      error("Cannot fetch file for '${actionName.value}@${actionVersion.value}' from all GitHub URLs. No exceptions were recorded.")
    }

    val errorMessages = exceptionsMap.entries.joinToString("\n") { (urlPrefix, exception) ->
      "$urlPrefix: ${exception.message}"
    }
    // The first failure becomes the cause and the rest are attached as suppressed exceptions, so
    // every server's error stays available.
    throw GitHubActionFileNotFoundException(errorMessages, exceptionsMap.values.firstOrNull())
      .apply { exceptionsMap.values.drop(1).forEach { addSuppressed(it) } }
  }

  override fun invalidateInaccessibleCache(actionName: GitHubActionName) {
    // A name that ownerAndRepo cannot turn into a repository path is ignored. Otherwise the mark
    // is cleared on every current server, because resolveActionFile keys marks by server and
    // repository.
    val repoPath = actionName.ownerAndRepo() ?: return
    val cache = project.service<GitHubActionsCache>()
    getServersList().forEach { serverPath ->
      cache.clearInaccessibleRepo(GHRepositoryCoordinates(serverPath, repoPath))
    }
  }

  /**
   * Without a token, the factory's no-argument create is used instead of the token-bound one.
   */
  private fun createGithubApiRequestExecutor(serverPath: GithubServerPath, token: String?): GithubApiRequestExecutor {
    val requestExecutorFactory = GithubApiRequestExecutor.Factory.getInstance()
    return if (token != null) {
      requestExecutorFactory.create(serverPath, token)
    }
    else requestExecutorFactory.create()
  }

  /**
   * Uses the first account whose server equals serverPath and asks the account manager for its
   * credentials. The result is null when no account matches or findCredentials returns null.
   */
  private suspend fun obtainAuthToken(serverPath: GithubServerPath): String? {
    val accountManager = service<GHAccountManager>()
    logger<GitHubRemoteFilesProviderImpl>().debug("Fetching token for server: ${serverPath}")

    return GHAccountsUtil.accounts
      .firstOrNull { it.server == serverPath }
      ?.let { accountManager.findCredentials(it) }
  }
}
