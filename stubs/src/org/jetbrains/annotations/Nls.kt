// Stand-in for JetBrains' annotations: @Nls as the project uses it, on types too.
package org.jetbrains.annotations

@Target(AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class Nls
