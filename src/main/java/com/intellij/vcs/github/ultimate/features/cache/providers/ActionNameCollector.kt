/*
 * Turns each incoming GithubRepo into a GitHubActionName built from its fullName and forwards it,
 * in order, to the downstream collector that ActionNameFlow supplies.
 */
package com.intellij.vcs.github.ultimate.features.cache.providers

import com.intellij.vcs.github.ultimate.features.cache.GitHubActionName
import kotlinx.coroutines.flow.FlowCollector
import org.jetbrains.plugins.github.api.data.GithubRepo

@Suppress("UnstableApiUsage")
internal class ActionNameCollector(
    private val downstream: FlowCollector<GitHubActionName>
) : FlowCollector<GithubRepo> {
    override suspend fun emit(value: GithubRepo) {
        // Upstream suspends here until downstream has handled this name.
        downstream.emit(GitHubActionName(value.fullName))
    }
}
