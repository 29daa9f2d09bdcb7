// Stand-in for the IntelliJ Platform's in-memory virtual file.
package com.intellij.testFramework

import com.intellij.lang.Language
import com.intellij.openapi.vfs.VirtualFile

/**
 * Text stays fixed; the platform's light file accepts setContent.
 */
class LightVirtualFile(override val name: String, val language: Language, private val text: CharSequence) : VirtualFile() {
  override val path: String get() = name
  override val url: String get() = "light://$name"
  override val parent: VirtualFile? get() = null
  override val isDirectory: Boolean get() = false
  override val isValid: Boolean get() = true
  override fun contentsToByteArray(): ByteArray = text.toString().toByteArray()
}
