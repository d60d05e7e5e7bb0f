// Stand-in for the IntelliJ Platform: holds the running application, if any.
package com.intellij.openapi.application

object ApplicationManager {
    @Volatile
    private var application: Application? = null

    @JvmStatic
    fun getApplication(): Application? = application

    @JvmStatic
    fun setApplication(app: Application?) {
        application = app
    }
}
