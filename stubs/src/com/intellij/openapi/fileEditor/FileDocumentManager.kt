// Stand-in for the IntelliJ Platform's documents: the editable text of a file, saved back to it.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import java.util.WeakHashMap

object FileDocumentManager {
  private val documents = WeakHashMap<VirtualFile, Document>()

  /** The file's document; its text is read again when the file changed on disk and the document has no unsaved edits. */
  @Synchronized
  fun getDocument(file: VirtualFile): Document {
    val document = documents.getOrPut(file) { Document(String(file.contentsToByteArray())) }
    if (file.isValid && !file.isDirectory) {
      val disk = String(file.contentsToByteArray())
      if (disk != document.text && document.text == document.savedText) {
        document.replaceString(0, document.text.length, disk)
        document.savedText = disk
      }
    }
    return document
  }

  @Synchronized
  fun saveDocument(file: VirtualFile) {
    val document = documents[file] ?: return
    file.setBinaryContent(document.text.toByteArray())
    document.savedText = document.text
  }
}
