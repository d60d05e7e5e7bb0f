// Stand-in for the IntelliJ Platform: tree helpers.
package com.intellij.util.ui.tree

import javax.swing.JTree
import javax.swing.tree.TreePath

object TreeUtil {
    /** Expands the nodes [levels] deep below the root. */
    @JvmStatic
    fun expand(tree: JTree, levels: Int) {
        val root = tree.model.root ?: return
        fun expand(path: TreePath, depth: Int) {
            if (depth > levels) return
            tree.expandPath(path)
            val node = path.lastPathComponent
            for (i in 0 until tree.model.getChildCount(node)) expand(path.pathByAddingChild(tree.model.getChild(node, i)), depth + 1)
        }
        expand(TreePath(root), 0)
    }
}
