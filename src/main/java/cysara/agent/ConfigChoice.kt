package cysara.agent

/**
 * One choice within a [ConfigOption]. The [value] identifies it and [name] is the user-facing
 * label, which [toString] returns so a picker can show it.
 */
data class ConfigChoice(val value: String, val name: String, val description: String, val group: String = "") {
    /**
     * Returns only the label, so two choices with the same name look identical in a picker.
     */
    override fun toString() = name
}
