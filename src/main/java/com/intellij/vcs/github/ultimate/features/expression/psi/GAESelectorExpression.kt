package com.intellij.vcs.github.ultimate.features.expression.psi

import com.intellij.psi.PsiElement

/**
 * A selector such as `github.sha` or `steps.build.outputs.path`; its children are the identifiers.
 */
class GAESelectorExpression(startOffset: Int, endOffset: Int, identifiers: List<PsiElement>) :
  PsiElement(startOffset, endOffset, identifiers)
