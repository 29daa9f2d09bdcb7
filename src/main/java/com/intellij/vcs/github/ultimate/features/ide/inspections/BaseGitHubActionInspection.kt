package com.intellij.vcs.github.ultimate.features.ide.inspections

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.patterns.PlatformPatterns
import com.intellij.patterns.PsiElementPattern
import com.intellij.psi.PsiElement
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionsCatalog
import com.intellij.vcs.github.ultimate.features.cache.metadata.GitHubActionMetadata
import com.intellij.vcs.github.ultimate.features.cache.metadata.GitHubActionMetadataFactorySpecialInlinedYamlKeysPatternClosure
import com.intellij.vcs.github.ultimate.features.context.ActionYamlPatternsYamlKeysPatternClosure
import org.jetbrains.plugins.github.exceptions.GithubStatusCodeException
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLMapping

// The places that hold a step's (or a reusable workflow call's) `uses` and `with`
private val STEP_PATHS = listOf("jobs\\.[a-zA-Z_][a-zA-Z0-9_-]*\\.steps", "runs\\.steps", "jobs\\.[a-zA-Z_][a-zA-Z0-9_-]*")

private fun keysPattern(suffix: String): PsiElementPattern.Capture<PsiElement> = PlatformPatterns.psiElement()
  .with(ActionYamlPatternsYamlKeysPatternClosure())
  .with(GitHubActionMetadataFactorySpecialInlinedYamlKeysPatternClosure(STEP_PATHS.map { "$it\\.$suffix" }))

/** The `uses` of a step. */
val stepFileReferencePattern: PsiElementPattern.Capture<PsiElement> = keysPattern("uses")

/** The `with` block of a step. */
val stepParamsBlockPattern: PsiElementPattern.Capture<PsiElement> = keysPattern("with")

/** A parameter in the `with` block of a step. */
val stepParamPattern: PsiElementPattern.Capture<PsiElement> = keysPattern("with\\.[a-zA-Z0-9_-]+")

abstract class BaseGitHubActionInspection : LocalInspectionTool() {
  /**
   * The inputs of the action that the `uses` key-value references; while its file is unread (loading, unreachable,
   * 403 or 404), the step's own `with` keys, mapped to null as unknown.
   */
  protected fun getActionInputs(usesKeyValue: YAMLKeyValue): Map<String, GitHubActionMetadata.Input?> = try {
    usesKeyValue.project.service<GitHubActionsCatalog>().resolveActionMetadata(usesKeyValue.valueText)?.inputs
    ?: unknownInputs(usesKeyValue)
  }
  catch (e: GithubStatusCodeException) {
    Logger.getInstance(BaseGitHubActionInspection::class.java).debug(e.message)
    unknownInputs(usesKeyValue)
  }
  catch (e: IllegalArgumentException) {
    emptyMap()
  }

  private fun unknownInputs(usesKeyValue: YAMLKeyValue): Map<String, GitHubActionMetadata.Input?> =
    ((usesKeyValue.parent as? YAMLMapping)?.keyValues?.firstOrNull { stepParamsBlockPattern.accepts(it) }?.value as? YAMLMapping)
      ?.keyValues?.associate { it.keyText to null }.orEmpty()
}
