// Part of the stand-in IDE: reads META-INF/plugin.xml from the classpath, as the IDE reads a plugin's descriptor,
// and makes the extensions that it declares (one instance per class).
package standin.ide

import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

object Plugin {
  private val root: Element? by lazy {
    Plugin::class.java.classLoader.getResourceAsStream("META-INF/plugin.xml")?.use {
      DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement
    }
  }
  private val instances = HashMap<String, Any>()

  /** The attributes of every element with this tag name. */
  fun extensions(tag: String): List<Map<String, String>> {
    val nodes = root?.getElementsByTagName(tag) ?: return emptyList()
    return (0 until nodes.length).map { i ->
      val attributes = nodes.item(i).attributes
      (0 until attributes.length).associate { attributes.item(it).nodeName to attributes.item(it).nodeValue }
    }
  }

  fun serviceImplementation(serviceInterface: String): String? =
    (extensions("projectService") + extensions("applicationService"))
      .firstOrNull { it["serviceInterface"] == serviceInterface }?.get("serviceImplementation")

  /** One instance of each class named by [attribute] of the [tag] elements. */
  @Synchronized
  fun <T> instances(tag: String, attribute: String, type: Class<T>): List<T> =
    extensions(tag).mapNotNull { it[attribute] }.map { name ->
      type.cast(instances.getOrPut(name) { Class.forName(name).getDeclaredConstructor().also { it.isAccessible = true }.newInstance() })
    }
}
