// Stand-in for the IntelliJ Platform: a tree cell renderer built from coloured text fragments (rendered as
// HTML in a JLabel).
package com.intellij.ui;

import java.awt.Color;
import java.awt.Component;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.TreeCellRenderer;

public abstract class ColoredTreeCellRenderer extends JLabel implements TreeCellRenderer {
    private final StringBuilder fragments = new StringBuilder();

    public ColoredTreeCellRenderer() {
        setOpaque(true);
        setBorder(new EmptyBorder(1, 2, 1, 4));
    }

    public abstract void customizeCellRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus);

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
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        clear();
        Color background = UIManager.getColor(selected ? "Tree.selectionBackground" : "Tree.background");
        Color foreground = UIManager.getColor(selected ? "Tree.selectionForeground" : "Tree.foreground");
        setBackground(background != null ? background : tree.getBackground());
        setForeground(foreground != null ? foreground : tree.getForeground());
        setFont(tree.getFont());
        customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
        if (fragments.length() == 0) setText(" ");
        return this;
    }
}
