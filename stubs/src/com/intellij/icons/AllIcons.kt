// Stand-in for the IntelliJ Platform's icons: named icons only.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class NamedIcon(val name: String) : Icon {
  /**
   * Draws nothing, unlike the platform's icons, which paint an image.
   */
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
  override fun getIconWidth() = 16
  override fun getIconHeight() = 16
  override fun toString() = name
}

object AllIcons {
  object Vcs { object Vendors { val Github = NamedIcon("Github") } }
  object Nodes { val Parameter = NamedIcon("Parameter") }
  object Gutter { val ExtAnnotation = NamedIcon("ExtAnnotation") }
  object Actions { val Refresh = NamedIcon("Refresh") }
}
