package com.intellij.vcs.github.ultimate.features.context.handler

object GitHubActionContext {
  object ContextUtils {
    /** The names of an action's metadata file. */
    val fileNames: Set<String> = setOf("action.yml", "action.yaml")
  }
}
