// Stand-in for the IntelliJ Platform: the Color Scheme page of one ColorSettingsPage: its colour keys in a list,
// the foreground of the selected one to change, and the page's demo text coloured by its highlighter.
package com.intellij.openapi.options.colors

import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.highlighter.LexerHighlighting
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.BorderLayout
import java.awt.Font
import javax.swing.JButton
import javax.swing.JColorChooser
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTextPane
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants

class ColorSettingsPanel(private val page: ColorSettingsPage) : JPanel(BorderLayout()) {
    private val descriptors = page.attributeDescriptors
    /**
     * The platform splits display names on "//" into groups shown as a tree; this stub keeps one
     * flat list and only shows each "//" as " › ".
     */
    private val list = JList(descriptors.map { it.displayName.replace("//", " › ") }.toTypedArray())
    private val preview = JTextPane().apply {
        isEditable = false
        font = Font(Font.MONOSPACED, Font.PLAIN, 12)
    }

    init {
        val change = JButton("Foreground…")
        change.addActionListener {
            val descriptor = descriptors.getOrNull(list.selectedIndex) ?: return@addActionListener
            val scheme = EditorColorsManager.getInstance().globalScheme
            val old = scheme.getAttributes(descriptor.key)
            val color = JColorChooser.showDialog(this, descriptor.displayName, old?.foregroundColor) ?: return@addActionListener
            // The chosen colour goes straight into the global scheme here, while the platform
            // edits a copy of the scheme and keeps it only on Apply.
            scheme.setAttributes(descriptor.key, TextAttributes(color, old?.backgroundColor, old?.effectColor, old?.effectType, old?.fontType ?: Font.PLAIN))
            showPreview()
        }
        val left = JPanel(BorderLayout()).apply {
            add(JScrollPane(list), BorderLayout.CENTER)
            add(change, BorderLayout.SOUTH)
        }
        add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, JScrollPane(preview)), BorderLayout.CENTER)
        showPreview()
    }

    private fun showPreview() {
        val text = page.demoText
        val doc = preview.styledDocument
        doc.remove(0, doc.length)
        doc.insertString(0, text, null)
        for (token in LexerHighlighting.tokens(page.highlighter, text)) {
            val attributes = token.attributes ?: continue
            val style = SimpleAttributeSet()
            attributes.foregroundColor?.let { StyleConstants.setForeground(style, it) }
            attributes.backgroundColor?.let { StyleConstants.setBackground(style, it) }
            StyleConstants.setBold(style, attributes.fontType and Font.BOLD != 0)
            StyleConstants.setItalic(style, attributes.fontType and Font.ITALIC != 0)
            doc.setCharacterAttributes(token.start, token.end - token.start, style, true)
        }
    }
}
