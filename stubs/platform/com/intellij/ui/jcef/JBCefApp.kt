// Stand-in for the IntelliJ Platform: the JCEF application. There is no Chromium here; the browser
// it hands out (JBCefBrowser) renders nothing but runs the plug-in's handlers for each page it loads.
package com.intellij.ui.jcef

class JBCefApp private constructor() {
    fun createClient(): JBCefClient = JBCefClient()

    companion object {
        private val app by lazy { JBCefApp() }

        @JvmStatic
        fun getInstance(): JBCefApp = app

        /** The stand-in browser is always there. */
        @JvmStatic
        fun isSupported(): Boolean = true
    }
}
