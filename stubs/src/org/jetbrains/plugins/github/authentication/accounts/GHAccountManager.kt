// Stand-in for the GitHub plugin's account and account manager (token from -Dgithub.token).
package org.jetbrains.plugins.github.authentication.accounts

import kotlinx.coroutines.flow.*
import org.jetbrains.plugins.github.api.GithubServerPath

data class GithubAccount(val name: String, val server: GithubServerPath)

class GHAccountManager {
  /**
   * Only this one account on github.com ever exists here, while the plugin's manager keeps any
   * number of accounts, on any server.
   */
  private val account = GithubAccount("github", GithubServerPath.DEFAULT_SERVER)
  private val token = MutableStateFlow(System.getProperty("github.token")?.takeIf { it.isNotBlank() })
  private val accounts = MutableStateFlow(if (token.value != null) setOf(account) else emptySet())

  val accountsState: StateFlow<Set<GithubAccount>> = accounts.asStateFlow()

  fun getCredentialsFlow(account: GithubAccount): Flow<String> =
    if (account == this.account) token.filterNotNull() else emptyFlow()

  suspend fun findCredentials(account: GithubAccount): String? = if (account in accounts.value) token.value else null

  fun login(token: String) {
    this.token.value = token
    accounts.value = setOf(account)
  }

  fun logout() {
    accounts.value = emptySet()
    token.value = null
  }
}
