// Part of the YAML plugin stand-in: a small, error-tolerant parser of block YAML into the PSI tree. A flow
// collection or a block scalar is one scalar; comments are skipped; a bare line where a key was expected stays a
// scalar of that mapping; lines that fit nowhere are passed over.
package org.jetbrains.yaml.psi

import com.intellij.psi.LeafPsiElement
import com.intellij.psi.PsiElement

internal class YAMLParser(private val text: String) {
  private class Line(val start: Int, val end: Int, val indent: Int)

  private val lines = run {
    var start = 0
    text.split('\n').map { raw ->
      val line = Line(start, start + raw.trimEnd('\r').length, raw.takeWhile { it == ' ' }.length)
      start += raw.length + 1
      line
    }
  }

  fun parse(): List<PsiElement> {
    val first = next(0) ?: return emptyList()
    val value = node(first, lines[first].indent, -1).first
    return listOf(YAMLDocument(value.startOffset, value.endOffset, listOf(value)))
  }

  private fun rest(i: Int, c: Int) = text.substring(lines[i].start + c, lines[i].end)
  private fun isDash(i: Int, c: Int) = rest(i, c).let { it == "-" || it.startsWith("- ") }
  private fun isEmpty(i: Int) = rest(i, lines[i].indent).let { it.isBlank() || it.startsWith("#") || it == "---" }
  private fun next(from: Int): Int? = (from until lines.size).firstOrNull { !isEmpty(it) }
  private fun offset(i: Int, c: Int) = lines[i].start + c
  private fun valueColumn(i: Int, c: Int) = c + rest(i, c).takeWhile { it == ' ' }.length

  /** The node that begins at column [c] of line [i], inside a parent of indent [p]; and the next line to read. */
  private fun node(i: Int, c: Int, p: Int): Pair<YAMLValue, Int> = when {
    isDash(i, c) -> sequence(i, c)
    colon(i, c) != null -> mapping(i, c)
    else -> scalar(i, c, p)
  }

  /** The column of the colon that ends a key beginning at column [c], or null when there is no key there. */
  private fun colon(i: Int, c: Int): Int? {
    val s = rest(i, c)
    fun endsKey(j: Int) = j < s.length && s[j] == ':' && (j + 1 == s.length || s[j + 1] == ' ')
    if (s.isEmpty() || s[0] in "[{|>#" || isDash(i, c)) return null
    if (s[0] == '"' || s[0] == '\'') {
      val close = s.indexOf(s[0], 1)
      return if (close > 0 && endsKey(close + 1)) c + close + 1 else null
    }
    for (j in s.indices) {
      if (endsKey(j)) return c + j
      if (s[j] == '#' && j > 0 && s[j - 1] == ' ') return null
    }
    return null
  }

  private fun mapping(first: Int, c: Int): Pair<YAMLMapping, Int> {
    val entries = mutableListOf<PsiElement>()
    var i = first
    while (true) {
      val colon = colon(i, c)
      val (entry, after) = if (colon == null) scalar(i, c, Int.MAX_VALUE) else keyValue(i, c, colon)
      entries += entry
      var n = next(after) ?: break
      while (lines[n].indent > c) n = next(n + 1) ?: break
      if (lines[n].indent != c || isDash(n, c)) break
      i = n
    }
    return YAMLMapping(entries.first().startOffset, entries.last().endOffset, entries) to afterOf(entries.last())
  }

  private fun afterOf(element: PsiElement) = lines.indexOfFirst { element.endOffset <= it.end } + 1

  private fun keyValue(i: Int, c: Int, colon: Int): Pair<YAMLKeyValue, Int> {
    val key = LeafPsiElement(offset(i, c), offset(i, colon))
    val v = valueColumn(i, colon + 1)
    if (v < lines[i].end - lines[i].start && text[offset(i, v)] != '#') {
      val (value, after) = scalar(i, v, c)
      return YAMLKeyValue(key.startOffset, value.endOffset, listOf(key, value)) to after
    }
    val n = next(i + 1)
    if (n != null && (lines[n].indent > c || lines[n].indent == c && isDash(n, c))) {
      val (value, after) = node(n, lines[n].indent, c)
      return YAMLKeyValue(key.startOffset, value.endOffset, listOf(key, value)) to after
    }
    return YAMLKeyValue(key.startOffset, offset(i, colon + 1), listOf(key)) to i + 1
  }

  private fun sequence(first: Int, c: Int): Pair<YAMLSequence, Int> {
    val items = mutableListOf<PsiElement>()
    var i = first
    while (true) {
      val v = valueColumn(i, c + 1)
      val n = next(i + 1)
      val (value, after) = when {
        v < lines[i].end - lines[i].start && text[offset(i, v)] != '#' -> node(i, v, c)
        n != null && lines[n].indent > c -> node(n, lines[n].indent, c)
        else -> null to i + 1
      }
      items += YAMLSequenceItem(offset(i, c), value?.endOffset ?: offset(i, c + 1), listOfNotNull(value))
      i = next(after) ?: break
      if (lines[i].indent != c || !isDash(i, c)) break
    }
    return YAMLSequence(items.first().startOffset, items.last().endOffset, items) to afterOf(items.last())
  }

  /** A scalar at column [c] of line [i]: quoted, flow, block (`|`, `>`) or plain, on as many lines as it takes. */
  private fun scalar(i: Int, c: Int, p: Int): Pair<YAMLScalar, Int> {
    val start = offset(i, c)
    val end = when (text[start]) {
      '"', '\'' -> {
        var j = start + 1
        // A backslash escapes the closing quote in single-quoted text too, whereas YAML escapes a
        // single quote by doubling it, so 'it''s' ends after 'it' here.
        while (j < text.length && !(text[j] == text[start] && text[j - 1] != '\\')) j++
        minOf(j + 1, text.length)
      }
      '[', '{' -> {
        var depth = 0
        var j = start
        while (j < text.length) {
          // Brackets inside quoted text are counted too, so ["]"] ends at the quoted bracket,
          // unlike YAML.
          if (text[j] in "[{") depth++
          if (text[j] in "]}" && --depth == 0) break
          j++
        }
        minOf(j + 1, text.length)
      }
      '|', '>' -> {
        var last = i
        var j = i + 1
        while (j < lines.size && (rest(j, 0).isBlank() || lines[j].indent > p)) {
          if (rest(j, 0).isNotBlank()) last = j
          j++
        }
        lines[last].end
      }
      else -> {
        var last = i
        var j = i + 1
        while (p != Int.MAX_VALUE && j < lines.size && !isEmpty(j) && lines[j].indent > p) last = j++
        offset(last, plainEnd(last, if (last == i) c else lines[last].indent))
      }
    }
    return YAMLScalar(start, end) to afterOf(YAMLScalar(start, end))
  }

  /** The column where the plain text of line [i] from column [c] ends (before a comment and trailing spaces). */
  private fun plainEnd(i: Int, c: Int): Int {
    val s = rest(i, c)
    val comment = Regex(" #").find(s)?.range?.first ?: s.length
    return c + s.substring(0, comment).trimEnd().length
  }
}
