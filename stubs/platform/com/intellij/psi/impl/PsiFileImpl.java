// Stand-in for the IntelliJ Platform: the common part of PsiFiles; builds the AST from the text on first use.
package com.intellij.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiParser;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.source.tree.FileElement;
import com.intellij.util.IncorrectOperationException;
import javax.swing.Icon;

public abstract class PsiFileImpl extends PsiElementBase implements PsiFile {
    private final FileViewProvider myViewProvider;
    private FileElement myTree;
    private volatile boolean myValid = true;

    protected PsiFileImpl(FileViewProvider viewProvider) { myViewProvider = viewProvider; }

    protected abstract ParserDefinition getParserDefinition();

    @Override
    public synchronized ASTNode getNode() {
        if (myTree == null) {
            ParserDefinition definition = getParserDefinition();
            Project project = getProject();
            PsiBuilderImpl builder = new PsiBuilderImpl(definition, definition.createLexer(project),
                    myViewProvider.getContents(), project);
            PsiParser parser = definition.createParser(project);
            ASTNode root = parser.parse(definition.getFileNodeType(), builder);
            myTree = (FileElement) root;
            myTree.setPsi(this);
        }
        return myTree;
    }

    @Override
    public FileViewProvider getViewProvider() { return myViewProvider; }

    @Override
    public Project getProject() { return myViewProvider.getManager().getProject(); }

    @Override
    public PsiManager getManager() { return myViewProvider.getManager(); }

    @Override
    public VirtualFile getVirtualFile() { return myViewProvider.getVirtualFile(); }

    @Override
    public String getName() { return myViewProvider.getName(); }

    /**
     * This stub always throws, whereas the IntelliJ Platform renames the file's virtual file and
     * returns the renamed PSI.
     */
    @Override
    public PsiElement setName(String name) throws IncorrectOperationException {
        throw new IncorrectOperationException("files are not renamed by the stand-in");
    }

    @Override
    public PsiFile getContainingFile() { return this; }

    @Override
    public PsiElement getParent() { return getContainingDirectory(); }

    @Override
    public PsiDirectory getContainingDirectory() {
        VirtualFile file = getVirtualFile();
        if (file == null || file.getParent() == null) return null;
        return getManager().findDirectory(file.getParent());
    }

    /**
     * This stub always gives this file, whereas in the IntelliJ Platform a non-physical copy, such
     * as one made for completion, gives the file it was copied from.
     */
    @Override
    public PsiFile getOriginalFile() { return this; }

    @Override
    public TextRange getTextRange() { return new TextRange(0, getTextLength()); }

    @Override
    public int getTextOffset() { return 0; }

    @Override
    public int getStartOffsetInParent() { return 0; }

    @Override
    public boolean isValid() { return myValid; }

    /** Called by PsiManager when the file's text has changed and this PSI is replaced by a new one. */
    public void invalidate() { myValid = false; }

    @Override
    public void accept(PsiElementVisitor visitor) { visitor.visitFile(this); }

    @Override
    public Icon getIcon(int flags) {
        FileType type = getFileType();
        return type == null ? null : type.getIcon();
    }

    @Override
    public ItemPresentation getPresentation() {
        return new ItemPresentation() {
            @Override
            public String getPresentableText() { return getName(); }

            @Override
            public String getLocationString() {
                VirtualFile file = getVirtualFile();
                return file == null || file.getParent() == null ? null : file.getParent().getPath();
            }

            @Override
            public Icon getIcon(boolean unused) { return PsiFileImpl.this.getIcon(0); }
        };
    }

    @Override
    public String toString() { return getClass().getSimpleName() + ":" + getName(); }
}
