// Stand-in for the IntelliJ Platform: a PSI element the IDE can navigate to.
package com.intellij.psi;

import com.intellij.navigation.NavigationItem;

public interface NavigatablePsiElement extends PsiElement, NavigationItem {
}
