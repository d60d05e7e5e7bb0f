// Stand-in for the IntelliJ Platform: a reference covering a fixed range of its element.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;
import com.intellij.util.IncorrectOperationException;

public abstract class PsiReferenceBase<T extends PsiElement> implements PsiReference {
    protected final T myElement;
    private TextRange myRangeInElement;

    public PsiReferenceBase(T element, TextRange rangeInElement) {
        myElement = element;
        myRangeInElement = rangeInElement;
    }

    public PsiReferenceBase(T element) {
        this(element, new TextRange(0, element.getTextLength()));
    }

    @Override
    public T getElement() { return myElement; }

    @Override
    public TextRange getRangeInElement() { return myRangeInElement; }

    public String getValue() { return myRangeInElement.substring(myElement.getText()); }

    @Override
    public String getCanonicalText() { return getValue(); }

    @Override
    public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
        // Always throws in this stub, where the platform's PsiReferenceBase rewrites the text of
        // the range through the element's ElementManipulator.
        throw new IncorrectOperationException("rename is not supported by " + getClass().getName());
    }

    @Override
    public boolean isReferenceTo(PsiElement element) {
        PsiElement target = resolve();
        return target != null && target.equals(element);
    }

    @Override
    public Object[] getVariants() { return new Object[0]; }

    @Override
    public boolean isSoft() { return false; }

    @Override
    public String toString() { return getClass().getSimpleName() + "(" + myElement + ")"; }
}
