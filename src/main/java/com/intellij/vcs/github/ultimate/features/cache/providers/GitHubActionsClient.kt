/*
 * Fetches GitHub Actions workflow and action files and scans an organization's repositories
 * through the GitHub REST API. The two file fetchers each run under a millisecond timeout. They
 * resolve a download URL from repository content metadata, download the raw bytes with the
 * caller's executor, and wrap the UTF-8 text as an in-memory YAML virtual file. An HTTP 403 is
 * rethrown as a repository-inaccessible exception. The organization scan first looks up a token
 * among the configured GitHub accounts for that server and builds its own executor from it. It
 * then streams repository pages as a flow, ending it quietly on IO failure.
 */
package com.intellij.vcs.github.ultimate.features.cache.providers

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionFileNotFoundException
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionName
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionVersion
import com.intellij.vcs.github.ultimate.features.cache.GitHubRepoInaccessibleException
import com.intellij.vcs.github.ultimate.features.context.handler.GitHubActionContext
import java.io.FileNotFoundException
import java.io.IOException
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeout
import org.jetbrains.plugins.github.api.GHRepositoryPath
import org.jetbrains.plugins.github.api.GithubApiRequestExecutor
import org.jetbrains.plugins.github.api.GithubApiRequestOperation
import org.jetbrains.plugins.github.api.GithubApiRequests
import org.jetbrains.plugins.github.api.GithubServerPath
import org.jetbrains.plugins.github.api.data.GithubRepo
import org.jetbrains.plugins.github.api.data.request.GithubRequestPagination
import org.jetbrains.plugins.github.api.executeSuspend
import org.jetbrains.plugins.github.api.util.GithubApiPagesLoader
import org.jetbrains.plugins.github.authentication.GHAccountsUtil
import org.jetbrains.plugins.github.authentication.accounts.GHAccountManager
import org.jetbrains.plugins.github.exceptions.GithubStatusCodeException
import org.jetbrains.yaml.YAMLLanguage

/**
 * Reads the content entry at pathToFile for the ref actionVersion.value, then downloads that
 * entry's bytes, so two requests run in sequence. Both must finish within timeout milliseconds, or
 * withTimeout cancels them with a TimeoutCancellationException. The returned file is named by its
 * download URL.
 */
internal suspend fun GitHubRemoteFilesProviderImpl.fetchRemoteWorkflowFile(
  serverUrl: GithubServerPath,
  user: String,
  repo: String,
  pathToFile: String,
  actionPath: GitHubActionName,
  actionVersion: GitHubActionVersion,
  timeout: Long,
  requestExecutor: GithubApiRequestExecutor,
): VirtualFile = withTimeout(timeout.milliseconds) {
  try {
    LOG.debug("Fetching workflow file '${actionPath}@${actionVersion}' from GitHub. URL: ${actionPath}")

    val fileContent = requestExecutor.executeSuspend(
      GithubApiRequests.Repos.Content.get(serverUrl, user, repo, pathToFile, actionVersion.value)
    )

    // A content entry without a download URL ends the fetch with a not-found exception whose cause
    // is a FileNotFoundException for the action path.
    val downloadUrl = fileContent.downloadUrl
                      ?: throw GitHubActionFileNotFoundException(
                        "Failed to download workflow file '${actionPath}@${actionVersion}' from GitHub, fileContent.downloadUrl is null: $fileContent",
                        FileNotFoundException(actionPath.value))

    val request = GithubApiRequests.getBytes(downloadUrl)
      .withOperation(GithubApiRequestOperation.RestGetRemoteWorkflowFile)
      .withOperationName("get remote workflow file")

    val bytes = requestExecutor.executeSuspend(request)
    val content = String(bytes, StandardCharsets.UTF_8)
    LightVirtualFile(downloadUrl, YAMLLanguage.INSTANCE, content)
  }
  catch (e: GithubStatusCodeException) {
    // Only status 403 is translated; every other status code, and any non-status exception,
    // reaches the caller unchanged.
    when (e.statusCode) {
      403 -> throw GitHubRepoInaccessibleException(server = serverUrl,
                                                   repoPath = GHRepositoryPath(user, repo),
                                                   cause = e)
      else -> throw e
    }
  }
}

