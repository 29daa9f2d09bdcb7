// Stand-in for the IntelliJ Platform's registry: a system property of the key's name, else the plugin.xml default.
package com.intellij.openapi.util.registry

import standin.ide.Plugin

object Registry {
  private fun value(key: String): String? =
    System.getProperty(key) ?: Plugin.extensions("registryKey").firstOrNull { it["key"] == key }?.get("defaultValue")

  @JvmStatic fun intValue(key: String): Int = value(key)!!.toInt()
  @JvmStatic fun intValue(key: String, defaultValue: Int): Int = value(key)?.toIntOrNull() ?: defaultValue
  @JvmStatic fun `is`(key: String, defaultValue: Boolean): Boolean = value(key)?.toBoolean() ?: defaultValue
}
