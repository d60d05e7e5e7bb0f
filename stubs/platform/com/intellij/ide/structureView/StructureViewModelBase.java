// Stand-in for the IntelliJ Platform: a structure view model with a given root; the element at the caret is the
// innermost PSI element of one of the suitable classes.
package com.intellij.ide.structureView;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public class StructureViewModelBase implements StructureViewModel {
    private final PsiFile myPsiFile;
    private final Editor myEditor;
    private final StructureViewTreeElement myRoot;
    private Class<?>[] mySuitableClasses = new Class<?>[0];

    public StructureViewModelBase(PsiFile psiFile, Editor editor, StructureViewTreeElement element) {
        myPsiFile = psiFile;
        myEditor = editor;
        myRoot = element;
    }

    public StructureViewModelBase withSuitableClasses(Class<?>... suitableClasses) {
        mySuitableClasses = suitableClasses;
        return this;
    }

    public PsiFile getPsiFile() { return myPsiFile; }

    @Override
    public StructureViewTreeElement getRoot() { return myRoot; }

    @Override
    public Object getCurrentEditorElement() {
        if (myEditor == null) return null;
        PsiElement element = myPsiFile.findElementAt(myEditor.getCaretModel().getOffset());
        while (element != null && !(element instanceof PsiFile)) {
            for (Class<?> suitable : mySuitableClasses) if (suitable.isInstance(element)) return element;
            element = element.getParent();
        }
        return null;
    }
}
