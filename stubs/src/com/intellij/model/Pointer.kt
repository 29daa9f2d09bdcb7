// Stand-in for the IntelliJ Platform's Pointer.
package com.intellij.model

fun interface Pointer<T> {
  fun dereference(): T?

  companion object {
    @JvmStatic
    fun <T, U> delegatingPointer(underlying: Pointer<out U>, restoration: (U) -> T): Pointer<T> =
      Pointer { underlying.dereference()?.let(restoration) }
  }
}
