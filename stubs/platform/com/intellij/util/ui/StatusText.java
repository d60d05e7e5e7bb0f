// Stand-in for the IntelliJ Platform: the grey text an empty list or text field shows.
package com.intellij.util.ui;

import java.awt.Color;
import java.awt.Graphics;
import javax.swing.JComponent;

public class StatusText {
    private String text = "";

    public String getText() {
        return text;
    }

    public StatusText setText(String text) {
        this.text = text == null ? "" : text;
        return this;
    }

    /** Draws the text at the top left of [component], for its paintComponent when it is empty. */
    public void paint(JComponent component, Graphics g) {
        if (text.isEmpty()) return;
        g.setColor(Color.GRAY);
        g.setFont(component.getFont());
        java.awt.Insets insets = component.getInsets();
        g.drawString(text, insets.left + 4, insets.top + g.getFontMetrics().getAscent() + 2);
    }
}
