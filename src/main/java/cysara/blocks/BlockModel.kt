package cysara.blocks

/** Operators whose result is a boolean. */
val BOOLEAN_OPS = setOf("==", "!=", "===", "!==", "==?", "!=?", "<", "<=", ">", ">=", "&&", "||")
