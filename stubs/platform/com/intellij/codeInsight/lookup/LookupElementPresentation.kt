// Stand-in for the IntelliJ Platform: how a completion item shows in the list.
package com.intellij.codeInsight.lookup

import java.awt.Color
import javax.swing.Icon

class LookupElementPresentation {
    var itemText: String? = null
    var icon: Icon? = null
    var typeText: String? = null
    var tailText: String? = null
    var isTailGrayed: Boolean = false
    var isItemTextBold: Boolean = false
    var itemTextForeground: Color? = null
}
