package com.intellij.vcs.github.ultimate.features.cache.state

/**
 *  Data class that stores either URL of the file or exception message, but not both.
 *
 * @param fileUrl URL link in case [Type.FILE] is set, null otherwise
 * @param exception Exception message in case [Type.EXCEPTION] is set, null otherwise
 */
data class FileUrlOrExceptionMessage(
  val type: Type,
  val fileUrl: String? = null,
  val exception: String? = null
) {
  init {
    require(
      (type == Type.FILE && !fileUrl.isNullOrBlank() && exception == null) ||
      (type == Type.EXCEPTION && fileUrl == null && !exception.isNullOrBlank())
    ) { "Invalid FileUrlOrExceptionMessage state: type=$type, fileUrl=$fileUrl, exception=$exception" }
  }
}
