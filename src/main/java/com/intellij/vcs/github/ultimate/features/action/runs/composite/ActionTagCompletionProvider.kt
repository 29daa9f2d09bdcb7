/*
 * Completes the version tag of an action reference typed as `name@tag`. It unquotes the current
 * scalar's text, takes everything before the last '@' as the action name, asks the project's
 * GitHubActionsCatalog for that action's versions, and offers one `name@tag` entry per version,
 * followed by a catalog refresh entry.
 */
package com.intellij.vcs.github.ultimate.features.action.runs.composite

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.icons.AllIcons
import com.intellij.openapi.components.service
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.ProcessingContext
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionName
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionsCatalog
import com.intellij.vcs.github.ultimate.features.ide.editor.addRefreshCatalogElement

class ActionTagCompletionProvider : CompletionProvider<CompletionParameters>() {
  override fun addCompletions(parameters: CompletionParameters, context: ProcessingContext, result: CompletionResultSet) {
    val yamlData = parameters.position.context ?: return
    val project = yamlData.project
    // Unquoting lets quoted and plain YAML scalars be handled the same way.
    val actionReference: String = StringUtil.unquoteString(yamlData.text)
    // Without an '@' there is no tag position yet, so nothing is offered, not even the refresh
    // entry.
    if (!actionReference.contains("@")) {
      LOG.debug("ActionTagCompletionProvider: delimiter not found in '${actionReference}'")
      return
    }

    // The last '@' splits name from tag, so "actions/checkout@v" gives the name
    // "actions/checkout".
    val actionName = GitHubActionName(actionReference.substringBeforeLast("@"))

    val actionsCatalog = project.service<GitHubActionsCatalog>()
    val releasedTags = actionsCatalog.getVersions(actionName)

    for (tag in releasedTags) {
      result.addElement(LookupElementBuilder.create("${actionName.value}@${tag.value}").withIcon(AllIcons.Gutter.ExtAnnotation))
    }

    // Added even when the catalog returns no versions.
    addRefreshCatalogElement(result, project)
  }
}
