package com.intellij.vcs.github.ultimate.features.cache

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.text.StringUtil

internal val LOG = Logger.getInstance("#com.intellij.vcs.github.ultimate.features.cache")

/**
 * A reference to an action or a reusable workflow as written after `uses:`:
 * `./local/path`, `owner/repo[/path]@ref` or `owner/repo/.github/workflows/x.yml@ref`.
 */
@JvmInline
value class GitHubActionReference(val value: String) {
  val isLocalAction: Boolean get() = value.startsWith("./")

  fun split(): Pair<GitHubActionName, GitHubActionVersion> = split(this)

  companion object {
    /** The name before the last `@` and the version after it; a reference without `@` has the version of local actions. */
    fun split(reference: GitHubActionReference): Pair<GitHubActionName, GitHubActionVersion> {
      val value = reference.value
      val at = value.lastIndexOf('@')
      if (at < 0) return GitHubActionName(value) to GitHubActionVersion("DefaultActionVersion")
      return GitHubActionName(value.substring(0, at)) to GitHubActionVersion(value.substring(at + 1))
    }
  }
}

/** The reference without the quotes and spaces of its YAML text. */
fun String.normalizeReferenceString(): String = StringUtil.unquoteString(trim())

/** True for a reference to a workflow file rather than to an action folder. */
val GitHubActionName.isFileReference: Boolean get() = value.endsWith(".yml") || value.endsWith(".yaml")
