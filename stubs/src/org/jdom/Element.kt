// Stand-in for JDOM's Element and JDOMException as the project uses them (generic children, attributes, content).
package org.jdom

class Element(val name: String) {
  internal val attributes = LinkedHashMap<String, String>()
  val children: MutableList<Element> = mutableListOf()

  fun getChild(name: String): Element? = children.firstOrNull { it.name == name }
  fun getChildren(name: String): List<Element> = children.filter { it.name == name }
  fun getAttributeValue(name: String): String? = attributes[name]
  fun setAttribute(name: String, value: String): Element = apply { attributes[name] = value }
  fun addContent(child: Element): Element = apply { children.add(child) }
}

class JDOMException(message: String, cause: Throwable? = null) : Exception(message, cause)
