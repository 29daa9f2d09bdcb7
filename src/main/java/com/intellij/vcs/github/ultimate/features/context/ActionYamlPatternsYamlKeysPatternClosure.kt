/*
 * A pattern condition that accepts any PSI element whose containing file is a YAML file, with no
 * check of its keys or position.
 */
package com.intellij.vcs.github.ultimate.features.context

import com.intellij.patterns.PatternCondition
import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext
import org.jetbrains.yaml.psi.YAMLFile

// Matches elements of YAML files
class ActionYamlPatternsYamlKeysPatternClosure : PatternCondition<PsiElement>("YAML file") {
  override fun accepts(element: PsiElement, context: ProcessingContext?): Boolean = element.containingFile is YAMLFile
}
