package com.intellij.vcs.github.ultimate.features.cache.metadata

import com.intellij.patterns.PatternCondition
import com.intellij.psi.PsiElement
import com.intellij.psi.util.parentsOfType
import com.intellij.util.ProcessingContext
import org.jetbrains.yaml.psi.YAMLKeyValue

// Matches elements whose YAML key path (the keys from the document's root down to the element, joined by '.',
// sequence items skipped) fully matches one of the regular expressions
class GitHubActionMetadataFactorySpecialInlinedYamlKeysPatternClosure(regexes: List<String>) :
  PatternCondition<PsiElement>("YAML keys pattern") {
  private val patterns = regexes.map(::Regex)

  override fun accepts(element: PsiElement, context: ProcessingContext?): Boolean {
    val keyPath = element.parentsOfType<YAMLKeyValue>(true).toList().asReversed().joinToString(".") { it.keyText }
    return patterns.any { it.matches(keyPath) }
  }
}
