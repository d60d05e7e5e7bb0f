/*
 * Declares a package-internal logger registered under BrowserEditor's class.
 */
package cysara.browser

import com.intellij.openapi.diagnostic.Logger

internal val LOG = Logger.getInstance(BrowserEditor::class.java)
