/*
 * A pattern condition that accepts PSI elements whose unquoted text is a non-local reference with
 * an '@' suffix.
 */
package com.intellij.vcs.github.ultimate.features.ide.editor

import com.intellij.openapi.util.text.StringUtil
import com.intellij.patterns.PatternCondition
import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext

// Matches remote action references that carry a version after '@'
class GitHubActionCompletionContributorAddCompletionProvidersClosure internal constructor() :
  PatternCondition<PsiElement>("Action version reference context") {

  override fun accepts(element: PsiElement,
                       context: ProcessingContext?): Boolean {
    val text = StringUtil.unquoteString(element.text)
    // For example, "actions/checkout@v4" passes, "./local@x" fails on the prefix, and
    // "actions/checkout" has no '@'.
    return !text.startsWith("./") && text.contains("@")
  }
}
