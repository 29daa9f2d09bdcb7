package com.intellij.vcs.github.ultimate.features.cache

import org.jetbrains.plugins.github.exceptions.GithubStatusCodeException

/**
 * Thrown when the file of an action can't be found or downloaded (HTTP 404).
 */
class GitHubActionFileNotFoundException(
  message: String,
  override val cause: Throwable? = null
) : GithubStatusCodeException(message, null, 404)
