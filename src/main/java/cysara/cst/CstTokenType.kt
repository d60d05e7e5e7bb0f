/*
 * Declares the element type, tied to CstLanguage, that the tokens in CstTokens use.
 */
package cysara.cst

import com.intellij.psi.tree.IElementType

class CstTokenType(name: String) : IElementType(name, CstLanguage)
