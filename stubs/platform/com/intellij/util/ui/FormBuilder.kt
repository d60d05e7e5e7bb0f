// Stand-in for the IntelliJ Platform: lays out a form: labels on the left, components on the right.
package com.intellij.util.ui

import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class FormBuilder private constructor() {
    /** The built form. Its rows keep their preferred heights when the form is narrower than it would like. */
    val panel: JPanel = JPanel(object : GridBagLayout() {
        override fun getLayoutInfo(parent: java.awt.Container, sizeflag: Int): java.awt.GridBagLayoutInfo =
            super.getLayoutInfo(parent, PREFERREDSIZE)
    })
    private var row = 0

    fun addLabeledComponent(label: String, component: JComponent): FormBuilder = addLabeledComponent(JLabel(label), component, false)

    fun addLabeledComponent(label: String, component: JComponent, labelOnTop: Boolean): FormBuilder =
        addLabeledComponent(JLabel(label), component, labelOnTop)

    fun addLabeledComponent(label: JComponent, component: JComponent): FormBuilder = addLabeledComponent(label, component, false)

    fun addLabeledComponent(label: JComponent, component: JComponent, labelOnTop: Boolean): FormBuilder {
        if (label is JLabel && label.labelFor == null) label.labelFor = component
        if (labelOnTop) {
            add(label, 0, 2, 0.0, GridBagConstraints.NONE)
            add(component, 0, 2, 1.0, GridBagConstraints.HORIZONTAL)
        } else {
            panel.add(label, constraints(0, 1, 0.0, GridBagConstraints.NONE).apply { anchor = GridBagConstraints.WEST })
            add(component, 1, 1, 1.0, GridBagConstraints.HORIZONTAL)
        }
        return this
    }

    fun addComponent(component: JComponent): FormBuilder = apply { add(component, 0, 2, 1.0, GridBagConstraints.HORIZONTAL) }

    /**
     * The topInset argument is ignored, so the row gets the usual 4-pixel top gap; the platform's
     * FormBuilder puts the given gap above the component.
     */
    fun addComponent(component: JComponent, topInset: Int): FormBuilder = addComponent(component)

    fun addComponentToRightColumn(component: JComponent): FormBuilder = apply { add(component, 1, 1, 1.0, GridBagConstraints.HORIZONTAL) }

    fun addComponentFillVertically(component: JComponent, topInset: Int): FormBuilder = apply {
        panel.add(component, constraints(0, 2, 1.0, GridBagConstraints.BOTH).apply { weighty = 1.0; insets = Insets(topInset, 0, 0, 0) })
        row++
    }

    fun addSeparator(): FormBuilder = addComponent(javax.swing.JSeparator())

    private fun add(component: JComponent, column: Int, width: Int, weight: Double, fill: Int) {
        panel.add(component, constraints(column, width, weight, fill))
        row++
    }

    private fun constraints(column: Int, width: Int, weight: Double, fill: Int) = GridBagConstraints().apply {
        gridx = column
        gridy = row
        gridwidth = width
        weightx = weight
        this.fill = fill
        anchor = GridBagConstraints.NORTHWEST
        insets = Insets(4, if (column == 1) 8 else 0, 0, 0)
    }

    companion object {
        @JvmStatic
        fun createFormBuilder(): FormBuilder = FormBuilder()
    }
}
