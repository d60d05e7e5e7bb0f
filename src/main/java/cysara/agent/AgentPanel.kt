package cysara.agent

/** The read-only choice of an option: "plan" if it offers one, else "read-only", else null. */
fun readOnlyChoice(option: ConfigOption): String? =
    listOf("plan", "read-only").firstOrNull { value -> option.choices.any { it.value == value } }
