// Stand-in for the IntelliJ Platform: a language's comment markers (plugin.xml: lang.commenter).
package com.intellij.lang;

public interface Commenter {
    String getLineCommentPrefix();
    String getBlockCommentPrefix();
    String getBlockCommentSuffix();
    String getCommentedBlockCommentPrefix();
    String getCommentedBlockCommentSuffix();
}
