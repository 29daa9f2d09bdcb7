package com.intellij.vcs.github.ultimate.features.cache

import org.jetbrains.plugins.github.api.GHRepositoryPath
import org.jetbrains.plugins.github.api.GithubServerPath
import org.jetbrains.plugins.github.exceptions.GithubStatusCodeException

/**
 * Thrown when a repository is inaccessible on the server (HTTP 403).
 */
internal class GitHubRepoInaccessibleException(
    val server: GithubServerPath,
    val repoPath: GHRepositoryPath,
    override val cause: Throwable? = null
) : GithubStatusCodeException(
    "Repository $repoPath is inaccessible on $server (HTTP 403)",
    null,
    403
)
