// Stand-in for the IntelliJ Platform: the application that hosts the plug-in.
package com.intellij.openapi.application

open class Application {
    open val isUnitTestMode: Boolean = false
}
