// Stand-in for the IntelliJ Platform's message bundles: messages/*.properties, formatted by MessageFormat.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

open class DynamicBundle(private val pathToBundle: String) {
  /** The formatted message, or the key itself when the bundle has none. */
  fun getMessage(key: String, vararg params: Any?): String {
    val bundle = ResourceBundle.getBundle(pathToBundle)
    return if (bundle.containsKey(key)) MessageFormat.format(bundle.getString(key), *params) else key
  }
}
