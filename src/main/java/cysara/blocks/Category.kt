package cysara.blocks

/** Scratch-style palette category. */
enum class Category { MODULE, EVENTS, CONTROL, VARIABLES, OPERATORS, LOOKS, MY_BLOCKS, RAW }
