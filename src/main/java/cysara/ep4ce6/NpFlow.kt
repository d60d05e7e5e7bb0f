package cysara.ep4ce6

@Suppress("UNCHECKED_CAST") private fun Any?.asMutableMap(): MutableMap<String, Any?> = this as MutableMap<String, Any?>
@Suppress("UNCHECKED_CAST") private fun Any?.asMutableList(): MutableList<Any?> = this as MutableList<Any?>
