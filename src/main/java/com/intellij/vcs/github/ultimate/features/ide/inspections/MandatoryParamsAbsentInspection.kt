/*
 * Reports a step's action reference when any of its required inputs (required and without a
 * default) has no matching key among the step's parameters. The visitor gets the action's inputs
 * from the inherited getActionInputs and gathers the step's parameter key-values through
 * getParams. It then registers the missing names on the reference key-value. Two fixes are
 * offered: reload the action, or add the missing names, either into the existing block matched by
 * stepParamsBlockPattern or into a new "with" mapping.
 */
package com.intellij.vcs.github.ultimate.features.ide.inspections

import com.intellij.codeInsight.intention.FileModifier
import com.intellij.codeInspection.IntentionWrapper
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElementVisitor
import com.intellij.vcs.github.ultimate.features.cache.metadata.GitHubActionMetadata
import com.intellij.vcs.github.ultimate.features.i18n.GithubUltimateBundle
import com.intellij.vcs.github.ultimate.features.ide.intentions.ReloadActionIntention
import org.jetbrains.yaml.YAMLElementGenerator
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLMapping
import org.jetbrains.yaml.psi.YamlPsiElementVisitor

class MandatoryParamsAbsentInspection : BaseGitHubActionInspection() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    return object : YamlPsiElementVisitor() {
      override fun visitKeyValue(keyValue: YAMLKeyValue) {
        if (!stepFileReferencePattern.accepts(keyValue)) return
        val actionReference = keyValue

        val definedActionInputs = getActionInputs(actionReference)
        // Null metadata and inputs with a default are dropped, so for a (required), b (required,
        // default "x") and c (optional), only a remains.
        val requiredInputs = definedActionInputs.filterValues { it != null && it.required && it.defaultValue == null }
        if (requiredInputs.isEmpty()) return
        val actionParamsList = mutableListOf<YAMLKeyValue>()

        getParams(actionReference, actionParamsList)
        // Key-values missing a key or a value are skipped, so "token:" with nothing after it still
        // counts as absent; only the keys matter below.
        val paramValues = actionParamsList
          .filter { it.key != null && it.value != null }
          .associate { it.keyText to it.valueText }

        // For required inputs {a, b} and parameters {a}, missedParams is {b}, and the message
        // lists "b".
        val missedParams = requiredInputs.filterKeys { !paramValues.containsKey(it) }
        if (missedParams.isNotEmpty()) {
          val missedKeys = missedParams.keys.joinToString()

          val message = GithubUltimateBundle.message("github.action.inspection.message.required.parameter.for.action.missing",
                                               missedKeys,
                                               actionReference.valueText)
          holder.registerProblem(actionReference, message,
                                 AddMandatoryParametersFix(missedParams),
                                 IntentionWrapper.wrapToQuickFix(ReloadActionIntention(), actionReference.containingFile))
        }
      }
    }
  }

  /**
   * Fills the caller's list by running a visitor on the step containing the reference; if that
   * parent is null, the list stays empty.
   */
  private fun getParams(actionReference: YAMLKeyValue, actionParamsList: MutableList<YAMLKeyValue>) {
    actionReference.parent?.accept(MandatoryParamsAbsentInspectionGetParamsClosure(actionParamsList))
  }

  class AddMandatoryParametersFix(@FileModifier.SafeFieldForPreview private val missedParams: Map<String, GitHubActionMetadata.Input?>
  ) : LocalQuickFix {
    override fun getFamilyName(): String {
      return GithubUltimateBundle.message("github.action.intention.add.missing.action.params")
    }

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
      // The flagged element is the action reference key-value, so its parent mapping is the step.
      val parent = descriptor.psiElement.parent
      val mapping = parent as? YAMLMapping ?: return
      val withYamlItem = mapping.keyValues.firstOrNull { stepParamsBlockPattern.accepts(it) }
      val yamlGenerator = YAMLElementGenerator.getInstance(project)
      if (withYamlItem != null && withYamlItem.value != null) {
        // If the block exists but its value is not a mapping, such as a scalar, nothing is added.
        val withYamlItemToUpdate = withYamlItem.value as? YAMLMapping ?: return
        for (param in missedParams) {
          // Each missing name is inserted with an empty quoted string as a placeholder value.
          val newParam = yamlGenerator.createYamlKeyValue(param.key, "''")
          withYamlItemToUpdate.putKeyValue(newParam)
        }

      }
      else {
        // Only the names carry over; every value becomes the empty quoted string.
        val destination = missedParams.mapValues { "''" }
        val newParamsList = yamlGenerator.createYamlKeyValueWithSequence("with", destination)
        mapping.putKeyValue(newParamsList)
      }
    }
  }
}
