// Stand-in for the IntelliJ Platform: one completion item.
package com.intellij.codeInsight.lookup;

import java.util.Collections;
import java.util.Set;

public abstract class LookupElement {
    public abstract String getLookupString();

    public Set<String> getAllLookupStrings() { return Collections.singleton(getLookupString()); }

    public Object getObject() { return this; }

    public void renderElement(LookupElementPresentation presentation) {
        presentation.setItemText(getLookupString());
    }

    @Override
    public String toString() { return getLookupString(); }
}
