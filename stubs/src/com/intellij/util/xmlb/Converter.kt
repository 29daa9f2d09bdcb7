// Stand-in for the IntelliJ Platform's XML serializer: a field's converter to and from its saved text.
package com.intellij.util.xmlb

abstract class Converter<T> {
  abstract fun fromString(value: String): T?
  abstract fun toString(value: T): String
}
