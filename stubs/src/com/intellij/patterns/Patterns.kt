// Stand-in for the IntelliJ Platform's element patterns.
package com.intellij.patterns

import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext

abstract class PatternCondition<T>(debugName: String?) {
  abstract fun accepts(t: T, context: ProcessingContext?): Boolean
}

interface ElementPattern<T> {
  fun accepts(o: Any?): Boolean
}

open class PsiElementPattern<T : PsiElement>(private val type: Class<T>, private val conditions: List<PatternCondition<in T>>) :
  ElementPattern<T> {
  /**
   * Each condition gets a fresh ProcessingContext, while the platform shares one context across
   * them.
   */
  override fun accepts(o: Any?): Boolean = type.isInstance(o) && conditions.all { it.accepts(type.cast(o), ProcessingContext()) }

  class Capture<T : PsiElement>(type: Class<T>, private val conditions: List<PatternCondition<in T>> = emptyList()) :
    PsiElementPattern<T>(type, conditions) {
    private val type = type
    fun with(condition: PatternCondition<in T>): Capture<T> = Capture(type, conditions + condition)
  }
}

object PlatformPatterns {
  @JvmStatic fun psiElement(): PsiElementPattern.Capture<PsiElement> = PsiElementPattern.Capture(PsiElement::class.java)
}
