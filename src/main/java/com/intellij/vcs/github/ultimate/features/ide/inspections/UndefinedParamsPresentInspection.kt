/*
 * Flags each key in a step's parameter block whose name is not among the inputs of that step's
 * action. Both fixes offered with the problem rely on this key/step layout: one removes the key,
 * and the other reloads the action. For each key-value that stepParamPattern accepts,
 * findActionReference climbs to the enclosing block accepted by stepParamsBlockPattern. It then
 * looks in that block's parent mapping for a sibling that stepFileReferencePattern accepts. The
 * name is compared against the keys returned by getActionInputs.
 */
package com.intellij.vcs.github.ultimate.features.ide.inspections

import com.intellij.codeInspection.IntentionWrapper
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.parentsOfType
import com.intellij.vcs.github.ultimate.features.i18n.GithubUltimateBundle
import com.intellij.vcs.github.ultimate.features.ide.intentions.ReloadActionIntention
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLMapping
import org.jetbrains.yaml.psi.YamlPsiElementVisitor

class UndefinedParamsPresentInspection : BaseGitHubActionInspection() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    return object : YamlPsiElementVisitor() {
      override fun visitKeyValue(keyValue: YAMLKeyValue) {
        if (!stepParamPattern.accepts(keyValue)) return

        val paramName = keyValue.keyText

        // Parameters with no resolvable action reference are never reported.
        val actionReference = findActionReference(keyValue) ?: return

        // All declared input names count here, including those with null metadata.
        val definedActionInputs = getActionInputs(actionReference).keys
        val isDefined = definedActionInputs.contains(paramName)

        if (!isDefined) {
          val message = GithubUltimateBundle.message("github.action.inspection.message.undefined.parameter", paramName)
          holder.registerProblem(keyValue, message,
                                 RemoveUndefinedParameterQuickFix(paramName),
                                 IntentionWrapper.wrapToQuickFix(ReloadActionIntention(), actionReference.containingFile))
        }
      }
    }
  }

  /**
   * The search includes the key-value itself as a candidate and stops at the nearest accepted
   * ancestor block. It returns null if no ancestor block is accepted or if no direct child of the
   * block's parent matches.
   */
  private fun findActionReference(yamlKeyValue: YAMLKeyValue): YAMLKeyValue? {
    val value = yamlKeyValue
                  .parentsOfType<YAMLKeyValue>(true)
                  .firstOrNull { stepParamsBlockPattern.accepts(it) }
                  ?.parent ?: return null
    // Only direct children are searched, so references nested deeper in the step are ignored.
    val childrenOfTypeAsList = PsiTreeUtil.getChildrenOfTypeAsList(value, YAMLKeyValue::class.java)
    return childrenOfTypeAsList.firstOrNull {
      stepFileReferencePattern.accepts(it)
    }
  }

  class RemoveUndefinedParameterQuickFix(private val paramNameToRemove: String) : LocalQuickFix {

    override fun getFamilyName(): String {
      return GithubUltimateBundle.message("github.action.intention.family.name.remove.undefined.parameter")
    }

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
      // The nearest enclosing mapping of the flagged key-value is the parameter block, and the key
      // is looked up there by name.
      val parentOfType = PsiTreeUtil.getParentOfType(descriptor.psiElement, YAMLMapping::class.java) ?: return
      val keyValueByKey = parentOfType.getKeyValueByKey(paramNameToRemove)
      // If the key is already gone, the fix does nothing.
      if (keyValueByKey != null) {
        parentOfType.deleteKeyValue(keyValueByKey)
      }
    }
  }
}
