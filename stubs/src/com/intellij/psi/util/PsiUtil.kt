// Stand-in for the IntelliJ Platform's PSI utilities and cached values (kept on a file until its text changes).
package com.intellij.psi.util

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

object PsiTreeUtil {
  @JvmStatic
  fun <T : PsiElement> getParentOfType(element: PsiElement?, aClass: Class<T>, strict: Boolean = true): T? {
    var e = if (strict) element?.parent else element
    while (e != null) {
      if (aClass.isInstance(e)) return aClass.cast(e)
      if (e is PsiFile) return null
      e = e.parent
    }
    return null
  }

  @JvmStatic
  fun <T : PsiElement> getChildrenOfTypeAsList(element: PsiElement?, aClass: Class<T>): List<T> =
    element?.children.orEmpty().filterIsInstance(aClass)
}

inline fun <reified T : PsiElement> PsiElement.parentsOfType(withSelf: Boolean = true): Sequence<T> =
  generateSequence(if (withSelf) this else parent) { if (it is PsiFile) null else it.parent }.filterIsInstance<T>()

fun interface CachedValueProvider<T> {
  fun compute(): Result<T>?

  class Result<T>(val value: T) {
    companion object {
      /**
       * The dependencies are ignored; a value lasts until its file's text changes.
       */
      @JvmStatic fun <T> create(value: T, vararg dependencies: Any): Result<T> = Result(value)
    }
  }
}

class CachedValuesManager {
  fun <T> getCachedValue(file: PsiElement, provider: CachedValueProvider<T>): T {
    val psiFile = file.containingFile
    val stamp = psiFile.modificationStamp
    // Cached per file and provider class, not per element as in the platform, so elements of one
    // file share a value.
    synchronized(psiFile.cachedValues) {
      psiFile.cachedValues[provider.javaClass]?.takeIf { it.first == stamp }?.let {
        @Suppress("UNCHECKED_CAST")
        return it.second as T
      }
    }
    val value = provider.compute()!!.value
    synchronized(psiFile.cachedValues) { psiFile.cachedValues[provider.javaClass] = stamp to value }
    return value
  }

  companion object {
    private val instance = CachedValuesManager()
    @JvmStatic fun getManager(project: Project): CachedValuesManager = instance
  }
}
