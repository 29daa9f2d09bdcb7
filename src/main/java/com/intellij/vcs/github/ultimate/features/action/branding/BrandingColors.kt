/*
 * Pairs each Marketplace branding color label with the AWT Color used to draw it.
 */
package com.intellij.vcs.github.ultimate.features.action.branding

import com.intellij.openapi.util.NlsSafe
import java.awt.Color

/**
 * Predefined colors for GitHub Actions Marketplace branding icons
 */
enum class BrandingColors(@NlsSafe val label: String, val color: Color) {
  WHITE("white", Color.WHITE),
  YELLOW("yellow", Color.YELLOW),
  BLUE("blue", Color.BLUE),
  GREEN("green", Color.GREEN),
  ORANGE("orange", Color.ORANGE),
  RED("red", Color.RED),
  /**
   * AWT has no purple constant, so the purple label maps to magenta.
   */
  PURPLE("purple", Color.MAGENTA),
  GRAY_DARK("gray-dark", Color.DARK_GRAY);
}
