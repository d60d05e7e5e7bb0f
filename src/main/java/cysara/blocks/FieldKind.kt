package cysara.blocks

/** Kind of an editable field inside a block. */
enum class FieldKind { NAME, SIGNAL, EDGE, EXPR, TEXT }
