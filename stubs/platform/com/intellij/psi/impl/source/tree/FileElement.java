// Stand-in for the IntelliJ Platform: the root AST node of a file; creates the PSI of its nodes.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ParserDefinition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;

public class FileElement extends TreeElement {
    private final ParserDefinition parserDefinition;
    private long modificationCount;
    private long offsetsStamp = -1;

    public FileElement(IElementType type, ParserDefinition parserDefinition) {
        super(type, null);
        this.parserDefinition = parserDefinition;
    }

    public ParserDefinition getParserDefinition() { return parserDefinition; }

    public long getModificationCount() { return modificationCount; }

    void treeChanged() { modificationCount++; }

    void ensureOffsets() {
        if (offsetsStamp == modificationCount) return;
        assign(this, 0);
        offsetsStamp = modificationCount;
    }

    private static int assign(TreeElement node, int offset) {
        node.startOffset = offset;
        if (node.isLeaf()) return offset + node.getTextLength();
        int at = offset;
        for (int i = 0; i < node.children.size(); i++) {
            TreeElement child = node.children.get(i);
            child.index = i;
            at = assign(child, at);
        }
        return at;
    }

    PsiElement createPsi(TreeElement node) {
        if (node == this) return psi;
        return PsiCreation.create(node, parserDefinition);
    }

    public PsiFile getPsiFile() { return (PsiFile) psi; }
}
