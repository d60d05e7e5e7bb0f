package cysara.ep4ce6

/**
 * Unchecked cast; a wrong element type only fails later, where an element is read.
 */
@Suppress("UNCHECKED_CAST") private fun Any?.asMut(): MutableMap<String, Any?> = this as MutableMap<String, Any?>

@Suppress("UNCHECKED_CAST") private fun Any?.asMutList(): MutableList<Any?> = this as MutableList<Any?>

/**
 * Goes through Ep4ce6Db.big, so out-of-range values are truncated by toInt.
 */
private fun Any?.asInt(): Int = Ep4ce6Db.big(this).toInt()

private fun Any?.asString(): String = toString()
