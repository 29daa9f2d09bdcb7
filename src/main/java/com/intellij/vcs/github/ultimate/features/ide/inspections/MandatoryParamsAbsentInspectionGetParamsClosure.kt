/*
 * Visits a step's PSI and adds each with-block parameter to the given list, entering with blocks
 * to reach them.
 */
package com.intellij.vcs.github.ultimate.features.ide.inspections

import com.intellij.psi.PsiElement
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YamlPsiElementVisitor

// Collects the parameters of the step's `with` block
internal class MandatoryParamsAbsentInspectionGetParamsClosure(
  private val list: MutableList<YAMLKeyValue>,
) : YamlPsiElementVisitor() {
  override fun visitElement(element: PsiElement) {
    element.children.forEach { it.accept(this) }
  }

  override fun visitKeyValue(keyValue: YAMLKeyValue) {
    // Key-values matching neither pattern are not descended into, since visitElement is not called
    // for them.
    if (stepParamPattern.accepts(keyValue)) list.add(keyValue)
    else if (stepParamsBlockPattern.accepts(keyValue)) keyValue.value?.accept(this)
  }
}
