package cysara.project

import com.intellij.ide.IconProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import cysara.core.ProjectContext
import cysara.lang.CysaraIcons
import javax.swing.Icon

/** Renders `*.cysara.json` files with the CYSARA icon. */
class CysaraJsonPsiIconProvider : IconProvider() {
    override fun getIcon(element: PsiElement, flags: Int): Icon? {
        val file = element as? PsiFile
        val virtualFile = file?.virtualFile ?: return null
        // A directory whose name ends in .cysara.json gets no icon.
        if (virtualFile.isDirectory) return null
        // Returning null leaves other files to other providers.
        return if (virtualFile.name.endsWith(ProjectContext.EXTENSION)) CysaraIcons.Project else null
    }
}
