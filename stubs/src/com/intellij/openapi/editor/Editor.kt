// Stand-in for the IntelliJ Platform's editor: a document, and one caret.
package com.intellij.openapi.editor

import com.intellij.openapi.util.TextRange

class Document(text: String) {
  var text: String = text
    private set
  internal var savedText: String = text
  /** Called with (start, old end, new length) after each change. */
  val listeners = mutableListOf<(Int, Int, Int) -> Unit>()

  val textLength: Int get() = text.length
  fun getText(range: TextRange): String = range.substring(text)
  fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)
  fun deleteString(start: Int, end: Int) = replaceString(start, end, "")

  fun replaceString(start: Int, end: Int, s: CharSequence) {
    text = text.substring(0, start) + s + text.substring(end)
    listeners.toList().forEach { it(start, end, s.length) }
  }

  /**
   * Takes an offset here, where the platform's Document.getLineStartOffset takes a line number.
   */
  fun getLineStartOffset(offset: Int): Int = text.lastIndexOf('\n', offset - 1) + 1
}

class Caret(private val editor: Editor) {
  /**
   * Edits to the document do not shift this offset, unlike a platform caret.
   */
  var offset: Int = 0
  val visualLineStart: Int get() = editor.document.getLineStartOffset(offset)
}

class CaretModel(editor: Editor) {
  val currentCaret = Caret(editor)
  val offset: Int get() = currentCaret.offset
  fun moveToOffset(offset: Int) { currentCaret.offset = offset }
}

class Editor(val document: Document) {
  val caretModel = CaretModel(this)
}
