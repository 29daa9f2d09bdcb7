/*
 * Supplies quick-documentation popups for GitHub Actions YAML: the `uses` value of a step or job,
 * an input under `with`, and selector expressions inside workflow expressions.
 * documentationTargets finds the leaf at the caret and hands it to documentationTarget, which asks
 * getElementDescription for an anchor element and an HTML string. Only a non-null string produces
 * an ActionDocumentationTarget. Action and input descriptions come from the project's
 * GitHubActionsCatalog by resolving the `uses` text, while selector descriptions come from a
 * message bundle. Both entry points return nothing when GitHub Actions support is disabled.
 */
package com.intellij.vcs.github.ultimate.features.ide.documentation

import com.intellij.icons.AllIcons
import com.intellij.model.Pointer
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.patterns.PlatformPatterns
import com.intellij.patterns.PsiElementPattern
import com.intellij.platform.backend.documentation.DocumentationResult
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.documentation.DocumentationTargetProvider
import com.intellij.platform.backend.documentation.PsiDocumentationTargetProvider
import com.intellij.platform.backend.presentation.TargetPresentation
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.createSmartPointer
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.parentsOfType
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionsCatalog
import com.intellij.vcs.github.ultimate.features.cache.metadata.GitHubActionMetadataFactorySpecialInlinedYamlKeysPatternClosure
import com.intellij.vcs.github.ultimate.features.context.ActionYamlPatternsYamlKeysPatternClosure
import com.intellij.vcs.github.ultimate.features.expression.psi.GAESelectorExpression
import com.intellij.vcs.github.ultimate.features.i18n.GithubVariablesDescriptionBundle
import com.intellij.vcs.github.ultimate.features.ide.githubActionsSupportEnabled
import org.jetbrains.annotations.Nls
import org.jetbrains.plugins.github.exceptions.GithubStatusCodeException
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLPsiElement

class GithubActionDocTargetProvider : DocumentationTargetProvider, PsiDocumentationTargetProvider {
  /**
   * Matches YAML elements at a `uses` key under runs.steps, jobs.<id>.steps or directly under
   * jobs.<id>; the job id segment must start with a letter or underscore.
   */
  private val actionReferencePattern: PsiElementPattern.Capture<PsiElement> = PlatformPatterns.psiElement()
    .with(ActionYamlPatternsYamlKeysPatternClosure())
    .with(GitHubActionMetadataFactorySpecialInlinedYamlKeysPatternClosure(listOf(
      "runs\\.steps\\.uses",
      "(jobs)\\.([a-zA-Z_][a-zA-Z0-9_-]*)\\.(steps)\\.(uses)",
      "jobs\\.[a-zA-Z_][a-zA-Z0-9_-]*\\.uses"
    )))

  /**
   * Matches an input key under `with`, for example jobs.build.steps.with.node-version, in the same
   * three locations as the `uses` pattern.
   */
  private val actionParamsPattern: PsiElementPattern.Capture<PsiElement> = PlatformPatterns.psiElement()
    .with(ActionYamlPatternsYamlKeysPatternClosure())
    .with(GitHubActionMetadataFactorySpecialInlinedYamlKeysPatternClosure(listOf(
      "(jobs)\\.([a-zA-Z_][a-zA-Z0-9_-]*)\\.(steps)\\.(with)\\.([a-zA-Z_][a-zA-Z0-9_-]*)",
      "jobs\\.[a-zA-Z_][a-zA-Z0-9_-]*\\.with\\.[a-zA-Z0-9_-]+",
      "(runs)\\.(steps)\\.(with)\\.([a-zA-Z_][a-zA-Z0-9_-]*)",
    )))

  override fun documentationTargets(file: PsiFile, offset: Int): List<DocumentationTarget> {
    if (!githubActionsSupportEnabled()) {
      return emptyList()
    }
    val targetElement = file.findElementAt(offset)
    // listOfNotNull gives an empty list when there is no leaf at the offset or no description for
    // it.
    return listOfNotNull(targetElement?.let { documentationTarget(it, it.originalElement) })
  }

