// Stand-in for the IntelliJ Platform: the one AST node class of the stand-in (leaf or composite).
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import java.util.ArrayList;
import java.util.List;

public class TreeElement implements ASTNode {
    private final IElementType type;
    private final String leafText;            // null for a composite node
    final List<TreeElement> children = new ArrayList<>();
    TreeElement parent;
    int startOffset;                          // kept up to date by the root
    int index = -1;                           // position among the parent's children, a hint
    private String cachedText;
    private long cachedStamp = -1;
    PsiElement psi;

    public TreeElement(IElementType type, String leafText) {
        this.type = type;
        this.leafText = leafText;
    }

    public boolean isLeaf() { return leafText != null; }

    @Override
    public IElementType getElementType() { return type; }

    /** The root of the tree this node is in (itself when detached). */
    public TreeElement getRoot() {
        TreeElement node = this;
        while (node.parent != null) node = node.parent;
        return node;
    }

    public FileElement getFileElement() {
        TreeElement root = getRoot();
        return root instanceof FileElement ? (FileElement) root : null;
    }

    long stamp() {
        FileElement file = getFileElement();
        return file == null ? -2 : file.getModificationCount();
    }

    @Override
    public String getText() {
        if (leafText != null) return leafText;
        long stamp = stamp();
        if (cachedText == null || stamp != cachedStamp || stamp == -2) {
            StringBuilder sb = new StringBuilder();
            appendText(sb);
            cachedText = sb.toString();
            cachedStamp = stamp;
        }
        return cachedText;
    }

    private void appendText(StringBuilder sb) {
        if (leafText != null) sb.append(leafText);
        else for (TreeElement child : children) child.appendText(sb);
    }

    @Override
    public CharSequence getChars() { return getText(); }

    @Override
    public int getStartOffset() {
        TreeElement root = getRoot();
        if (root instanceof FileElement) {
            ((FileElement) root).ensureOffsets();
            return startOffset;
        }
        // detached: offsets relative to the detached root
        int offset = 0;
        TreeElement node = this;
        while (node.parent != null) {
            for (TreeElement sibling : node.parent.children) {
                if (sibling == node) break;
                offset += sibling.getTextLength();
            }
            node = node.parent;
        }
        return offset;
    }

    @Override
    public int getTextLength() { return getText().length(); }

    @Override
    public TextRange getTextRange() {
        int start = getStartOffset();
        return new TextRange(start, start + getTextLength());
    }

    @Override
    public ASTNode getTreeParent() { return parent; }

    @Override
    public ASTNode getFirstChildNode() { return children.isEmpty() ? null : children.get(0); }

    @Override
    public ASTNode getLastChildNode() { return children.isEmpty() ? null : children.get(children.size() - 1); }

    private int indexInParent() {
        if (parent == null) return -1;
        List<TreeElement> siblings = parent.children;
        if (index >= 0 && index < siblings.size() && siblings.get(index) == this) return index;
        for (int i = 0; i < siblings.size(); i++) {
            if (siblings.get(i) == this) {
                index = i;
                return i;
            }
        }
        return -1;
    }

    @Override
    public ASTNode getTreeNext() {
        int i = indexInParent();
        return i < 0 || i + 1 >= parent.children.size() ? null : parent.children.get(i + 1);
    }

    @Override
    public ASTNode getTreePrev() {
        int i = indexInParent();
        return i <= 0 ? null : parent.children.get(i - 1);
    }

    @Override
    public ASTNode[] getChildren(TokenSet filter) {
        List<ASTNode> result = new ArrayList<>();
        for (TreeElement child : children) {
            if (filter == null || filter.contains(child.type)) result.add(child);
        }
        return result.toArray(ASTNode.EMPTY_ARRAY);
    }

    @Override
    public ASTNode findChildByType(IElementType type) {
        for (TreeElement child : children) if (child.type == type) return child;
        return null;
    }

    @Override
    public ASTNode findChildByType(TokenSet types) {
        for (TreeElement child : children) if (types.contains(child.type)) return child;
        return null;
    }

    @Override
    public ASTNode findLeafElementAt(int offset) {
        if (offset < 0 || offset >= getTextLength()) return null;
        if (isLeaf()) return this;
        int start = 0;
        for (TreeElement child : children) {
            int length = child.getTextLength();
            if (offset < start + length) return child.findLeafElementAt(offset - start);
            start += length;
        }
        return null;
    }

    public void addChild(TreeElement child) {
        child.parent = this;
        child.index = children.size();
        children.add(child);
        changed();
    }

    @Override
    public void replaceChild(ASTNode oldChild, ASTNode newChild) {
        int i = children.indexOf(oldChild);
        if (i < 0) throw new IllegalArgumentException("not a child: " + oldChild);
        TreeElement added = (TreeElement) newChild;
        if (added.parent != null) added.parent.children.remove(added);
        ((TreeElement) oldChild).parent = null;
        added.parent = this;
        children.set(i, added);
        changed();
    }

    public void removeChild(ASTNode child) {
        if (children.remove(child)) {
            ((TreeElement) child).parent = null;
            changed();
        }
    }

    private void changed() {
        FileElement file = getFileElement();
        if (file != null) file.treeChanged();
    }

    @Override
    public ASTNode copyElement() {
        TreeElement copy = new TreeElement(type, leafText);
        for (TreeElement child : children) {
            TreeElement childCopy = (TreeElement) child.copyElement();
            childCopy.parent = copy;
            copy.children.add(childCopy);
        }
        return copy;
    }

    @Override
    public PsiElement getPsi() {
        if (psi == null) {
            FileElement file = getFileElement();
            psi = file != null ? file.createPsi(this) : PsiCreation.createDetached(this);
        }
        return psi;
    }

    public void setPsi(PsiElement psi) { this.psi = psi; }

    /**
     * If the node's PSI is not of the class, this stub returns null, whereas the IntelliJ Platform
     * reports an assertion error and casts anyway.
     */
    @Override
    public <T extends PsiElement> T getPsi(Class<T> clazz) {
        PsiElement element = getPsi();
        return clazz.isInstance(element) ? clazz.cast(element) : null;
    }

    @Override
    public String toString() {
        return (isLeaf() ? "Leaf" : "Composite") + "(" + type + ")";
    }
}
