package cysara

/**
 * Base name without extension; ResourceBundle resolves it to messages/CysaraBundle.properties on
 * the classpath.
 */
private const val BUNDLE = "messages.CysaraBundle"

/**
 * Localized strings, read from the `messages/CysaraBundle.properties`
 * resource bundle.
 */
object CysaraBundle {
    /** Format [key] and substitute [params] into its `{0}`, `{1}`, ... placeholders. */
    fun message(key: String, vararg params: Any?): String =
        java.text.MessageFormat.format(
            java.util.ResourceBundle.getBundle(BUNDLE).getString(key),
            *params,
        )
}
