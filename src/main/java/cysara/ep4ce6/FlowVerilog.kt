package cysara.ep4ce6

private fun Any?.asStringAnyMap(): MutableMap<String, Any?> {
    return this as MutableMap<String, Any?>
}

private fun Any?.asAnyList(): MutableList<Any?> {
    return this as MutableList<Any?>
}

/**
 * Converts through Ep4ce6Db.big, so values that arrive as a wider numeric type are narrowed to
 * Int.
 */
private fun Any?.toInt(): Int = Ep4ce6Db.big(this).toInt()
