/*
 * Converts a map of action names to version sets to and from XML text for the platform's xmlb
 * serialization. toString writes one entry per action under an actionsAndVersions root, and
 * fromString reads the same shape back. Reading never throws: any failure is logged and yields an
 * empty map.
 */
package com.intellij.vcs.github.ultimate.features.cache.state

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.JDOMUtil
import com.intellij.util.xmlb.Converter
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionName
import com.intellij.vcs.github.ultimate.features.cache.GitHubActionVersion
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListSet
import org.jdom.Element
import org.jdom.JDOMException

private val log = logger<VersionsMapConverter>()

class VersionsMapConverter : Converter<Map<GitHubActionName, Set<GitHubActionVersion>>>() {
  private val versionsElementName = "actionsAndVersions"

  @Suppress("FoldInitializerAndIfToElvis")
  override fun fromString(value: String): Map<GitHubActionName, Set<GitHubActionVersion>>? {
    return try {
      val result = mutableMapOf<GitHubActionName, Set<GitHubActionVersion>>()
      // Only the root's children are read, and the root's own name is not checked against
      // actionsAndVersions.
      val xmlData: Element = JDOMUtil.load(value)
      xmlData
        .children
        .mapNotNull { entry ->
          val key = entry.getAttributeValue("key")
          if (key == null) {
            return@mapNotNull null
          }
          val set = entry.getChild("set")
          if (set == null) {
            return@mapNotNull null
          }
          val actionName = GitHubActionName(key)
          val versions = set
            .getChildren("option")
            .mapNotNull {
              val refName: String = it.getAttributeValue("value") ?: return@mapNotNull null
              GitHubActionVersion(refName)
            }
          // ConcurrentSkipListSet keeps versions in comparison order and drops any that compare
          // equal.
          actionName to ConcurrentSkipListSet(versions)
        }
        .forEach { (actionName, versions) -> result[actionName] = versions }
      result
    } catch (ex: Exception) {
      // Parse and I/O errors differ from other exceptions only in the logged message, and both
      // fall through to an empty map.
      if (ex is IOException || ex is JDOMException) {
        log.warnWithDebug("Exception during `$versionsElementName` cache load: ${ex.message}, this cache will be reloaded " +
                          "from external network", ex)
      } else {
        log.warnWithDebug("Unexpected exception during `$versionsElementName` cache load: ${ex.message}", ex)
      }
      ConcurrentHashMap()
    }
  }

  // Example: {owner/act: [v1, v2]} becomes an entry with key owner/act holding a set with options
  // v1 and v2, and fromString turns that back into the same map.
  override fun toString(value: Map<GitHubActionName, Set<GitHubActionVersion>>): String {
    val containerElement = Element(versionsElementName)
    value.forEach { (key, values) ->
      val setElement = Element("set").apply {
        values.forEach { refName ->
          addContent(Element("option").setAttribute("value", refName.value))
        }
      }
      containerElement.addContent(Element("entry").apply {
        setAttribute("key", key.value)
        addContent(setElement)
      })
    }
    return JDOMUtil.write(containerElement)
  }
}
