// Stand-in for the IntelliJ Platform: the PSI of a folder (no AST).
package com.intellij.psi.impl

import com.intellij.lang.ASTNode
import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiReference
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.SearchScope
import com.intellij.util.IncorrectOperationException
import javax.swing.Icon

class PsiDirectoryImpl(private val manager: PsiManager, private val file: VirtualFile) : PsiDirectory {
    override fun getVirtualFile(): VirtualFile = file
    override fun getName(): String = file.name
    override fun findFile(name: String): PsiFile? = file.findChild(name)?.let { manager.findFile(it) }
    override fun getProject(): Project = manager.project
    override fun getLanguage(): Language = Language.ANY
    override fun getManager(): PsiManager = manager
    override fun getNode(): ASTNode? = null
    /**
     * Always null in this stub, so no upward walk passes a folder; the platform gives the parent
     * folder.
     */
    override fun getParent(): PsiElement? = null
    override fun getChildren(): Array<PsiElement> = file.children.mapNotNull { manager.findFile(it) ?: manager.findDirectory(it) }.toTypedArray()
    override fun getFirstChild(): PsiElement? = children.firstOrNull()
    override fun getLastChild(): PsiElement? = children.lastOrNull()
    override fun getNextSibling(): PsiElement? = null
    override fun getPrevSibling(): PsiElement? = null
    override fun getContainingFile(): PsiFile? = null
    override fun getTextRange(): TextRange? = null
    override fun getStartOffsetInParent(): Int = -1
    override fun getTextLength(): Int = -1
    override fun getTextOffset(): Int = -1
    override fun getText(): String? = null
    override fun textMatches(text: CharSequence): Boolean = false
    override fun findElementAt(offset: Int): PsiElement? = null
    override fun getReference(): PsiReference? = null
    override fun getReferences(): Array<PsiReference> = PsiReference.EMPTY_ARRAY
    override fun getUseScope(): SearchScope = GlobalSearchScope.allScope(manager.project)
    override fun isValid(): Boolean = file.isValid
    override fun accept(visitor: PsiElementVisitor) = visitor.visitElement(this)
    override fun acceptChildren(visitor: PsiElementVisitor) = children.forEach { it.accept(visitor) }
    override fun replace(newElement: PsiElement): PsiElement = throw IncorrectOperationException("folders are not replaced")
    /**
     * Always throws in this stub, where the platform deletes the folder.
     */
    override fun delete() = throw IncorrectOperationException("folders are not deleted by the stand-in")
    /**
     * No icon in this stub; the platform shows a folder icon.
     */
    override fun getIcon(flags: Int): Icon? = null
    override fun equals(other: Any?): Boolean = other is PsiDirectoryImpl && other.file == file
    override fun hashCode(): Int = file.hashCode()
    override fun toString(): String = "PsiDirectory:${file.path}"
}
