/*
 * Parses an expression with regular expressions alone: each dotted selector such as
 * steps.x.outputs.y becomes a selector element with one leaf per identifier, all offset into the
 * expression text.
 */
package com.intellij.vcs.github.ultimate.features.expression

import com.intellij.lang.Language
import com.intellij.lang.ParserDefinition
import com.intellij.psi.FileViewProvider
import com.intellij.psi.LeafPsiElement
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.vcs.github.ultimate.features.expression.psi.GAESelectorExpression

class GitHubExpressionParserDefinition : ParserDefinition {
  override fun createFile(viewProvider: FileViewProvider): PsiFile = GitHubExpressionFile(viewProvider)
}

/**
 * An expression: its selectors, each made of its identifiers.
 */
class GitHubExpressionFile(viewProvider: FileViewProvider) : PsiFile(viewProvider) {
  override val language: Language get() = GitHubExpressionLanguage

  override fun parse(text: String): List<PsiElement> = SELECTOR.findAll(text).map { selector ->
    val start = selector.range.first
    // Offsets found inside the selector are shifted by start to become offsets in the whole text.
    val identifiers = IDENTIFIER.findAll(selector.value).map { LeafPsiElement(start + it.range.first, start + it.range.last + 1) }
    GAESelectorExpression(start, selector.range.last + 1, identifiers.toList())
  }.toList()

  private companion object {
    // At least one dotted part is needed, and the lookbehind rejects starts right after a word
    // character, dot, quote or dash, so in 'a.b' nothing matches.
    val SELECTOR = Regex("(?<![\\w.'\"-])[A-Za-z_][\\w-]*(\\.[A-Za-z_*][\\w-]*)+")
    val IDENTIFIER = Regex("[\\w*-]+")
  }
}
