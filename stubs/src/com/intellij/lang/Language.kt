// Stand-in for the IntelliJ Platform's languages, parser definitions and multi-host injection.
package com.intellij.lang

import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiFile

open class Language(val id: String) {
  override fun toString() = id
}

/** Registered in plugin.xml by `<lang.parserDefinition language=… implementationClass=…>`. */
interface ParserDefinition {
  fun createFile(viewProvider: FileViewProvider): PsiFile
}
