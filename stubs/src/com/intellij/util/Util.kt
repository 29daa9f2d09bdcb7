// Stand-in for small IntelliJ Platform utilities: ProcessingContext, Processor, PathUtil.
package com.intellij.util

/**
 * Holds nothing; the platform's ProcessingContext stores keyed values.
 */
class ProcessingContext

fun interface Processor<T> {
  fun process(t: T): Boolean
}

object PathUtil {
  @JvmStatic fun getParentPath(path: String): String = path.substringBeforeLast('/', "")
  @JvmStatic fun getFileName(path: String): String = path.substringAfterLast('/')
  @JvmStatic fun makeFileName(name: String, extension: String?): String = if (extension == null) name else "$name.$extension"
}
