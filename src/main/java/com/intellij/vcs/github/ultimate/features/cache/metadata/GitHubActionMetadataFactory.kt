/*
 * Builds a GitHubActionMetadata for an action YAML file by reading its PSI tree. The file's
 * virtual-file URL becomes the constructor argument, and three steps then fill the same object in
 * turn: the description, the inputs and the outputs. Input and output nodes come from the
 * InputsContext and StepsOutputsContext resolvers; this class turns their nested key-value
 * children into Input and Output records.
 */
package com.intellij.vcs.github.ultimate.features.cache.metadata

import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.project.Project
import com.intellij.patterns.PlatformPatterns
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.vcs.github.ultimate.features.context.ActionYamlPatternsYamlKeysPatternClosure
import com.intellij.vcs.github.ultimate.features.context.handler.InputsContext
import com.intellij.vcs.github.ultimate.features.context.handler.StepsOutputsContext
import org.jetbrains.yaml.psi.YAMLKeyValue

class GitHubActionMetadataFactory(val project: Project) {

  /**
   * Matches only elements that satisfy both conditions; the second one is given a key list holding
   * just "description".
   */
  private val descriptionPattern = PlatformPatterns.psiElement()
    .with(ActionYamlPatternsYamlKeysPatternClosure())
    .with(GitHubActionMetadataFactorySpecialInlinedYamlKeysPatternClosure(listOf("description")))

  fun createMetadata(psiFile: PsiFile): GitHubActionMetadata {
    // A PSI file with no backing virtual file gives an empty URL, which is still passed to the
    // metadata.
    val actionFileUrl = psiFile.virtualFile?.url ?: ""
    fileLogger().debug("Creating action metadata from psi file " +
                       "Action file URL = $actionFileUrl\n Psi file: code=${psiFile.hashCode()} timestamp=${psiFile.modificationStamp}")
    return actionFileUrl.generateMetadataFromPsi(psiFile)
  }

  private fun String.generateMetadataFromPsi(psiFile: PsiFile): GitHubActionMetadata {
    return GitHubActionMetadata(this).also {
      it.createDescription(psiFile)
      it.resolveInputs(psiFile)
      it.resolveOutputs(psiFile)
    }
  }

  private fun GitHubActionMetadata.createDescription(actionFile: PsiElement) {
    // Takes the first matching element in traversal order; if none matches, or it is not a
    // YAMLKeyValue, description is set to null.
    val descriptionValue = SyntaxTraverser.psiTraverser(actionFile).firstOrNull { descriptionPattern.accepts(it) } as? YAMLKeyValue
    description = descriptionValue?.valueText
  }

  private fun GitHubActionMetadata.resolveInputs(actionFile: PsiElement) {
      for (referenceCandidate in InputsContext.resolver.getReferenceCandidates(actionFile)) {
      // Candidates must be YAMLKeyValue, since any other type makes this cast throw.
      val actionInputKeyValue = referenceCandidate as YAMLKeyValue

      val inputName = actionInputKeyValue.keyText

      // An input key with nothing after it, such as "foo:", is skipped.
      val inputValue = actionInputKeyValue.value ?: continue

      // associate keeps the last of duplicate keys, so two "default" entries leave the second
      // value.
      val valuesMap = PsiTreeUtil.getChildrenOfTypeAsList(inputValue, YAMLKeyValue::class.java)?.associate { it.keyText to it.valueText }
                      ?: continue

      // Only "true", in any case, gives true; "yes" or a missing key gives false.
      val required = valuesMap["required"].toBoolean()
      val description = valuesMap["description"] ?: ""
      val defaultValue = valuesMap["default"]
      val deprecationMessage = valuesMap["deprecationMessage"]

      val inputMetadata = GitHubActionMetadata.Input(inputName, required, description, defaultValue, deprecationMessage)

      // A later input with the same name replaces an earlier one.
      inputs[inputName] = inputMetadata
    }
  }

  private fun GitHubActionMetadata.resolveOutputs(actionFile: PsiElement) {
    for (referenceCandidate in StepsOutputsContext.resolver.getReferenceCandidates(actionFile)) {
      referenceCandidate as YAMLKeyValue

      val name = referenceCandidate.keyText

      val valuesMap = PsiTreeUtil.getChildrenOfTypeAsList(referenceCandidate.value ?: continue, YAMLKeyValue::class.java)?.associate { it.keyText to it.valueText } ?: continue

      // Missing output fields become empty strings, while a missing input default stays null.
      val value = valuesMap["value"] ?: ""
      val description = valuesMap["description"] ?: ""

      val outputMetadata = GitHubActionMetadata.Output(name, value, description)

      outputs[name] = outputMetadata
    }
  }
}
