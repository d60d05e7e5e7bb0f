// Stand-in for the IntelliJ Platform's coloured text: a JLabel that shows the fragments appended to it, each in its
// attributes, as HTML. The list and tree cell renderers are built on it.
package com.intellij.ui;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

abstract class ColoredText extends JLabel {
    private final StringBuilder fragments = new StringBuilder();

    ColoredText(int leftInset) {
        setOpaque(true);
        setBorder(new EmptyBorder(1, leftInset, 1, 4));
    }

    public final void append(String fragment) {
        append(fragment, SimpleTextAttributes.REGULAR_ATTRIBUTES);
    }

    public final void append(String fragment, SimpleTextAttributes attributes) {
        fragments.append(html(fragment, attributes));
        setText("<html>" + fragments + "</html>");
    }

    public void clear() {
        fragments.setLength(0);
        setText("");
        setIcon(null);
        setToolTipText(null);
    }

    /** Keeps the row's height when nothing was appended. */
    final void keepHeight() {
        if (fragments.length() == 0) setText(" ");
    }

    private static String html(String fragment, SimpleTextAttributes attributes) {
        String html = fragment.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace(" ", "&nbsp;");
        if (attributes.getFgColor() != null) html = String.format("<font color='#%06x'>%s</font>", attributes.getFgColor().getRGB() & 0xFFFFFF, html);
        if ((attributes.getStyle() & SimpleTextAttributes.STYLE_BOLD) != 0) html = "<b>" + html + "</b>";
        if ((attributes.getStyle() & SimpleTextAttributes.STYLE_ITALIC) != 0) html = "<i>" + html + "</i>";
        if ((attributes.getStyle() & SimpleTextAttributes.STYLE_SMALLER) != 0) html = "<small>" + html + "</small>";
        return html;
    }
}
