// Stand-in for the IntelliJ Platform: a validation problem of a dialog, tied to the component at fault.
package com.intellij.openapi.ui

import javax.swing.JComponent

class ValidationInfo(val message: String, val component: JComponent?) {
    constructor(message: String) : this(message, null)
}
