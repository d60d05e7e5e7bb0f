// Stand-in for the IntelliJ Platform: a popup menu, a JPopupMenu.
package com.intellij.openapi.ui

import javax.swing.JPopupMenu

open class JBPopupMenu : JPopupMenu()
