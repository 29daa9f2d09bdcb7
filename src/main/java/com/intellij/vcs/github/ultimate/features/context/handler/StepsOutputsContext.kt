package com.intellij.vcs.github.ultimate.features.context.handler

/**
 * The outputs of an action (`outputs.*`) or of a reusable workflow (`on.workflow_call.outputs.*`).
 */
object StepsOutputsContext {
  val resolver = YamlKeysReferenceResolver(listOf("outputs\\.[^.]+", "on\\.workflow_call\\.outputs\\.[^.]+"))
}
