package com.intellij.vcs.github.ultimate.features.cache.providers

import com.intellij.vcs.github.ultimate.features.cache.GitHubActionName
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.jetbrains.plugins.github.api.data.GithubRepo

/**
 * A [Flow] that collects the [upstream] flow and converts each of its elements to a [GitHubActionName].
 */
@Suppress("UnstableApiUsage")
internal class ActionNameFlow(
    private val upstream: Flow<GithubRepo>
) : Flow<GitHubActionName> {
    override suspend fun collect(collector: FlowCollector<GitHubActionName>) {
        // Collect the upstream flow and convert each element to GitHubActionName
        upstream.collect(ActionNameCollector(collector))
    }
}
