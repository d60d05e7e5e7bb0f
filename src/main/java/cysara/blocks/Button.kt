package cysara.blocks

/** A button segment identified by [key] and tied to a module [header]. */
data class Button(val key: String, val header: ModuleHeader) : Segment
