// Stand-in for the IntelliJ Platform: a tree cell renderer built from coloured text fragments (rendered as
// HTML in a JLabel).
package com.intellij.ui;

import java.awt.Color;
import java.awt.Component;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

public abstract class ColoredTreeCellRenderer extends ColoredText implements TreeCellRenderer {
    public ColoredTreeCellRenderer() {
        super(2);
    }

    public abstract void customizeCellRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus);

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        clear();
        Color background = UIManager.getColor(selected ? "Tree.selectionBackground" : "Tree.background");
        Color foreground = UIManager.getColor(selected ? "Tree.selectionForeground" : "Tree.foreground");
        setBackground(background != null ? background : tree.getBackground());
        setForeground(foreground != null ? foreground : tree.getForeground());
        setFont(tree.getFont());
        customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
        keepHeight();
        return this;
    }
}
