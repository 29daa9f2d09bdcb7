/*
 * Declares a file-private logger named after GitHubActionReferenceCompletionProvider.
 */
package com.intellij.vcs.github.ultimate.features.action

import com.intellij.openapi.diagnostic.Logger

private val LOG = Logger.getInstance(GitHubActionReferenceCompletionProvider::class.java)
