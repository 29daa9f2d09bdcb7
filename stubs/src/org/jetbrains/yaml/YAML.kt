// Stand-in for the YAML plugin's language, utilities and element generator.
package org.jetbrains.yaml

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.SyntaxTraverser
import com.intellij.testFramework.LightVirtualFile
import org.jetbrains.yaml.psi.YAMLKeyValue

class YAMLLanguage private constructor() : Language("yaml") {
  companion object {
    @JvmField val INSTANCE = YAMLLanguage()
  }
}

object YAMLUtil {
  /** The number of spaces that begin the line holding the element's start. */
  @JvmStatic
  fun getIndentInThisLine(elementInLine: PsiElement): Int {
    val text = elementInLine.containingFile.text
    val lineStart = text.lastIndexOf('\n', elementInLine.startOffset - 1) + 1
    return text.substring(lineStart).takeWhile { it == ' ' }.length
  }
}

object YAMLTextUtil {
  @JvmStatic
  fun indentText(text: String, indent: Int): String = text.lines().joinToString("\n") { " ".repeat(indent) + it }
}

class YAMLElementGenerator(private val project: Project) {
  fun createYamlKeyValue(keyName: String, valueText: String): YAMLKeyValue = keyValue("$keyName: $valueText")

  /** A key holding a mapping of the given pairs. */
  fun createYamlKeyValueWithSequence(keyName: String, sequence: Map<String, String>): YAMLKeyValue =
    keyValue("$keyName:\n" + sequence.entries.joinToString("\n") { "  ${it.key}: ${it.value}" })

  private fun keyValue(text: String): YAMLKeyValue =
    SyntaxTraverser.psiTraverser(PsiManager.createFile(project, LightVirtualFile("dummy.yml", YAMLLanguage.INSTANCE, text)))
      .filterIsInstance<YAMLKeyValue>().first()

  companion object {
    // Here each call makes a new generator, while the plugin gives the project's one service
    // instance.
    @JvmStatic fun getInstance(project: Project) = YAMLElementGenerator(project)
  }
}
