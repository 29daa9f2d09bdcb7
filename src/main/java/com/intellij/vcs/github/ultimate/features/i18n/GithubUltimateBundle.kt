/*
 * Gives the plugin's UI texts by key, with parameters filled in.
 */
package com.intellij.vcs.github.ultimate.features.i18n

import com.intellij.DynamicBundle

object GithubUltimateBundle : DynamicBundle("messages.GithubUltimateBundle") {
  fun message(key: String, vararg params: Any): String = getMessage(key, *params)
}