  override fun documentationTarget(element: PsiElement, originalElement: PsiElement?): DocumentationTarget? {
    if (!githubActionsSupportEnabled()) {
      return null
    }
    // A null html covers three cases: no matching context, a catalog failure, or an action or
    // input without a description.
    val (actionReference, html) = getElementDescription(element, originalElement)
    if (html == null) {
      return null
    }

    // The smart pointer keeps the anchor usable after PSI edits.
    return ActionDocumentationTarget(actionReference.createSmartPointer(), html)
  }

  private fun getElementDescription(element: PsiElement, originalElement: PsiElement?): Pair<PsiElement, @Nls String?> {
    val nullResult = element to null
    // The strict lookup skips the leaf itself, so the patterns are tested on the nearest enclosing
    // YAML element.
    val yamlElement = originalElement?.let { PsiTreeUtil.getParentOfType(originalElement, YAMLPsiElement::class.java, true) }
    if (actionReferencePattern.accepts(yamlElement)) {
      // The nearest enclosing key-value, such as `uses: actions/checkout@v4`, supplies the value
      // text that is resolved.
      val actionReference = element.parentsOfType<YAMLKeyValue>().firstOrNull() ?: return nullResult

      val metadata = try {
        element.project.service<GitHubActionsCatalog>().resolveActionMetadata(actionReference.valueText)
      }
      catch (e: GithubStatusCodeException) {
        Logger.getInstance(GithubActionDocTargetProvider::class.java).info(e)
        null
      }

      return actionReference to metadata?.description
    }
    else if (actionParamsPattern.accepts(yamlElement)) {
      val actionParameter = element.parentsOfType<YAMLKeyValue>().firstOrNull() ?: return nullResult
      // Climbs from the input entry to the `with` entry and then to its parent mapping, which is
      // the step holding both `with` and `uses`.
      val actionElement = PsiTreeUtil.getParentOfType(actionParameter, YAMLKeyValue::class.java, true)?.parent ?: return nullResult
      // The sibling `uses` entry identifies which action's inputs to consult.
      val actionReference = actionElement.children
                              .filterIsInstance<YAMLKeyValue>()
                              .firstOrNull { actionReferencePattern.accepts(it) }
                            ?: return nullResult

      val metadata = try {
        element.project.service<GitHubActionsCatalog>().resolveActionMetadata(actionReference.valueText)
      }
      catch (e: GithubStatusCodeException) {
        Logger.getInstance(GithubActionDocTargetProvider::class.java).info(e)
        null
      }
      // Inputs are looked up by the key text, so `node-version` must match the metadata name
      // exactly.
      val parameter = metadata?.inputs?.get(actionParameter.keyText)

      return actionParameter to parameter?.description
    }
    else if (PsiTreeUtil.getParentOfType(element, GAESelectorExpression::class.java, true) != null) {
      val selectorExpr = PsiTreeUtil.getParentOfType(element, GAESelectorExpression::class.java, true) ?: return nullResult
      // The bundle key is the expression text plus ".description", for example
      // github.sha.description.
      val description = GithubVariablesDescriptionBundle.message("${selectorExpr.text}.description")
      return selectorExpr to description
    }

    return nullResult
  }

  class ActionDocumentationTarget(
    private val elementPointer: SmartPsiElementPointer<PsiElement>,
    @Nls private val html: String,
  ) : DocumentationTarget {

    override fun createPointer(): Pointer<out DocumentationTarget> {
      // Restoring the pointer rebuilds the target around the restored element while keeping the
      // already computed html.
      return Pointer.delegatingPointer(elementPointer) { ActionDocumentationTarget(it.createSmartPointer(), html) }
    }
    /**
     * The popup title is the element text, or empty if the element no longer exists.
     */
    override fun computePresentation(): TargetPresentation = TargetPresentation.builder(elementPointer.element?.text ?: "")
      .icon(AllIcons.Vcs.Vendors.Github)
      .presentation()
    /**
     * The html was computed up front, so the async block only wraps it.
     */
    override fun computeDocumentation(): DocumentationResult = DocumentationResult.asyncDocumentation {
      DocumentationResult.documentation(html)
    }
  }
}
