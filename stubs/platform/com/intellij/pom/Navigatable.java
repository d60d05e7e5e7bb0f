// Stand-in for the IntelliJ Platform: something the IDE can go to.
package com.intellij.pom;

public interface Navigatable {
    void navigate(boolean requestFocus);
    boolean canNavigate();
    boolean canNavigateToSource();
}
