// Stand-in for the IntelliJ Platform: the folding regions of a file (plugin.xml: lang.foldingBuilder).
package com.intellij.lang.folding;

import com.intellij.lang.ASTNode;

public interface FoldingBuilder {
    String getPlaceholderText(ASTNode node);

    boolean isCollapsedByDefault(ASTNode node);
}
