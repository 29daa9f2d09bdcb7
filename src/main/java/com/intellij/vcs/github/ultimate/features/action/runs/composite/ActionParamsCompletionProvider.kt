/*
 * Offers completions for the inputs of a GitHub Action inside a step's parameter block in YAML.
 * From the caret it climbs to the key-value that the params-block pattern accepts, takes the
 * sibling entry that the step-file-reference pattern accepts, and asks the project's
 * GitHubActionsCatalog service for that action's metadata. Each declared input becomes one lookup,
 * and an insert handler moves the item onto a new, deeper line when needed. Once an action
 * reference is found, other completion providers are suppressed.
 */
package com.intellij.vcs.github.ultimate.features.action.runs.composite

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.icons.AllIcons
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.TextRange
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.parentsOfType
import com.intellij.util.ProcessingContext
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionsCatalog
import com.intellij.vcs.github.ultimate.features.cache.metadata.GitHubActionMetadata
import com.intellij.vcs.github.ultimate.features.ide.inspections.stepFileReferencePattern
import com.intellij.vcs.github.ultimate.features.ide.inspections.stepParamsBlockPattern
import org.jetbrains.plugins.github.exceptions.GithubStatusCodeException
import org.jetbrains.yaml.YAMLTextUtil
import org.jetbrains.yaml.YAMLUtil
import org.jetbrains.yaml.psi.YAMLKeyValue

class ActionParamsCompletionProvider : CompletionProvider<CompletionParameters>() {
  override fun addCompletions(parameters: CompletionParameters, context: ProcessingContext, result: CompletionResultSet) {
    val position = parameters.position
    // The `true` argument lets the caret's own element count; the nearest ancestor accepted by the
    // pattern wins.
    val kv: YAMLKeyValue? = position.parentsOfType<YAMLKeyValue>(true).firstOrNull { stepParamsBlockPattern.accepts(it) }
    if (kv != null) {
      // Siblings in the same mapping as the params block; a step without an action reference
      // returns before stopHere, so other providers still run.
      val keyValues = kv.parent?.let { PsiTreeUtil.getChildrenOfTypeAsList(it, YAMLKeyValue::class.java) }.orEmpty()
      val actionReference = keyValues.firstOrNull { stepFileReferencePattern.accepts(it) }?.value ?: return
      val actionsCatalog = actionReference.project.service<GitHubActionsCatalog>()
      // A GitHub status error is only logged and treated as missing metadata, which yields an
      // empty list that still stops other providers.
      val actionMetadata = try {
        actionsCatalog.resolveActionMetadata(actionReference.text)
      } catch (e: GithubStatusCodeException) {
        LOG.info(e)
        null
      }

      // Inputs mapped to null are skipped.
      actionMetadata?.inputs?.filter { it.value != null }?.forEach {
        result.addElement(createActionParamLookup(it))
      }

      result.stopHere() // do not call other providers
    }
  }

  private fun createActionParamLookup(inputEntry: Map.Entry<String, GitHubActionMetadata.Input>): LookupElementBuilder {
    val input = inputEntry.value
    // Given a default of v1, the inserted text becomes "name: 'v1'"; with no default it is "name:
    // " so the user types the value.
    val defaultVal = input?.defaultValue?.let { "'$it'" } ?: ""
    // The lookup string carries the key and default, while the list shows only the key; the type
    // text joins "[default]", the deprecation message and the description.
    return LookupElementBuilder.create(inputEntry.key + ": " + defaultVal)
      .withTypeText("${input?.defaultValue?.let { "[$it]" } ?: ""}  ${input?.deprecationMessage ?: ""} ${input?.description ?: ""}")
      .withBoldness(input?.required ?: false)
      .withPresentableText(inputEntry.key)
      .withIcon(AllIcons.Nodes.Parameter)
      .withStrikeoutness(input?.deprecationMessage != null)
      .withInsertHandler { context, _ ->
        val editor = context.editor
        val document = editor.document
        val caret = editor.caretModel.currentCaret
        val lineStart = caret.visualLineStart
        val lineStartTxt = document.getText(TextRange(lineStart, context.startOffset))
        // a colon before the completed item means it must go onto a new, deeper indented line
        if (lineStartTxt.indexOf(":") > 0) {
          // The new line gets the indent of the element at the line start plus two, or no indent
          // if nothing is found there.
          val indent = context.file.findElementAt(lineStart)?.let { YAMLUtil.getIndentInThisLine(it) }
          document.insertString(
            context.startOffset,
            "\n" + YAMLTextUtil.indentText("", (indent?.plus(2) ?: 0))
          )
        }
      }
  }
}
