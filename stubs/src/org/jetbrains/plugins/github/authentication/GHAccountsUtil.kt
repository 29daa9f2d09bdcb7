// Stand-in for the GitHub plugin's accounts helper.
package org.jetbrains.plugins.github.authentication

import com.intellij.openapi.components.service
import org.jetbrains.plugins.github.authentication.accounts.GHAccountManager
import org.jetbrains.plugins.github.authentication.accounts.GithubAccount

object GHAccountsUtil {
  val accounts: Set<GithubAccount>
    get() = service<GHAccountManager>().accountsState.value
}
