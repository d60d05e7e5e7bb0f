// Stand-in for the IntelliJ Platform's coloured text: one fragment of text in its attributes, as HTML.
package com.intellij.ui;

final class ColoredText {
    private ColoredText() {
    }

    static String html(String fragment, SimpleTextAttributes attributes) {
        String html = fragment.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace(" ", "&nbsp;");
        if (attributes.getFgColor() != null) html = String.format("<font color='#%06x'>%s</font>", attributes.getFgColor().getRGB() & 0xFFFFFF, html);
        if ((attributes.getStyle() & SimpleTextAttributes.STYLE_BOLD) != 0) html = "<b>" + html + "</b>";
        if ((attributes.getStyle() & SimpleTextAttributes.STYLE_ITALIC) != 0) html = "<i>" + html + "</i>";
        if ((attributes.getStyle() & SimpleTextAttributes.STYLE_SMALLER) != 0) html = "<small>" + html + "</small>";
        return html;
    }
}
