/*
 * Registers three completion providers: one for any element of a YAML file, one for a step's uses
 * value where versionReference accepts the position, and one for the uses value everywhere else.
 * They are tried in registration order, so the with-block provider runs first and can stop the
 * other two before they see the position.
 */
package com.intellij.vcs.github.ultimate.features.ide.editor

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.patterns.PatternCondition
import com.intellij.patterns.PlatformPatterns
import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext
import com.intellij.vcs.github.ultimate.features.action.GitHubActionReferenceCompletionProvider
import com.intellij.vcs.github.ultimate.features.action.runs.composite.ActionParamsCompletionProvider
import com.intellij.vcs.github.ultimate.features.action.runs.composite.ActionTagCompletionProvider
import com.intellij.vcs.github.ultimate.features.ide.inspections.stepFileReferencePattern
import com.intellij.vcs.github.ultimate.features.context.ActionYamlPatternsYamlKeysPatternClosure

/**
 * Completes the inputs under `with:`, the versions after `owner/repo@`, and the action names of `uses:`.
 */
class GitHubActionCompletionContributor : CompletionContributor() {
  init {
    val versionReference = GitHubActionCompletionContributorAddCompletionProvidersClosure()
    // The exact negation of versionReference, so the version and name providers never both match
    // one element.
    val nameReference = object : PatternCondition<PsiElement>("Action name reference context") {
      override fun accepts(element: PsiElement, context: ProcessingContext?) = !versionReference.accepts(element, context)
    }
    // the provider itself finds the `with` block around the caret, and stops the others there
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().with(ActionYamlPatternsYamlKeysPatternClosure()), ActionParamsCompletionProvider())
    extend(CompletionType.BASIC, stepFileReferencePattern.with(versionReference), ActionTagCompletionProvider())
    extend(CompletionType.BASIC, stepFileReferencePattern.with(nameReference), GitHubActionReferenceCompletionProvider())
  }
}
