/*
 * Converts the cached map from action names to file URLs or exception messages to and from XML
 * text. toString writes one element per map entry under a root element, and fromString reads every
 * child of the loaded root back into a map. Any failure while loading yields an empty map, so the
 * cache starts over.
 */
package com.intellij.vcs.github.ultimate.features.cache.state

import com.intellij.openapi.util.JDOMUtil
import com.intellij.util.xmlb.Converter
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import org.jdom.Element
import org.jdom.JDOMException

class FileUrlMapConverter : Converter<Map<String, FileUrlOrExceptionMessage>>() {
  private val referenceAndResultElementName = "referenceAndResult"

  override fun fromString(value: String): Map<String, FileUrlOrExceptionMessage>? {
    try {
      return JDOMUtil.load(value)
        .children
        .mapNotNull {
          val actionName = it.getAttributeValue("key") ?: return@mapNotNull null
          val type = try {
            // A missing type attribute skips the entry, and so does a name with no matching Type
            // constant, since valueOf then throws.
            it.getAttributeValue("type")?.let { t -> Type.valueOf(t) } ?: return@mapNotNull null
          }
          catch (e: Exception) {
            // Unknown type value: skip this entry and continue parsing the rest of the data.
            return@mapNotNull null
          }
          val fileUrl = it.getAttributeValue("fileUrl")
          val message = it.getAttributeValue("exception")
          // The constructor check can throw for an entry such as type FILE with no fileUrl, and
          // the outer catch then drops the whole map, not just that entry.
          actionName to FileUrlOrExceptionMessage(
            type = type,
            fileUrl = fileUrl,
            exception = message
          )
        }
        .toMap()
        .toMutableMap()
    }
    catch (ex: Exception) {
      if (ex is IOException || ex is JDOMException) {
        // Unreadable cache data: start over with an empty cache.
        LOG.warnWithDebug("Exception during `$referenceAndResultElementName` " +
                      "cache load: ${ex.message}, this cache will be reloaded", ex)
        return ConcurrentHashMap()
      }

      // Any other failure, such as that constructor check, is logged and also yields an empty map.
      LOG.warnWithDebug("Unexpected exception during `$referenceAndResultElementName` " +
                        "cache load: ${ex.message}", ex)
      return ConcurrentHashMap()
    }
  }

  override fun toString(value: Map<String, FileUrlOrExceptionMessage>): String {
    return JDOMUtil.write(Element(referenceAndResultElementName).also { rootElement ->
      value.forEach { (key: String, value: FileUrlOrExceptionMessage) ->
        rootElement.addContent(Element("entry").also {
          it.setAttribute("key", key)
          it.setAttribute("type", value.type.name)
          // Null fields write no attribute, and getAttributeValue gives null for them again on
          // load.
          value.fileUrl?.also { path -> it.setAttribute("fileUrl", path) }
          value.exception?.also { message -> it.setAttribute("exception", message) }
        })
      }
    })
  }
}
