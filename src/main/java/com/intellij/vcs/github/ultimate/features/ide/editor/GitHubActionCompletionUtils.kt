/*
 * Adds a bold refresh entry to action completion, labelled by whether the catalog is scanning.
 * Picking the entry restores the typed text and asks the actions cache to refresh.
 */
package com.intellij.vcs.github.ultimate.features.ide.editor

import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.PrioritizedLookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.icons.AllIcons
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionsCatalog
import com.intellij.vcs.github.ultimate.features.cache.state.GitHubActionsCache
import com.intellij.vcs.github.ultimate.features.i18n.GithubUltimateBundle

fun addRefreshCatalogElement(result: CompletionResultSet,
                             project: Project) {
  val catalog = project.service<GitHubActionsCatalog>()
  val isScanning = catalog.isScanning
  val text = if (isScanning) GithubUltimateBundle.message("github.action.completion.refreshing.link")
  else GithubUltimateBundle.message("github.action.completion.refresh.link")

  // Captured before the matcher is replaced below, so the insert handler can put back what the
  // user typed.
  val originalPrefix = result.prefixMatcher.prefix
  val builder = LookupElementBuilder
    .create("github_refresh_actions_catalog")
    .withPresentableText(text)
    .withIcon(AllIcons.Actions.Refresh)
    .withBoldness(true)
    .withInsertHandler { context, _ ->
      // Put the typed prefix back instead of the lookup string, unless it is already there
      val textBefore = context.document.getText(TextRange(0, context.startOffset))
      // Inserts nothing when the text before the start offset already ends with the prefix, so the
      // prefix is not doubled.
      val replacement = if (textBefore.endsWith(originalPrefix)) "" else originalPrefix
      context.document.replaceString(context.startOffset, context.tailOffset, replacement)
      context.editor.caretModel.moveToOffset(context.startOffset + replacement.length)
      project.service<GitHubActionsCache>().refreshCache(true)
    }


  // An empty prefix matcher keeps the entry shown whatever was typed, and priority -1000 ranks it
  // below other entries.
  result.withPrefixMatcher("")
    .addElement(PrioritizedLookupElement.withPriority(builder, -1000.0))
}
