// Stand-in for the IntelliJ Platform: the JB Swing components, each the matching Swing class.
package com.intellij.ui.components

import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.event.ActionEvent
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.ListModel
import javax.swing.SwingConstants

open class JBLabel @JvmOverloads constructor(text: String = "", icon: Icon? = null, horizontalAlignment: Int = SwingConstants.LEADING) :
    JLabel(text, icon, horizontalAlignment) {
    constructor(icon: Icon?) : this("", icon)

    /** Wraps long plain text over several lines. */
    var isAllowAutoWrapping: Boolean = false

    /** Lets the user select and copy the text. */
    var isCopyable: Boolean = false
}

open class JBTextField @JvmOverloads constructor(text: String? = null, columns: Int = 0) : JTextField(text, columns) {
    constructor(columns: Int) : this(null, columns)
}

open class JBTextArea @JvmOverloads constructor(text: String? = null, rows: Int = 0, columns: Int = 0) : JTextArea(text, rows, columns) {
    constructor(rows: Int, columns: Int) : this(null, rows, columns)
}

open class JBList<E> : JList<E> {
    constructor() : super()
    constructor(model: ListModel<E>) : super(model)
}

open class JBScrollPane @JvmOverloads constructor(view: Component? = null) : JScrollPane(view)

/** A button drawn as a link. */
open class ActionLink(text: String, perform: (ActionEvent) -> Unit) : JButton(text) {
    init {
        isBorderPainted = false
        isContentAreaFilled = false
        isFocusPainted = false
        isOpaque = false
        foreground = Color(0x28, 0x73, 0xD1)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        addActionListener { perform(it) }
    }
}
