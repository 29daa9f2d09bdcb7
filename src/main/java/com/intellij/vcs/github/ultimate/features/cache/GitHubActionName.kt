package com.intellij.vcs.github.ultimate.features.cache

import org.jetbrains.plugins.github.api.GHRepositoryPath

/**
 * Represents the action name (owner/repo) of GitHub Actions.
 * This is a type-safe wrapper that prevents accidentally passing
 * other strings as action names.
 *
 * @property value The action name in "owner/repo" format
 */
@JvmInline
value class GitHubActionName(val value: String) {
    fun ownerAndRepo(): GHRepositoryPath? {
        val parts = value.split('/')
        if (parts.size < 2) return null
        return GHRepositoryPath(owner = parts[0], repository = parts[1])
    }
}
