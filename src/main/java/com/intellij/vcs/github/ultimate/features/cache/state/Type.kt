package com.intellij.vcs.github.ultimate.features.cache.state

/**
 * What a [FileUrlOrExceptionMessage] holds.
 */
enum class Type {
  FILE,
  EXCEPTION,
}
