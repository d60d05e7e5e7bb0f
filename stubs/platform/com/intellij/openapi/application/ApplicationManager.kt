// Stand-in for the IntelliJ Platform: holds the running application. Code run without the launcher (tests)
// gets an application in unit-test mode, made on first request.
package com.intellij.openapi.application

object ApplicationManager {
    @Volatile
    private var application: Application? = null

    /**
     * Never null here, unlike the platform's getApplication.
     */
    @JvmStatic
    fun getApplication(): Application = application ?: synchronized(this) {
        application ?: object : Application() {
            override val isUnitTestMode: Boolean = true
        }.also { application = it }
    }

    @JvmStatic
    fun setApplication(app: Application?) {
        application = app
    }
}
