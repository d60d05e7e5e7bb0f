// Stand-in for the IntelliJ Platform: told of each character typed in an editor (plugin.xml: typedHandler).
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public abstract class TypedHandlerDelegate {
    public enum Result { CONTINUE, STOP, DEFAULT }

    public Result beforeCharTyped(char c, Project project, Editor editor, PsiFile file) { return Result.CONTINUE; }

    public Result charTyped(char c, Project project, Editor editor, PsiFile file) { return Result.CONTINUE; }
}
