// Stand-in for small IntelliJ Platform utilities: TextRange, SystemInfo, @NlsSafe, and JDOMUtil (over the JDK's XML parser).
package com.intellij.openapi.util

import org.jdom.Element
import org.jdom.JDOMException
import org.w3c.dom.Node
import java.io.File
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.xml.sax.InputSource

/**
 * No check that the start is at most the end, which the platform's TextRange constructor asserts.
 */
data class TextRange(val startOffset: Int, val endOffset: Int) {
  fun contains(offset: Int) = offset in startOffset until endOffset
  fun substring(text: String) = text.substring(startOffset, endOffset)
  fun shiftRight(delta: Int) = TextRange(startOffset + delta, endOffset + delta)
}

object SystemInfo {
  @JvmField val isFileSystemCaseSensitive: Boolean = !File("A").absoluteFile.equals(File("a").absoluteFile)
}

@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.TYPE, AnnotationTarget.FUNCTION)
annotation class NlsSafe

object JDOMUtil {
  @JvmStatic
  fun load(text: String): Element {
    val document = try {
      DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(text)))
    }
    catch (e: org.xml.sax.SAXException) {
      throw JDOMException(e.message ?: "Malformed XML", e)
    }
    return convert(document.documentElement)
  }

  private fun convert(node: org.w3c.dom.Element): Element {
    val element = Element(node.tagName)
    for (i in 0 until node.attributes.length) {
      element.setAttribute(node.attributes.item(i).nodeName, node.attributes.item(i).nodeValue)
    }
    for (i in 0 until node.childNodes.length) {
      val child = node.childNodes.item(i)
      // Only element children are kept; text, comments and CDATA are dropped here, where JDOM
      // keeps them.
      if (child.nodeType == Node.ELEMENT_NODE) element.addContent(convert(child as org.w3c.dom.Element))
    }
    return element
  }

  @JvmStatic
  fun write(element: Element): String = buildString { write(element, this, "") }

  /**
   * Only attributes and child elements are written; the platform's JDOMUtil also writes text
   * content.
   */
  private fun write(element: Element, out: StringBuilder, indent: String) {
    out.append(indent).append('<').append(element.name)
    element.attributes.forEach { (name, value) -> out.append(' ').append(name).append("=\"").append(escape(value)).append('"') }
    if (element.children.isEmpty()) {
      out.append(" />\n")
      return
    }
    out.append(">\n")
    element.children.forEach { write(it, out, "$indent  ") }
    out.append(indent).append("</").append(element.name).append(">\n")
  }

  private fun escape(text: String) = buildString {
    for (c in text) append(when (c) { '&' -> "&amp;"; '<' -> "&lt;"; '>' -> "&gt;"; '"' -> "&quot;"; '\n' -> "&#10;"; else -> c })
  }
}
