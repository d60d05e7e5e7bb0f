// Stand-in for the IntelliJ Platform: the common part of the stand-in's PSI elements, all read from the AST node.
package com.intellij.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.NavigatablePsiElement;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.tree.FileElement;
import com.intellij.psi.impl.source.tree.TreeElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.IncorrectOperationException;
import java.util.ArrayList;
import java.util.List;
import javax.swing.Icon;

public abstract class PsiElementBase implements NavigatablePsiElement {

    @Override
    public abstract ASTNode getNode();

    @Override
    public Project getProject() {
        PsiFile file = getContainingFile();
        // The platform's PsiElementBase gets the project from its PsiManager and reports an
        // invalid element with PsiInvalidElementAccessException, not IllegalStateException.
        if (file == null) throw new IllegalStateException("element is not in a file: " + this);
        return file.getProject();
    }

    @Override
    public Language getLanguage() { return getNode().getElementType().getLanguage(); }

    @Override
    public PsiManager getManager() { return PsiManager.getInstance(getProject()); }

    @Override
    public PsiElement getParent() {
        ASTNode parent = getNode().getTreeParent();
        return parent == null ? null : parent.getPsi();
    }

    /** Like the platform, only composite children are listed; the sibling walk sees leaves too. */
    @Override
    public PsiElement[] getChildren() {
        List<PsiElement> result = new ArrayList<>();
        for (ASTNode child = getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
            if (!((TreeElement) child).isLeaf()) result.add(child.getPsi());
        }
        return result.toArray(PsiElement.EMPTY_ARRAY);
    }

    @Override
    public PsiElement getFirstChild() {
        ASTNode child = getNode().getFirstChildNode();
        return child == null ? null : child.getPsi();
    }

    @Override
    public PsiElement getLastChild() {
        ASTNode child = getNode().getLastChildNode();
        return child == null ? null : child.getPsi();
    }

    @Override
    public PsiElement getNextSibling() {
        ASTNode next = getNode().getTreeNext();
        return next == null ? null : next.getPsi();
    }

    @Override
    public PsiElement getPrevSibling() {
        ASTNode prev = getNode().getTreePrev();
        return prev == null ? null : prev.getPsi();
    }

    @Override
    public PsiFile getContainingFile() {
        FileElement file = ((TreeElement) getNode()).getFileElement();
        return file == null ? null : file.getPsiFile();
    }

    @Override
    public TextRange getTextRange() { return getNode().getTextRange(); }

    @Override
    public int getStartOffsetInParent() {
        ASTNode parent = getNode().getTreeParent();
        return parent == null ? 0 : getNode().getStartOffset() - parent.getStartOffset();
    }

    @Override
    public int getTextLength() { return getNode().getTextLength(); }

    @Override
    public int getTextOffset() { return getNode().getStartOffset(); }

    @Override
    public String getText() { return getNode().getText(); }

    @Override
    public boolean textMatches(CharSequence text) { return getText().contentEquals(text); }

    @Override
    public PsiElement findElementAt(int offset) {
        ASTNode leaf = getNode().findLeafElementAt(offset);
        return leaf == null ? null : leaf.getPsi();
    }

    @Override
    public PsiReference getReference() { return null; }

    @Override
    public PsiReference[] getReferences() {
        PsiReference reference = getReference();
        return reference == null ? PsiReference.EMPTY_ARRAY : new PsiReference[]{reference};
    }

    @Override
    public SearchScope getUseScope() { return GlobalSearchScope.allScope(getProject()); }

    @Override
    public boolean isValid() {
        PsiFile file = getContainingFile();
        return file != null && (file == this || file.isValid());
    }

    @Override
    public void accept(PsiElementVisitor visitor) { visitor.visitElement(this); }

    @Override
    public void acceptChildren(PsiElementVisitor visitor) {
        for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
            child.accept(visitor);
        }
    }

    @Override
    public PsiElement replace(PsiElement newElement) throws IncorrectOperationException {
        TreeElement node = (TreeElement) getNode();
        TreeElement parent = (TreeElement) node.getTreeParent();
        if (parent == null) throw new IncorrectOperationException("cannot replace a root: " + this);
        PsiFile file = getContainingFile();
        TextRange old = getTextRange();
        TreeElement copy = (TreeElement) newElement.getNode().copyElement();
        parent.replaceChild(node, copy);
        if (file != null) PsiDocumentManager.psiChanged(file, old.getStartOffset(), old.getEndOffset(), copy.getText());
        return copy.getPsi();
    }

    @Override
    public void delete() throws IncorrectOperationException {
        TreeElement node = (TreeElement) getNode();
        TreeElement parent = (TreeElement) node.getTreeParent();
        if (parent == null) throw new IncorrectOperationException("cannot delete a root: " + this);
        PsiFile file = getContainingFile();
        TextRange old = getTextRange();
        parent.removeChild(node);
        if (file != null) PsiDocumentManager.psiChanged(file, old.getStartOffset(), old.getEndOffset(), "");
    }

    @Override
    public Icon getIcon(int flags) { return null; }

    @Override
    public String getName() { return null; }

    @Override
    public ItemPresentation getPresentation() { return null; }

    @Override
    public void navigate(boolean requestFocus) { PsiNavigation.navigate(this, requestFocus); }

    @Override
    public boolean canNavigate() { return getContainingFile() != null && getContainingFile().getVirtualFile() != null; }

    @Override
    public boolean canNavigateToSource() { return canNavigate(); }

    @Override
    public String toString() { return getClass().getSimpleName() + "(" + getNode().getElementType() + ")"; }
}
