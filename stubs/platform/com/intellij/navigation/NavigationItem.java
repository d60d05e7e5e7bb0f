// Stand-in for the IntelliJ Platform: a named item that can be navigated to and presented.
package com.intellij.navigation;

import com.intellij.pom.Navigatable;

public interface NavigationItem extends Navigatable {
    String getName();
    ItemPresentation getPresentation();
}
