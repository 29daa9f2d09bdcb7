package com.intellij.vcs.github.ultimate.features.cache.metadata

/**
 * What the project knows of an action (or reusable workflow) from its file at [url].
 */
class GitHubActionMetadata(val url: String) {
  var description: String? = null
  val inputs: MutableMap<String, Input> = LinkedHashMap()
  val outputs: MutableMap<String, Output> = LinkedHashMap()

  class Input(
    val name: String,
    val required: Boolean,
    val description: String,
    val defaultValue: String?,
    val deprecationMessage: String?,
  )

  class Output(val name: String, val value: String, val description: String)
}
