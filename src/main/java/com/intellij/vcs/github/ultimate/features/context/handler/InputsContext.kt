package com.intellij.vcs.github.ultimate.features.context.handler

import com.intellij.psi.PsiElement
import com.intellij.psi.SyntaxTraverser
import com.intellij.vcs.github.ultimate.features.cache.metadata.GitHubActionMetadataFactorySpecialInlinedYamlKeysPatternClosure
import org.jetbrains.yaml.psi.YAMLKeyValue

/**
 * The inputs of an action (`inputs.*`) or of a reusable workflow (`on.workflow_call.inputs.*`).
 */
object InputsContext {
  val resolver = YamlKeysReferenceResolver(listOf("inputs\\.[^.]+", "on\\.workflow_call\\.inputs\\.[^.]+"))
}

/**
 * Finds the key-values of a file whose key path fully matches one of the regular expressions.
 */
class YamlKeysReferenceResolver(regexes: List<String>) {
  private val condition = GitHubActionMetadataFactorySpecialInlinedYamlKeysPatternClosure(regexes)

  fun getReferenceCandidates(element: PsiElement): List<PsiElement> =
    SyntaxTraverser.psiTraverser(element.containingFile).filter { it is YAMLKeyValue && condition.accepts(it, null) }
}
