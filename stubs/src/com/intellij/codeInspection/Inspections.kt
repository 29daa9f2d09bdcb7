// Stand-in for the IntelliJ Platform's local inspections and quick fixes. The host visits every element of a file
// with each inspection (`<localInspection implementationClass=…>`) and collects the problems.
package com.intellij.codeInspection

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.intellij.psi.SyntaxTraverser
import standin.ide.Plugin

abstract class LocalInspectionTool {
  abstract fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor
}

class ProblemDescriptor(val psiElement: PsiElement, val descriptionTemplate: String, val fixes: List<LocalQuickFix>)

class ProblemsHolder(val file: PsiFile) {
  val results = mutableListOf<ProblemDescriptor>()

  fun registerProblem(element: PsiElement, descriptionTemplate: String, vararg fixes: LocalQuickFix) {
    results += ProblemDescriptor(element, descriptionTemplate, fixes.toList())
  }

  companion object {
    /** The problems that the registered inspections find in [file]. */
    fun inspect(file: PsiFile): List<ProblemDescriptor> =
      Plugin.instances("localInspection", "implementationClass", LocalInspectionTool::class.java).flatMap { tool ->
        val holder = ProblemsHolder(file)
        try {
          // Always on the fly here, whereas the platform passes false in batch inspection runs.
          val visitor = tool.buildVisitor(holder, true)
          SyntaxTraverser.psiTraverser(file).forEach { it.accept(visitor) }
        }
        catch (e: Exception) {
          Logger.getInstance(ProblemsHolder::class.java).warn("${tool.javaClass.name} failed", e)
        }
        holder.results
      }.sortedBy { it.psiElement.startOffset }
  }
}

interface LocalQuickFix {
  fun getFamilyName(): String
  fun getName(): String = getFamilyName()
  fun applyFix(project: Project, descriptor: ProblemDescriptor)
  fun startInWriteAction(): Boolean = true
}

object IntentionWrapper {
  /** A quick fix that runs the intention with the caret on the problem's element. */
  @JvmStatic
  fun wrapToQuickFix(action: IntentionAction, file: PsiFile): LocalQuickFix = object : LocalQuickFix {
    override fun getFamilyName() = action.getFamilyName()
    override fun getName() = action.getText()
    override fun startInWriteAction() = action.startInWriteAction()
    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
      val editor = Editor(file.document)
      editor.caretModel.moveToOffset(descriptor.psiElement.startOffset)
      action.invoke(project, editor, file)
    }
  }
}
