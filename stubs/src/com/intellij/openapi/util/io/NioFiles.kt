// Stand-in for the IntelliJ Platform's NioFiles.
package com.intellij.openapi.util.io

import java.nio.file.Files
import java.nio.file.Path

object NioFiles {
  @JvmStatic
  fun deleteRecursively(path: Path) {
    if (Files.exists(path)) Files.walk(path).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
  }
}