/**
 * Lists the directory at pathToFile for the version ref and returns the first matching entry that
 * downloads successfully. Unlike the workflow fetch, the returned file is named by the entry's API
 * url rather than its download URL.
 */
internal suspend fun GitHubRemoteFilesProviderImpl.fetchRemoteActionFile(
  serverUrl: GithubServerPath,
  user: String,
  repo: String,
  pathToFile: String,
  actionPath: GitHubActionName,
  actionVersion: GitHubActionVersion,
  timeout: Long,
  requestExecutor: GithubApiRequestExecutor,
): VirtualFile = withTimeout(timeout.milliseconds) {
  try {
    val actionDirContent = GithubApiRequests.Repos.Content.list(
      serverPath = serverUrl,
      username = user,
      repository = repo,
      path = pathToFile,
      ref = actionVersion.value,
      pagination = GithubRequestPagination.DEFAULT
    )

    LOG.debug("Fetching action file '${actionPath}@${actionVersion}' from GitHub. URL: ${actionDirContent.url}")

    val responsePage = requestExecutor.executeSuspend(
      actionDirContent
    )

    // Candidates are files with a download URL whose name is one of the known action file names,
    // taken in the listing's order from the single page this request returns.
    val actionFiles =
      responsePage.items.filter { it.type == "file" && it.downloadUrl != null && GitHubActionContext.ContextUtils.fileNames.contains(it.name) }

    val exceptions = mutableListOf<IOException>()
    for (content in actionFiles) {
      try {
        val downloadUrl = content.downloadUrl!! // filtered above to be non-null
        val request = GithubApiRequests.getBytes(downloadUrl)
          .withOperation(GithubApiRequestOperation.RestGetRemoteActionsFile)
          .withOperationName("get remote actions file")
        val bytes = requestExecutor.executeSuspend(request)
        val fileContent = String(bytes, StandardCharsets.UTF_8)
        // Returning from withTimeout ends the whole block on the first success, so later
        // candidates are never requested.
        return@withTimeout LightVirtualFile(content.url, YAMLLanguage.INSTANCE, fileContent)
      }
      catch (e: IOException) {
        // A failed download is logged and recorded rather than thrown, so the loop moves on to the
        // next candidate.
        LOG.info("Error while fetching action file ${content.downloadUrl}", e)
        exceptions.add(e)
      }
    }

    // The first recorded error becomes the cause and the rest are added as suppressed. For
    // example, two failed candidates give one cause and one suppressed exception, while no
    // candidates at all give a null cause.
    throw GitHubActionFileNotFoundException(
      "Cannot find or failed to download action file '${actionPath}@${actionVersion}'",
      exceptions.firstOrNull()).apply {
      exceptions.drop(1).forEach(::addSuppressed)
    }
  }
  catch (e: GithubStatusCodeException) {
    when (e.statusCode) {
      403 -> throw GitHubRepoInaccessibleException(serverUrl, GHRepositoryPath(user, repo), e)
      else -> throw e
    }
  }
}

