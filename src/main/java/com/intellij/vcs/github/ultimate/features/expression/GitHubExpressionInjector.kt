/*
 * Registers the text between the braces of each ${{ … }} in a YAML scalar as its own fragment of
 * GitHubExpressionLanguage.
 */
package com.intellij.vcs.github.ultimate.features.expression

import com.intellij.lang.injection.MultiHostInjector
import com.intellij.lang.injection.MultiHostRegistrar
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLanguageInjectionHost
import org.jetbrains.yaml.psi.YAMLScalar

/**
 * Injects the expression language into the `${{ … }}` parts of YAML scalars.
 */
class GitHubExpressionInjector : MultiHostInjector {
  override fun elementsToInjectIn(): List<Class<out PsiElement>> = listOf(YAMLScalar::class.java)

  override fun getLanguagesToInject(registrar: MultiHostRegistrar, context: PsiElement) {
    for (expression in EXPRESSION.findAll(context.text)) {
      // IntRange is inclusive and TextRange's end exclusive: in 'a ${{ x }}' group 1 is 5..7,
      // giving TextRange(5, 8).
      val inner = expression.groups[1]!!.range
      registrar.startInjecting(GitHubExpressionLanguage)
        .addPlace(null, null, context as PsiLanguageInjectionHost, TextRange(inner.first, inner.last + 1))
        .doneInjecting()
    }
  }

  private companion object {
    /**
     * The lazy .*? ends each match at the first }}, and DOT_MATCHES_ALL lets one expression span
     * lines.
     */
    val EXPRESSION = Regex("\\$\\{\\{(.*?)}}", RegexOption.DOT_MATCHES_ALL)
  }
}
