// Stand-in for the IntelliJ Platform: marks a light service, one per application or per project.
package com.intellij.openapi.components

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Service(vararg val value: Level = [Level.APP]) {
    enum class Level { APP, PROJECT }
}
