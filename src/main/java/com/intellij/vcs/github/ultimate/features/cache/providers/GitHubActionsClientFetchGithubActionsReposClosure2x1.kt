/*
 * Acts as a suspending function object that checks each repository of the batch, in list order,
 * with isActionRepository and the shared request executor, emitting matches into the collector and
 * only logging the rest.
 */
package com.intellij.vcs.github.ultimate.features.cache.providers

import kotlinx.coroutines.flow.FlowCollector
import org.jetbrains.plugins.github.api.GithubApiRequestExecutor
import org.jetbrains.plugins.github.api.data.GithubRepo

/**
 * Emits those repositories of [list] that are action repositories.
 */
@Suppress("UnstableApiUsage")
internal class GitHubActionsClientFetchGithubActionsReposClosure2x1(
    private val list: List<GithubRepo>,
    private val requestExecutor: GithubApiRequestExecutor
) : suspend (FlowCollector<GithubRepo>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<GithubRepo>) {
        LOG.debug("Processing batch of ${list.size} repositories")
        list.forEach { repo ->
            if (!isActionRepository(requestExecutor, repo)) {
                LOG.debug("Repository ${repo.fullName} is NOT an action repository")
            } else {
                LOG.debug("Repository ${repo.fullName} IS an action repository")
                // emit suspends until downstream accepts the repository, so later checks wait for
                // it.
                collector.emit(repo)
            }
        }
    }
}
