package cysara.lang

import com.intellij.psi.tree.IElementType

/**
 * Extending the PSI tree
 *
 * Each element has a type, e.g. the parse node: code token, expression, literal etc.
 * Each AST leaf has a token type.
 */
class VerilogElementType(debugName: String) : IElementType(debugName, VerilogLanguage)
