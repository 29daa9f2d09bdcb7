package com.intellij.vcs.github.ultimate.features.cache

import com.intellij.util.text.VersionComparatorUtil

/**
 * Represents the version of a GitHub Action.
 * Implements Comparable to enable version sorting using VersionComparatorUtil.
 */
@JvmInline
value class GitHubActionVersion(val value: String) : Comparable<GitHubActionVersion> {
    override fun compareTo(other: GitHubActionVersion): Int =
        VersionComparatorUtil.compare(value, other.value)
}
