// Stand-in for the IntelliJ Platform: the JB Swing components, each the matching Swing class.
package com.intellij.ui.components

import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Graphics
import java.awt.event.ActionEvent
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.ListModel
import javax.swing.SwingConstants
import com.intellij.util.ui.StatusText

open class JBLabel @JvmOverloads constructor(text: String = "", icon: Icon? = null, horizontalAlignment: Int = SwingConstants.LEADING) :
    JLabel(text, icon, horizontalAlignment) {
    constructor(icon: Icon?) : this("", icon)

    constructor(text: String, horizontalAlignment: Int) : this(text, null, horizontalAlignment)

    /** Wraps long plain text over several lines. */
    var isAllowAutoWrapping: Boolean = false

    /** Lets the user select and copy the text. */
    @set:JvmName("assignCopyable")
    var isCopyable: Boolean = false

    /**
     * Only recorded in this stub; the platform's label then wraps the text.
     */
    fun setAllowAutoWrapping(allow: Boolean): JBLabel = apply { isAllowAutoWrapping = allow }

    /**
     * Only recorded in this stub; the platform's label then lets the text be selected.
     */
    fun setCopyable(copyable: Boolean): JBLabel = apply { isCopyable = copyable }

    companion object {
        const val TOP = SwingConstants.TOP
    }
}

open class JBTextField @JvmOverloads constructor(text: String? = null, columns: Int = 0) : JTextField(text, columns) {
    constructor(columns: Int) : this(null, columns)

    /** Shown while the field is empty. */
    val emptyText: StatusText = StatusText()

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        if (text.isEmpty()) emptyText.paint(this, g)
    }
}

open class JBTextArea @JvmOverloads constructor(text: String? = null, rows: Int = 0, columns: Int = 0) : JTextArea(text, rows, columns) {
    constructor(rows: Int, columns: Int) : this(null, rows, columns)

    /** Shown while the area is empty. */
    val emptyText: StatusText = StatusText()

    init {
        // Typing repaints only around the caret: the whole area repaints so the empty text goes at once.
        addCaretListener { repaint() }
    }

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        if (text.isEmpty()) emptyText.paint(this, g)
    }
}

open class JBPasswordField : javax.swing.JPasswordField()

open class JBList<E> : JList<E> {
    constructor() : super()
    constructor(model: ListModel<E>) : super(model)
    constructor(items: Collection<E>) : super(java.util.Vector(items))

    /** Shown while the list is empty. */
    val emptyText: StatusText = StatusText()

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        if (model.size == 0) emptyText.paint(this, g)
    }
}

open class JBCheckBox @JvmOverloads constructor(text: String? = null, selected: Boolean = false) : JCheckBox(text, selected)

open class JBTabbedPane : javax.swing.JTabbedPane()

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
