// Stand-in for the IntelliJ Platform's documentation targets (`<platform.backend.documentation.targetProvider>`).
package com.intellij.platform.backend.documentation

import com.intellij.model.Pointer
import com.intellij.platform.backend.presentation.TargetPresentation
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

interface DocumentationTarget {
  fun createPointer(): Pointer<out DocumentationTarget>
  fun computePresentation(): TargetPresentation
  fun computeDocumentation(): DocumentationResult?
}

interface DocumentationTargetProvider {
  fun documentationTargets(file: PsiFile, offset: Int): List<DocumentationTarget>
}

interface PsiDocumentationTargetProvider {
  fun documentationTarget(element: PsiElement, originalElement: PsiElement?): DocumentationTarget?
}

sealed class DocumentationResult {
  /**
   * Holds only HTML; the platform's Documentation can also carry images, an anchor and an external
   * URL.
   */
  class Documentation(val html: String) : DocumentationResult()
  class Async(val supplier: suspend () -> Documentation?) : DocumentationResult()

  companion object {
    @JvmStatic fun documentation(html: String) = Documentation(html)
    @JvmStatic fun asyncDocumentation(supplier: suspend () -> Documentation?): DocumentationResult = Async(supplier)
  }
}
