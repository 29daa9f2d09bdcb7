package com.intellij.vcs.github.ultimate.features.expression

import com.intellij.lang.Language

/**
 * The expression language of `${{ … }}` in workflow and action files.
 */
object GitHubExpressionLanguage : Language("GitHubExpression")
