// Stand-in for the IntelliJ Platform: how a map property is written; the stand-in always writes maps sorted.
package com.intellij.util.xmlb.annotations

@Target(AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class MapAnnotation(val sortBeforeSave: Boolean = true)
