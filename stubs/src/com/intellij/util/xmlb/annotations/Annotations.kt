// Stand-in for the IntelliJ Platform's XML serializer annotations.
package com.intellij.util.xmlb.annotations

import com.intellij.util.xmlb.Converter
import kotlin.reflect.KClass

@Target(AnnotationTarget.FIELD)
annotation class OptionTag(val converter: KClass<out Converter<*>> = Converter::class)

@Target(AnnotationTarget.FIELD)
annotation class XMap
