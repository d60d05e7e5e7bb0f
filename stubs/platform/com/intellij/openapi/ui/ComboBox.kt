// Stand-in for the IntelliJ Platform: a JComboBox.
package com.intellij.openapi.ui

import javax.swing.ComboBoxModel
import javax.swing.DefaultComboBoxModel
import javax.swing.JComboBox

open class ComboBox<E>(model: ComboBoxModel<E>) : JComboBox<E>(model) {
    constructor() : this(DefaultComboBoxModel<E>())

    constructor(items: Array<E>) : this(DefaultComboBoxModel(items))

    /** Whether the plain Swing popup shows the items; the stand-in always uses it. */
    var isSwingPopup: Boolean = true
}
