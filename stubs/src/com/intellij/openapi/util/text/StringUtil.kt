// Stand-in for the IntelliJ Platform's StringUtil (the one member the project calls).
package com.intellij.openapi.util.text

object StringUtil {
  @JvmStatic
  fun unquoteString(s: String): String =
    if (s.length >= 2 && (s[0] == '"' || s[0] == '\'') && s.last() == s[0]) s.substring(1, s.length - 1) else s
}
