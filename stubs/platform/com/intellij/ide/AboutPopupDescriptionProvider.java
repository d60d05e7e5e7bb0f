// Stand-in for the IntelliJ Platform: adds a plug-in's lines to the About box (HTML, and plain text for copying).
package com.intellij.ide;

public interface AboutPopupDescriptionProvider {
    String getDescription();

    default String getExtendedDescription() {
        return getDescription();
    }
}
