// Stand-in for the IntelliJ Platform: a toggle action that is DumbAware.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.ToggleAction
import javax.swing.Icon

abstract class DumbAwareToggleAction @JvmOverloads constructor(text: String? = null, description: String? = null, icon: Icon? = null) :
    ToggleAction(text, description, icon), DumbAware
