/*
 * Turns an organization name into the flow of its action names, as a suspend function object bound
 * to one provider and one GitHub server.
 */
package com.intellij.vcs.github.ultimate.features.cache.providers

import com.intellij.vcs.github.ultimate.features.cache.GitHubActionName
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import org.jetbrains.plugins.github.api.GithubServerPath

/**
 * The names of the action repositories of an organization on [serverUrl].
 */
@OptIn(ExperimentalCoroutinesApi::class)
internal class GitHubRemoteFilesProviderImplFetchFileNamesClosure1x1(
  private val provider: GitHubRemoteFilesProviderImpl,
  private val serverUrl: GithubServerPath,
) : suspend (String) -> Flow<GitHubActionName> {
  /**
   * Wraps the provider's list of action repositories of that organization in ActionNameFlow.
   */
  override suspend fun invoke(org: String): Flow<GitHubActionName> = ActionNameFlow(provider.fetchGithubActionsRepos(serverUrl, org))
}
