// Stand-in for the IntelliJ Platform: gives PSI elements their icons (extension point com.intellij.iconProvider).
package com.intellij.ide

import com.intellij.psi.PsiElement
import javax.swing.Icon

abstract class IconProvider {
    abstract fun getIcon(element: PsiElement, flags: Int): Icon?
}
