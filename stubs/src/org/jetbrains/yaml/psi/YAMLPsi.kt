// Stand-in for the YAML plugin's PSI: file > document > mapping / sequence > key-value / item > scalar.
// Mappings are edited through the file's document (the tree is parsed again and keeps its elements).
package org.jetbrains.yaml.psi

import com.intellij.lang.Language
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.FileViewProvider
import com.intellij.psi.LeafPsiElement
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiLanguageInjectionHost
import org.jetbrains.yaml.YAMLLanguage
import org.jetbrains.yaml.YAMLTextUtil

class YAMLFile(viewProvider: FileViewProvider) : PsiFile(viewProvider) {
  override val language: Language get() = YAMLLanguage.INSTANCE
  override fun parse(text: String): List<PsiElement> = YAMLParser(text).parse()
}

open class YAMLPsiElement(start: Int, end: Int, children: List<PsiElement>) : PsiElement(start, end, children)

class YAMLDocument(start: Int, end: Int, children: List<PsiElement>) : YAMLPsiElement(start, end, children)

abstract class YAMLValue(start: Int, end: Int, children: List<PsiElement>) : YAMLPsiElement(start, end, children)

class YAMLScalar(start: Int, end: Int) : YAMLValue(start, end, listOf(LeafPsiElement(start, end))), PsiLanguageInjectionHost {
  /** The value: unquoted, a block scalar's lines without their indent, a plain scalar's lines folded. */
  val textValue: String
    get() {
      val t = text
      return when {
        t.startsWith("\"") || t.startsWith("'") -> StringUtil.unquoteString(t)
        t.startsWith("|") || t.startsWith(">") -> {
          val body = t.lines().drop(1)
          val indent = body.filter { it.isNotBlank() }.minOfOrNull { l -> l.takeWhile { it == ' ' }.length } ?: 0
          body.joinToString(if (t[0] == '|') "\n" else " ") { it.drop(indent) }.trimEnd()
        }
        else -> t.lines().joinToString(" ") { it.trim() }
      }
    }
}

class YAMLSequence(start: Int, end: Int, children: List<PsiElement>) : YAMLValue(start, end, children)

class YAMLSequenceItem(start: Int, end: Int, children: List<PsiElement>) : YAMLPsiElement(start, end, children)

class YAMLKeyValue(start: Int, end: Int, children: List<PsiElement>) : YAMLPsiElement(start, end, children) {
  val key: PsiElement? get() = children.firstOrNull { it is LeafPsiElement }
  val keyText: String get() = key?.text?.let(StringUtil::unquoteString) ?: ""
  val value: YAMLValue? get() = children.firstOrNull { it is YAMLValue } as? YAMLValue
  val valueText: String get() = value.let { (it as? YAMLScalar)?.textValue ?: it?.text ?: "" }

  override fun accept(visitor: PsiElementVisitor) =
    if (visitor is YamlPsiElementVisitor) visitor.visitKeyValue(this) else visitor.visitElement(this)
}

class YAMLMapping(start: Int, end: Int, children: List<PsiElement>) : YAMLValue(start, end, children) {
  val keyValues: Collection<YAMLKeyValue> get() = children.filterIsInstance<YAMLKeyValue>()

  fun getKeyValueByKey(keyText: String): YAMLKeyValue? = keyValues.firstOrNull { it.keyText == keyText }

  /** Replaces the key-value of the same key, else appends it on a new line at this mapping's indent. */
  fun putKeyValue(keyValue: YAMLKeyValue) {
    val document = containingFile.document
    val indent = startOffset - (document.text.lastIndexOf('\n', startOffset - 1) + 1)
    val newText = YAMLTextUtil.indentText(keyValue.text, indent).substring(indent)
    val existing = getKeyValueByKey(keyValue.keyText)
    if (existing != null) document.replaceString(existing.startOffset, existing.endOffset, newText)
    else document.insertString(endOffset, "\n" + " ".repeat(indent) + newText)
  }

  /** Removes the lines of the key-value (or only its text when it shares its first line with something else). */
  fun deleteKeyValue(keyValue: YAMLKeyValue) {
    val document = containingFile.document
    val text = document.text
    val lineStart = text.lastIndexOf('\n', keyValue.startOffset - 1) + 1
    if (text.substring(lineStart, keyValue.startOffset).isNotBlank()) {
      document.deleteString(keyValue.startOffset, keyValue.endOffset)
      return
    }
    val lineEnd = text.indexOf('\n', keyValue.endOffset)
    if (lineEnd >= 0) document.deleteString(lineStart, lineEnd + 1) else document.deleteString(maxOf(lineStart - 1, 0), text.length)
  }
}

open class YamlPsiElementVisitor : PsiElementVisitor() {
  open fun visitKeyValue(keyValue: YAMLKeyValue) = visitElement(keyValue)
}
