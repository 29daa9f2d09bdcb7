/*
 * Acts as a suspending function object that turns a set of accounts into one merged stream of
 * credential updates, emitted into the collector as they arrive from each account's credentials
 * flow.
 */
package com.intellij.vcs.github.ultimate.features.cache.providers

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.merge
import org.jetbrains.plugins.github.authentication.accounts.GHAccountManager
import org.jetbrains.plugins.github.authentication.accounts.GithubAccount

/**
 * Emits the credential changes of all given accounts, skipping the current value of each.
 */
@Suppress("UnstableApiUsage")
class GitHubRemoteFilesProviderImplSubscribeToAccountChangesInlinedFlatMapLatestClosure(
    private val accountManager: GHAccountManager
) : suspend (FlowCollector<String>, Set<GithubAccount>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<String>, accounts: Set<GithubAccount>) {
        collector.emitAll(
            if (accounts.isEmpty()) {
                emptyFlow()
            } else {
                merge(*accounts.map {
                    // drop(1) skips the first value each flow emits, leaving only later changes.
                    accountManager.getCredentialsFlow(it).drop(1)
                }.toTypedArray())
            }
        )
    }
}
