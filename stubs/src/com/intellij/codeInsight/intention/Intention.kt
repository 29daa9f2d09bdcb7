// Stand-in for the IntelliJ Platform's intention actions.
package com.intellij.codeInsight.intention

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/**
 * Lacks isAvailable, unlike the platform's IntentionAction.
 */
interface IntentionAction {
  fun getText(): String
  fun getFamilyName(): String
  fun invoke(project: Project, editor: Editor?, file: PsiFile?)
  fun startInWriteAction(): Boolean
}

interface FileModifier {
  @Target(AnnotationTarget.FIELD)
  annotation class SafeFieldForPreview
}
