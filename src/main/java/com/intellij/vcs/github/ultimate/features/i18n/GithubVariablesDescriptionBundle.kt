package com.intellij.vcs.github.ultimate.features.i18n

import com.intellij.DynamicBundle

/**
 * Descriptions of the context variables of GitHub expressions, as `<selector>.description`.
 */
object GithubVariablesDescriptionBundle : DynamicBundle("messages.GithubVariablesDescriptionBundle") {
  fun message(key: String, vararg params: Any): String = getMessage(key, *params)
}
