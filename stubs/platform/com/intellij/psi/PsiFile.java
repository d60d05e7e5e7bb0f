// Stand-in for the IntelliJ Platform: the PSI root of one file.
package com.intellij.psi;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFile extends NavigatablePsiElement, PsiNamedElement {
    PsiFile[] EMPTY_ARRAY = new PsiFile[0];

    FileType getFileType();
    VirtualFile getVirtualFile();
    FileViewProvider getViewProvider();
    PsiDirectory getContainingDirectory();
    PsiFile getOriginalFile();
}
