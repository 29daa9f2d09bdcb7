// Stand-in for the IntelliJ Platform's target presentation.
package com.intellij.platform.backend.presentation

import javax.swing.Icon

class TargetPresentation(val presentableText: String, val icon: Icon?) {
  /**
   * Only an icon; the platform builder also takes location text.
   */
  class Builder(private val presentableText: String, private val icon: Icon? = null) {
    fun icon(icon: Icon?) = Builder(presentableText, icon)
    fun presentation() = TargetPresentation(presentableText, icon)
  }

  companion object {
    @JvmStatic fun builder(presentableText: String) = Builder(presentableText)
  }
}
