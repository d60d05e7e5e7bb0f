// Stand-in for the IntelliJ Platform: a list cell renderer built from coloured text fragments (rendered as HTML
// in a JLabel). (Java, so that an override may take the value as nullable or not, as the platform allows.)
package com.intellij.ui;

import java.awt.Component;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public abstract class ColoredListCellRenderer<T> extends ColoredText implements ListCellRenderer<T> {
    public ColoredListCellRenderer() {
        super(4);
    }

    protected abstract void customizeCellRenderer(JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus);

    @Override
    public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean selected, boolean cellHasFocus) {
        clear();
        setBackground(selected ? list.getSelectionBackground() : list.getBackground());
        setForeground(selected ? list.getSelectionForeground() : list.getForeground());
        setFont(list.getFont());
        customizeCellRenderer(list, value, index, selected, cellHasFocus);
        keepHeight();
        return this;
    }
}
