// Stand-in for the IntelliJ Platform: a list cell renderer built from coloured text fragments (rendered as HTML
// in a JLabel). (Java, so that an override may take the value as nullable or not, as the platform allows.)
package com.intellij.ui;

import java.awt.Component;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

public abstract class ColoredListCellRenderer<T> extends JLabel implements ListCellRenderer<T> {
    private final StringBuilder fragments = new StringBuilder();

    public ColoredListCellRenderer() {
        setOpaque(true);
        setBorder(new EmptyBorder(1, 4, 1, 4));
    }

    protected abstract void customizeCellRenderer(JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus);

    public final void append(String fragment) {
        append(fragment, SimpleTextAttributes.REGULAR_ATTRIBUTES);
    }

    public final void append(String fragment, SimpleTextAttributes attributes) {
        fragments.append(ColoredText.html(fragment, attributes));
        setText("<html>" + fragments + "</html>");
    }

    public void clear() {
        fragments.setLength(0);
        setText("");
        setIcon(null);
        setToolTipText(null);
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean selected, boolean cellHasFocus) {
        clear();
        setBackground(selected ? list.getSelectionBackground() : list.getBackground());
        setForeground(selected ? list.getSelectionForeground() : list.getForeground());
        setFont(list.getFont());
        customizeCellRenderer(list, value, index, selected, cellHasFocus);
        if (fragments.length() == 0) setText(" ");
        return this;
    }
}
