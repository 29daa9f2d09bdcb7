/*
 * Offers completion for action references: each action returned by the project's
 * GitHubActionsCatalog service becomes a lookup item with the GitHub icon, and a refresh entry is
 * added after them.
 */
package com.intellij.vcs.github.ultimate.features.action

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.icons.AllIcons
import com.intellij.openapi.components.service
import com.intellij.util.ProcessingContext
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionsCatalog
import com.intellij.vcs.github.ultimate.features.ide.editor.addRefreshCatalogElement

class GitHubActionReferenceCompletionProvider : CompletionProvider<CompletionParameters>() {
  override fun addCompletions(parameters: CompletionParameters, context: ProcessingContext, result: CompletionResultSet) {
    val project = parameters.position.project
    // Each entry's value becomes both the inserted text and the displayed label, in the catalog's
    // iteration order.
    project.service<GitHubActionsCatalog>().getAllActions().forEach {
      result.addElement(LookupElementBuilder.create(it.value).withIcon(AllIcons.Vcs.Vendors.Github))
    }
    // reload button
    addRefreshCatalogElement(result, project)
  }
}
