// Stand-in for the IntelliJ Platform's code completion: contributors extend places with providers; a result set
// keeps the items whose lookup string starts with its prefix (ignoring case).
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.patterns.ElementPattern
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.ProcessingContext

enum class CompletionType { BASIC }

/** [position] is the leaf at the caret in a copy of the file with the dummy identifier inserted at the caret. */
class CompletionParameters(val position: PsiElement)

abstract class CompletionProvider<V> {
  abstract fun addCompletions(parameters: V, context: ProcessingContext, result: CompletionResultSet)
}

open class CompletionContributor {
  private val providers = mutableListOf<Pair<ElementPattern<out PsiElement>, CompletionProvider<CompletionParameters>>>()

  fun extend(type: CompletionType?, place: ElementPattern<out PsiElement>, provider: CompletionProvider<CompletionParameters>) {
    providers += place to provider
  }

  open fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
    for ((place, provider) in providers) {
      if (result.isStopped) return
      if (place.accepts(parameters.position)) provider.addCompletions(parameters, ProcessingContext(), result)
    }
  }
}

class PrefixMatcher(val prefix: String) {
  fun prefixMatches(name: String) = name.startsWith(prefix, ignoreCase = true)
}

/** The items of one completion, each with the prefix that choosing it replaces. */
class CompletionSession {
  val items = mutableListOf<Pair<LookupElement, String>>()
  var isStopped = false
}

class CompletionResultSet(val prefixMatcher: PrefixMatcher, private val session: CompletionSession) {
  val isStopped: Boolean get() = session.isStopped

  fun addElement(element: LookupElement) {
    if (prefixMatcher.prefixMatches(element.lookupString)) session.items += element to prefixMatcher.prefix
  }

  fun withPrefixMatcher(prefix: String) = CompletionResultSet(PrefixMatcher(prefix), session)

  fun stopHere() {
    session.isStopped = true
  }
}

class PrioritizedLookupElement private constructor(private val delegate: LookupElement, override val priority: Double) : LookupElement() {
  override val lookupString get() = delegate.lookupString
  override val presentation get() = delegate.presentation
  override fun handleInsert(context: InsertionContext) = delegate.handleInsert(context)

  companion object {
    @JvmStatic fun withPriority(element: LookupElement, priority: Double): LookupElement = PrioritizedLookupElement(element, priority)
  }
}

class InsertionContext(val editor: Editor, val file: PsiFile, val startOffset: Int, val tailOffset: Int) {
  val document: Document get() = editor.document
}