@ExperimentalCoroutinesApi
internal suspend fun GitHubRemoteFilesProviderImpl.fetchGithubActionsRepos(
  serverPath: GithubServerPath,
  org: String,
): Flow<GithubRepo> {
  LOG.info("Fetching GitHub Actions repositories for organization $org on ${serverPath.toUrl()}")
  // A missing account-manager service throws here, outside the try below.
  val token = obtainAuthToken(serverPath)

  // Without a token, skip the organization scan entirely
  if (token.isNullOrEmpty()) {
    LOG.info("No GitHub token found for ${serverPath.toUrl()}, skipping organization scan")
    return emptyFlow()
  }

  val requestExecutor = createGithubApiRequestExecutor(serverPath, token)

  try {
    LOG.debug("Requesting repository batches for organization $org")
    // The flow is lazy, so page requests only run when it is collected; the surrounding try covers
    // only building the flow. Each batch goes to
    // GitHubActionsClientFetchGithubActionsReposClosure2x1 with the same executor, and
    // flatMapMerge collects those inner flows concurrently, so repositories from different batches
    // may interleave.
    return GithubApiPagesLoader.batchesFlow(
      requestExecutor,
      GithubApiRequests.Organisations.Repos.pages(serverPath, org, GithubRequestPagination(0, 0, 3, null))
    )
      .flatMapMerge { repos ->
        flow(GitHubActionsClientFetchGithubActionsReposClosure2x1(repos, requestExecutor))
      }.catch {
        // The catch operator sees failures from upstream collection: an IOException completes the
        // flow and keeps repositories already emitted, while anything else is rethrown to the
        // collector.
        when (it) {
          is IOException -> {
            // Treat IO errors as an empty result so the same requests are not retried
            LOG.warn("Failed to fetch $org repos from ${serverPath.toUrl()}. Treating as empty to prevent DDoS retry loop.", it)
          }
          else -> throw it
        }
      }
  }
  catch (ex: IOException) {
    // Reached only if constructing the flow throws an IOException; failures during collection are
    // handled by the catch operator above.
    LOG.warn("IOException fetching repositories for organization $org from ${serverPath.toUrl()}", ex)
    return emptyFlow()
  }
}

internal suspend fun isActionRepository(
  requestExecutor: GithubApiRequestExecutor,
  repo: GithubRepo,
): Boolean {
  // Check whether the repository root contains an action file
  val serverPath = GithubServerPath(URL(repo.htmlUrl).authority)
  val contentListRequest = GithubApiRequests.Repos.Content.list(
    serverPath,
    repo.userName,
    repo.name,
    "",
    null,
    GithubRequestPagination.DEFAULT
  )

  LOG.debug("Checking if ${repo.fullName} is an action repository")

  return try {
    val items = requestExecutor.executeSuspend(contentListRequest).items
    val isAction = items.any { GitHubActionContext.ContextUtils.fileNames.contains(it.name) }
    LOG.debug("${repo.fullName} isAction=$isAction")
    isAction
  }
  catch (ex: IOException) {
    // An inaccessible repository is treated as not an action repository
    LOG.debug("Error checking action files in ${repo.fullName}", ex)
    // Only IOException maps to false; other exceptions propagate to the caller.
    false
  }
}

/**
 * A non-null token yields an authenticated executor; null falls back to the factory's no-argument
 * executor.
 */
private fun createGithubApiRequestExecutor(serverPath: GithubServerPath, token: String?): GithubApiRequestExecutor {
  val requestExecutorFactory = GithubApiRequestExecutor.Factory.getInstance()
  return if (token != null) {
    requestExecutorFactory.create(serverPath, token)
  }
  else {
    requestExecutorFactory.create() // no token
  }
}

/**
 * Picks the first configured account whose server equals serverPath and returns its stored
 * credentials, or null when no account matches. A missing GHAccountManager service throws, with
 * the class loader and current client id in the message.
 */
internal suspend fun obtainAuthToken(serverPath: GithubServerPath): String? {
  val application = ApplicationManager.getApplication()

  val accountManager = application.getService(GHAccountManager::class.java)
                       ?: throw RuntimeException("Cannot find service ${GHAccountManager::class.java.name} " +
                                                 "(classloader=${GHAccountManager::class.java.classLoader}, client=${ClientId.currentOrNull})")
  LOG.debug("Fetching token for server: $serverPath")
  val account = GHAccountsUtil.accounts.find { it.server == serverPath }

  return if (account != null) accountManager.findCredentials(account) else null
}
