// Stand-in for the IntelliJ Platform's language injection: an injector names the ranges of a host element that
// hold a fragment of another language.
package com.intellij.lang.injection

import com.intellij.lang.Language
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLanguageInjectionHost

/** Registered in plugin.xml by `<multiHostInjector implementation=…>`. */
interface MultiHostInjector {
  fun getLanguagesToInject(registrar: MultiHostRegistrar, context: PsiElement)
  fun elementsToInjectIn(): List<Class<out PsiElement>>
}

/** Collects the places of each injected fragment: (language, host, range inside the host). */
class MultiHostRegistrar {
  class Place(val language: Language, val host: PsiLanguageInjectionHost, val rangeInsideHost: TextRange)

  val places = mutableListOf<Place>()
  private var language: Language? = null

  fun startInjecting(language: Language): MultiHostRegistrar = apply { this.language = language }

  fun addPlace(prefix: String?, suffix: String?, host: PsiLanguageInjectionHost, rangeInsideHost: TextRange): MultiHostRegistrar =
    apply { places.add(Place(language!!, host, rangeInsideHost)) }

  fun doneInjecting() { language = null }
}
