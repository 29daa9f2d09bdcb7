package com.intellij.vcs.github.ultimate.features.cache

import org.jetbrains.plugins.github.exceptions.GithubStatusCodeException

/**
 * Thrown on a failure that may pass when tried again, such as a download timeout.
 */
class GitHubRetriableInternalException(
  message: String,
  override val cause: Throwable?
) : GithubStatusCodeException(message, null, 500)
