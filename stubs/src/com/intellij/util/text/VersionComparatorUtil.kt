// Stand-in for the IntelliJ Platform's version comparator: numbers compare as numbers, other parts as text.
package com.intellij.util.text

object VersionComparatorUtil {
  private val part = Regex("\\d+|[^\\d.\\-_]+")

  @JvmStatic
  fun compare(v1: String, v2: String): Int {
    val a = part.findAll(v1).map { it.value }.toList()
    val b = part.findAll(v2).map { it.value }.toList()
    for (i in 0 until maxOf(a.size, b.size)) {
      // Shorter sorts first, so 1.0 precedes 1.0-beta here, unlike the platform.
      val x = a.getOrNull(i) ?: return -1
      val y = b.getOrNull(i) ?: return 1
      val n = x.toBigIntegerOrNull()
      val m = y.toBigIntegerOrNull()
      val c = if (n != null && m != null) n.compareTo(m) else x.compareTo(y, ignoreCase = true)
      if (c != 0) return c
    }
    return 0
  }
}
