/*
 * Auto-pairs and steps over quotes within tokens of the STRINGS set.
 */
package cysara.lang

import com.intellij.codeInsight.editorActions.SimpleTokenSetQuoteHandler

class VerilogQuoteHandler : SimpleTokenSetQuoteHandler(VerilogTokens.STRINGS)
