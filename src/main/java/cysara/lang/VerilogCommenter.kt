package cysara.lang

import com.intellij.lang.Commenter

class VerilogCommenter : Commenter {
    override fun getLineCommentPrefix(): String = "//"
    override fun getBlockCommentPrefix(): String = "/*"
    override fun getBlockCommentSuffix(): String = "*/"
    /**
     * Null: commenting out code that already holds block comments rewrites nothing.
     */
    override fun getCommentedBlockCommentPrefix(): String? = null
    override fun getCommentedBlockCommentSuffix(): String? = null
}
