// Stand-in for the IntelliJ Platform: the platform's tree, a JTree.
package com.intellij.ui.treeStructure

import javax.swing.JTree
import javax.swing.tree.TreeModel

open class Tree(model: TreeModel) : JTree(model)
