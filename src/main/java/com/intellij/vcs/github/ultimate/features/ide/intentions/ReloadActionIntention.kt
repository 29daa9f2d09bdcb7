/*
 * From the caret, finds the step mapping that holds a uses key and asks the GitHubActionsCatalog
 * service to reload the referenced action under modal progress.
 */
package com.intellij.vcs.github.ultimate.features.ide.intentions

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.PsiFile
import com.intellij.psi.util.parentsOfType
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionsCatalog
import com.intellij.vcs.github.ultimate.features.i18n.GithubUltimateBundle
import com.intellij.vcs.github.ultimate.features.ide.inspections.stepFileReferencePattern
import org.jetbrains.plugins.github.exceptions.GithubStatusCodeException
import org.jetbrains.yaml.psi.YAMLMapping

/**
 * Loads the action of the step at the caret again.
 */
class ReloadActionIntention : IntentionAction {
  override fun getText(): String = GithubUltimateBundle.message("github.action.intention.reload.action")

  override fun getFamilyName(): String = getText()

  /**
   * Run outside a write action: invoke changes no PSI and blocks while the reload runs under modal
   * progress.
   */
  override fun startInWriteAction(): Boolean = false

  override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
    // Returns without doing anything when there is no file, editor or element at the caret.
    val element = file?.findElementAt(editor?.caretModel?.offset ?: return) ?: return
    // parentsOfType walks upward from the caret element, so the innermost mapping that holds a
    // uses key wins.
    val step = element.parentsOfType<YAMLMapping>().firstOrNull { it.keyValues.any(stepFileReferencePattern::accepts) } ?: return
    val reference = step.keyValues.first(stepFileReferencePattern::accepts).valueText
    runWithModalProgressBlocking(project, getText()) {
      try {
        project.service<GitHubActionsCatalog>().reloadActionData(reference)
      }
      catch (e: GithubStatusCodeException) {
        // Only a GithubStatusCodeException is caught, and it is only logged at info level; other
        // exceptions are not caught here.
        Logger.getInstance(ReloadActionIntention::class.java).info(e)
      }
    }
  }
}
