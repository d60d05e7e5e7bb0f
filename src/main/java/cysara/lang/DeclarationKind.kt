package cysara.lang

/** What kind of entity a declared name denotes. */
enum class DeclarationKind { PORT, NET, VARIABLE, PARAMETER, INSTANCE, SUBROUTINE, TYPE }
