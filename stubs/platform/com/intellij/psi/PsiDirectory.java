// Stand-in for the IntelliJ Platform: the PSI of a folder.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public interface PsiDirectory extends PsiElement {
    VirtualFile getVirtualFile();
    String getName();
    PsiFile findFile(String name);
}
